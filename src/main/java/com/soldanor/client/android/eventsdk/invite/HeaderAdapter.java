/*
 * Draws one list section title: medium text sitting above a 2dp bar in the title color. Colors,
 * font and size from InviteUIConfig replace the defaults when they are set. Each row reports
 * itself as disabled, so the title is not clickable. The view tree is built only when no
 * convertView is given, and later calls reuse the TextView kept in the layout's tag.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Section header for concatenated adapters. Sets its enabled state to false so
 * that it is not included in the list's click events (click events perform an
 * action and, typically, a header does not do anything).
 *
 */

class HeaderAdapter extends SingleViewAdapter {

    private Context m_context;
    private String m_title;

    public HeaderAdapter(Context context, String title) {
        m_context = context;
        m_title = title;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;

        // The cast assumes any recycled view is a LinearLayout built by this method.
        LinearLayout layout = (LinearLayout) convertView;
        
        if (layout == null) {
            Resources resources = new Resources(m_context);

            layout = new LinearLayout(m_context);

            layout.setOrientation(LinearLayout.VERTICAL);

            tv = new TextView(m_context);
            tv.setTextAppearance(m_context, android.R.style.TextAppearance_Medium);
            tv.setTextColor(Resources.TITLE_COLOR);
            // A 48dp minimum height with bottom gravity keeps the text against the bar added below
            // it.
            tv.setMinimumHeight(resources.dpToPx(48));
            tv.setGravity(Gravity.BOTTOM);
            tv.setPadding(resources.dpToPx(4), 0, 0, 0);
            // Applied after the default TITLE_COLOR, so a configured color replaces it for the
            // text but not for the bar.
            if (InviteUIConfig.dashboardSectionTitleTextColor != null) {
                tv.setTextColor(InviteUIConfig.dashboardSectionTitleTextColor);
            }
            if (InviteUIConfig.dashboardSectionTitleFont != null) {
                tv.setTypeface(InviteUIConfig.dashboardSectionTitleFont);
            }
            if (InviteUIConfig.dashboardSectionTitleFontSize != null) {
                tv.setTextSize(InviteUIConfig.dashboardSectionTitleFontSize);
            }
            layout.addView(tv);
            // The reuse branch reads the TextView back from this tag instead of searching the
            // children.
            layout.setTag(tv);

            View bar = new View(m_context);
            bar.setBackgroundColor(Resources.TITLE_COLOR);
            int barHeight = resources.dpToPx(2);
            bar.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
            layout.addView(bar);
            
            if (InviteUIConfig.dashboardSectionTitleBackgroundColor != null) {
                layout.setBackgroundColor(InviteUIConfig.dashboardSectionTitleBackgroundColor);
            }
        } else {
            tv = (TextView) layout.getTag();
        }
        // Set on both the fresh and the reused path, so a recycled header always shows this
        // adapter's title.
        tv.setText(m_title);

        return layout;
    }

}
