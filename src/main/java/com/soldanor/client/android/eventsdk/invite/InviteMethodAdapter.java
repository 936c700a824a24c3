/*
 * Builds the rows for the list of invite channels. Each row has an icon and a large label, chosen
 * by comparing the row's string with the Inviter channel constants. A new row is built on every
 * call and convertView is never reused. The row's tag holds the channel string, so code given the
 * row can tell which channel it stands for. A string matching none of the four constants leaves
 * the icon and label empty.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Displays the list of invitation methods. Invitation methods are Facebook,
 * SMS, email and Twitter.
 * 
 */

class InviteMethodAdapter extends ArrayAdapter<String> {

    private static final String CLASS_TAG = InviteMethodAdapter.class.getSimpleName();

    public InviteMethodAdapter(Context context, List<String> channels) {
        // Resource and text-view ids are 0; rows come only from the overridden getView.
        super(context, 0, 0, channels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null item would throw at the first equals call.
        String item = getItem(position);

        Bitmap image = null;
        String text = null;
        Context context = getContext();
        // Supplies the icon bitmaps through getPNG and the dp-to-pixel conversion through dpToPx,
        // both used below.
        Resources res = new Resources(context);

        if (item.equals(Inviter.CHANNEL_FACEBOOK)) {
            image = res.getPNG("ic_action_facebook");
            text = Resources.INVITE_BY_FACEBOOK;
        } else if (item.equals(Inviter.CHANNEL_SMS)) {
            image = res.getPNG("ic_action_sms");
            text = Resources.INVITE_BY_SMS;
        } else if (item.equals(Inviter.CHANNEL_EMAIL)) {
            image = res.getPNG("ic_action_mail");
            text = Resources.INVITE_BY_EMAIL;
        } else if (item.equals(Inviter.CHANNEL_TWITTER)) {
            image = res.getPNG("ic_action_twitter");
            text = Resources.INVITE_BY_TWITTER;
        }

        LinearLayout layout = new LinearLayout(context);
        // AbsListView params are used because the row's direct parent is the list itself.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // The 6 and 12 paddings are raw pixels, while the 48dp minimum height is converted for
        // screen density.
        layout.setPadding(6, 0, 0, 0);
        layout.setMinimumHeight(res.dpToPx(48));
        layout.setTag(item);

        if (InviteUIConfig.dashboardNewInviteBackgroundColor != null) {
            layout.setBackgroundColor(InviteUIConfig.dashboardNewInviteBackgroundColor);
        }

        ImageView iv = new ImageView(context);
        LinearLayout.LayoutParams ll =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                          LinearLayout.LayoutParams.WRAP_CONTENT);
        iv.setLayoutParams(ll);
        iv.setImageBitmap(image);
        layout.addView(iv);

        TextView tv = new TextView(context);
        ll = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(ll);
        tv.setPadding(12, 0, 0, 0);
        tv.setText(text);
        // setTextAppearance also sets the text color and size, so the InviteUIConfig overrides
        // must come after it to take effect.
        tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);

        if (InviteUIConfig.dashboardNewInviteTitleTextColor != null) {
            tv.setTextColor(InviteUIConfig.dashboardNewInviteTitleTextColor);
        }
        if (InviteUIConfig.dashboardNewInviteTitleFont != null) {
            tv.setTypeface(InviteUIConfig.dashboardNewInviteTitleFont);
        }
        if (InviteUIConfig.dashboardNewInviteTitleFontSize != null) {
            tv.setTextSize(InviteUIConfig.dashboardNewInviteTitleFontSize);
        }
        layout.addView(tv);

        return layout;
    }
}
