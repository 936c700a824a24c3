/*
 * Supplies a placeholder row shown while loading: an indeterminate spinner followed by the loading
 * text, styled with InviteUIConfig's reward values. The row is built only when no view is passed
 * in. A view that is passed in is returned unchanged, so any recycled view is taken to be this row
 * already.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Adapter which shows a "loading..." message.
 */
class LoadingCampaignAdapter extends SingleViewAdapter {

    private Context m_context;

    /**
     * Constructs a new {@link LoadingCampaignAdapter}.
     *
     * @param context the parent application's {@link Context}
     */
    public LoadingCampaignAdapter(Context context) {
        m_context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            Resources res = new Resources(m_context);
            LinearLayout view = new LinearLayout(m_context);
            view.setGravity(Gravity.CENTER_VERTICAL);

            // 24 dp of padding on every side of the spinner, converted to pixels.
            int padding = res.dpToPx(24);
            ProgressBar progressBar = new ProgressBar(m_context);
            progressBar.setIndeterminate(true);
            progressBar.setPadding(padding, padding, padding, padding);
            view.addView(progressBar);

            TextView textView = new TextView(m_context);
            textView.setText(Resources.LOADING);
            textView.setTextAppearance(m_context, android.R.style.TextAppearance_Large);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 makes the text take all the width left after the spinner.
            // Full height with vertical centering lines the text up with the spinner's middle.
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            textView.setLayoutParams(layoutParams);
            // Font and size come from the reward description settings, but colour comes from the
            // reward title setting; each is applied only when non-null.
            if (InviteUIConfig.dashboardRewardDescriptionFont != null) {
                textView.setTypeface(InviteUIConfig.dashboardRewardDescriptionFont);
            }
            if (InviteUIConfig.dashboardRewardDescriptionFontSize != null) {
                textView.setTextSize(InviteUIConfig.dashboardRewardDescriptionFontSize);
            }
            if (InviteUIConfig.dashboardRewardTitleTextColor != null) {
                textView.setTextColor(InviteUIConfig.dashboardRewardTitleTextColor);
            }
            view.addView(textView);

            if (InviteUIConfig.dashboardRewardBackgroundColor != null) {
                view.setBackgroundColor(InviteUIConfig.dashboardRewardBackgroundColor);
            }

            convertView = view;
        }

        return convertView;
    }
}
