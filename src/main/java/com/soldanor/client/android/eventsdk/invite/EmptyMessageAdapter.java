/*
 * Wraps a list adapter so that an empty list shows one disabled row with a message instead of
 * nothing. While the wrapped adapter has items, counts, items, ids, views and enabled state pass
 * straight through. While it has none, the count is 1 and getView returns a large centered
 * TextView, whose color, font, size and background are replaced by the InviteUIConfig values that
 * are set.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

class EmptyMessageAdapter<T extends ListAdapter> extends ListAdapterWrapper<T> {
	private T m_adapter;
	private Context m_context;
	private String m_text;
	
	public EmptyMessageAdapter(Context context, T adapter, String text) {
		m_adapter = adapter;
		m_context = context;
		m_text = text;
	}
	
	@Override
	public int getCount() {
		// Never below 1: 0 wrapped items gives 1, the message row, and 5 gives 5.
		return Math.max(m_adapter.getCount(), 1);
	}

	@Override
	public Object getItem(int position) {
		return m_adapter.getItem(position);
	}
	
	@Override
	public long getItemId(int position) {
		return m_adapter.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Emptiness is checked on every call, so the message appears and disappears as the wrapped
		// count changes.
		return m_adapter.getCount() == 0 ?
				getEmptyView(convertView) :
				m_adapter.getView(position, convertView, parent);
	}
	
	/**
	 * convertView is not reused, so a new TextView is built on each call.
	 */
	private View getEmptyView(View convertView) {
		Resources res = new Resources(m_context);
		
		TextView textView = new TextView(m_context);
		textView.setGravity(Gravity.CENTER);
		textView.setText(m_text);
		textView.setTextAppearance(m_context, android.R.style.TextAppearance_Large);
		textView.setTextColor(Color.LTGRAY);
		textView.setMinimumHeight(res.dpToPx(64));
		
		if(InviteUIConfig.dashboardSectionFooterTextColor != null) {
			textView.setTextColor(InviteUIConfig.dashboardSectionFooterTextColor);
		}
		
		if(InviteUIConfig.dashboardSectionFooterFont != null) {
			textView.setTypeface(InviteUIConfig.dashboardSectionFooterFont);
		}
		
		if(InviteUIConfig.dashboardSectionFooterFontSize != null) {
			textView.setTextSize(InviteUIConfig.dashboardSectionFooterFontSize);
		}
		
		if(InviteUIConfig.dashboardSectionFooterBackgroundColor != null) {
			textView.setBackgroundColor(InviteUIConfig.dashboardSectionFooterBackgroundColor);
		}
		return textView;
	}
	
	@Override
	public int getViewTypeCount() {
		// Declares one extra view type, for the message row.
		return m_adapter.getViewTypeCount() + 1;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// The message row cannot be clicked or selected.
		return m_adapter.getCount() == 0 ? false : m_adapter.isEnabled(position);
	}
	
	@Override
	public T getWrappedAdapter() {
		return m_adapter;
	}
}
