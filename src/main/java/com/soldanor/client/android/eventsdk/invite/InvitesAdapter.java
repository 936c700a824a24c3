/*
 * Turns each Invite in the backing list into a row built in code: a RelativeLayout with a one-line
 * title holding the invitee's name and, below it, a grey line saying how long ago the invite was
 * created. Styling from non-null InviteUIConfig values is applied only when a row is created, so a
 * recycled row keeps the styling it was built with and only its texts and tag are set again.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldanor.client.android.eventsdk.invite.model.Invite;

import java.util.List;

/**
 * {@link ArrayAdapter} for displaying a list of {@link Invite}s.
 */
class InvitesAdapter extends ArrayAdapter<Invite> {

    private static final String CLASS_TAG = InvitesAdapter.class.getSimpleName();

    /**
     * Child ids used for the RelativeLayout placement rules and for finding the two TextViews
     * again in a recycled row.
     */
    private static final int TEXT_VIEW_1_ID = 1;
    private static final int TEXT_VIEW_2_ID = 2;
    private static final int OVERFLOW_IMAGE_ID = 3;

    /**
     * Constructs a new {@link InvitesAdapter}.
     *
     * @param context the parent application's {@link Context}
     * @param invites the {@link List} of {@link Invite}s to be displayed
     */
    public InvitesAdapter(Context context, List<Invite> invites) {
        // Layout resource 0 is passed because getView builds every row in code and inflates
        // nothing.
        super(context, 0, invites);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView text1;
        TextView text2;

        // The view passed in for reuse is cast to RelativeLayout and later searched for ids 1 and
        // 2, so it must be a row this method built; null means a new row is needed.
        RelativeLayout view = (RelativeLayout) convertView;
        if (view == null) {
            Context context = getContext();
            Resources res = new Resources(context);
            view = new RelativeLayout(context);

            // Row height stays WRAP_CONTENT unless a configured height in dp is set, which is
            // converted to pixels.
            int inviteRowHeight = LayoutParams.WRAP_CONTENT;
            if (InviteUIConfig.dashboardInviteRowHeight != null) {
                inviteRowHeight = res.dpToPx(InviteUIConfig.dashboardInviteRowHeight);
            }
            // AbsListView.LayoutParams are used because the row's parent is the list; the padding
            // values are raw pixels, with none on the right.
            view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, inviteRowHeight));
            view.setPadding(6, 6, 0, 6);

            text1 = new TextView(context);
            text1.setId(TEXT_VIEW_1_ID);
            text1.setTextAppearance(context, android.R.style.TextAppearance_Large);
            text1.setSingleLine(true);
            text1.setLines(1);
            text1.setEllipsize(TextUtils.TruncateAt.END);
            RelativeLayout.LayoutParams text1LayoutParams =
                    new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            text1LayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            text1LayoutParams.addRule(RelativeLayout.LEFT_OF, OVERFLOW_IMAGE_ID);
            text1.setLayoutParams(text1LayoutParams);
            // The text appearance is applied first, so the configured colour, font and size that
            // follow override it.
            if (InviteUIConfig.dashboardInviteTitleTextColor != null) {
                text1.setTextColor(InviteUIConfig.dashboardInviteTitleTextColor);
            }
            if (InviteUIConfig.dashboardInviteTitleFont != null) {
                text1.setTypeface(InviteUIConfig.dashboardInviteTitleFont);
            }
            if (InviteUIConfig.dashboardInviteTitleFontSize != null) {
                text1.setTextSize(InviteUIConfig.dashboardInviteTitleFontSize);
            }
            view.addView(text1);

            text2 = new TextView(context);
            text2.setId(TEXT_VIEW_2_ID);
            text2.setTextAppearance(context, android.R.style.TextAppearance_Small);
            text2.setTextColor(Color.GRAY);
            RelativeLayout.LayoutParams text2LayoutParams =
                    new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            text2LayoutParams.addRule(RelativeLayout.BELOW, TEXT_VIEW_1_ID);
            text2.setLayoutParams(text2LayoutParams);
            if (InviteUIConfig.dashboardInviteDetailsTextColor != null) {
                text2.setTextColor(InviteUIConfig.dashboardInviteDetailsTextColor);
            }
            if (InviteUIConfig.dashboardInviteDetailsFont != null) {
                text2.setTypeface(InviteUIConfig.dashboardInviteDetailsFont);
            }
            if (InviteUIConfig.dashboardInviteDetailsFontSize != null) {
                text2.setTextSize(InviteUIConfig.dashboardInviteDetailsFontSize);
            }
            view.addView(text2);

            if (InviteUIConfig.dashboardInviteBackgroundColor != null) {
                view.setBackgroundColor(InviteUIConfig.dashboardInviteBackgroundColor);
            }
        } else {
            text1 = (TextView) view.findViewById(TEXT_VIEW_1_ID);
            text2 = (TextView) view.findViewById(TEXT_VIEW_2_ID);
        }

        Invite invite = getItem(position);
        // The tag lets code holding only the row view get its Invite back with getTag; it is set
        // even when the item is null.
        view.setTag(invite);

        // With a null item, both texts keep whatever they held before.
        if (invite != null) {
            text1.setText(invite.getInviteeName());
            // Creation time is capped at the current time, so a timestamp ahead of the device
            // clock never reads as a future time. At minute resolution, an invite created 3 hours
            // earlier shows as "3 hours ago", while one created 30 seconds earlier, or in the
            // future, shows as "0 minutes ago".
            long curTime = System.currentTimeMillis();
            text2.setText(DateUtils.getRelativeTimeSpanString(
                    Math.min(invite.getInviteCreatedTime(), curTime), curTime, DateUtils.MINUTE_IN_MILLIS));
        }

        return view;
    }
}
