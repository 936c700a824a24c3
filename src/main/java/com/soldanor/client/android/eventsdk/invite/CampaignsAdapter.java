/*
 * Builds each campaign's list row in code on every getView call. The row is a RelativeLayout with
 * a downloaded image at the top left, the title to its right, and the body text below the title.
 * Row height, image size, colors, fonts and background come from static InviteUIConfig fields when
 * those are non-null, and from defaults otherwise. Rows are display-only: isEnabled is false for
 * every position. convertView is ignored, so each call allocates new views.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldanor.client.android.eventsdk.invite.model.Campaign;

import java.util.List;

/**
 * ArrayAdapter<Campaign>
 *
 */
class CampaignsAdapter extends ArrayAdapter<Campaign> {
    /**
     * These ids only anchor RelativeLayout rules among one row's own children, so they need to be
     * unique only within a row.
     */
    private static final int ID_IMAGE = 1;
    private static final int ID_TITLE = 2;
    private static final int ID_CAMPAIGN_TEXT = 3;
    private static final String CLASS_TAG = "CampaignsAdapter";

    public CampaignsAdapter(final Context context, final List<Campaign> campaigns) {
        // Resource id 0 is passed because getView builds its views directly instead of inflating a
        // layout.
        super(context, 0, campaigns);
    }

    public CampaignsAdapter(final Context context, final Campaign[] campaigns) {
        super(context, 0, campaigns);
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is non-clickable and non-selectable.
        return false;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Context ctx = getContext();
        // Resources is this package's class, not android.content.res.Resources; here it supplies
        // dpToPx.
        final Resources res = new Resources(ctx);
        final Campaign campaign = getItem(position);
        final RelativeLayout layout = new RelativeLayout(ctx);

        Integer rowHeight = null;

        if (InviteUIConfig.dashboardRewardRowHeight != null)
        {
            rowHeight = InviteUIConfig.dashboardRewardRowHeight;
        }

        // An orientation-specific height overrides the general one. For example, with a general
        // height of 80 and a landscape height of 100, a landscape row gets 100. A portrait row
        // with no portrait value keeps 80, and any other orientation uses the general value.
        switch (ctx.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                if (InviteUIConfig.dashboardRewardLandscapeRowHeight != null)
                {
                    rowHeight = InviteUIConfig.dashboardRewardLandscapeRowHeight;
                }
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                if (InviteUIConfig.dashboardRewardPortraitRowHeight != null)
                {
                    rowHeight = InviteUIConfig.dashboardRewardPortraitRowHeight;
                }
                break;
        }

        // With no height configured, the row wraps its content.
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (rowHeight != null)
        {
            // Configured heights are in dp and are converted to pixels here.
            height = res.dpToPx(rowHeight);
        }

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height);

        layout.setLayoutParams(params);
        // These padding values are raw pixels, not dp.
        layout.setPadding(6, 6, 0, 0);

        // Image
        final int defaultImageWidth = res.dpToPx(72);
        final int defaultImageHeight = defaultImageWidth;
        final DownloadingImageView image = new DownloadingImageView(ctx);
        image.setScaleType(ImageView.ScaleType.FIT_START);
        image.setId(ID_IMAGE);
        image.setPadding(0, 6, 6, 0);

        int imageWidth = defaultImageWidth;
        int imageHeight = defaultImageHeight;

        // Both dimensions must be configured; if only one is set, both stay at the default.
        if (InviteUIConfig.dashboardRewardImageWidth != null && InviteUIConfig.dashboardRewardImageHeight != null) {
            imageWidth = res.dpToPx(InviteUIConfig.dashboardRewardImageWidth);
            imageHeight = res.dpToPx(InviteUIConfig.dashboardRewardImageHeight);
        }

        final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        image.setLayoutParams(imageParams);

        image.setImageUrl(campaign.getCampaignImageUrl());

        layout.addView(image);

        // Title
        final TextView title = new TextView(ctx);
        title.setId(ID_TITLE);
        final RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With RIGHT_OF and ALIGN_PARENT_RIGHT, the title spans from the image to the row's right
        // edge.
        titleParams.addRule(RelativeLayout.RIGHT_OF, ID_IMAGE);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        title.setPadding(6, 0, 0, 0);
        title.setLayoutParams(titleParams);
        title.setText(campaign.getCampaignTitle());
        // Applied before the color, font and size overrides because it resets color and size;
        // applying it afterwards would discard the configured values.
        title.setTextAppearance(ctx, android.R.style.TextAppearance_Large);

        if (InviteUIConfig.dashboardRewardTitleTextColor != null)
        {
            title.setTextColor(InviteUIConfig.dashboardRewardTitleTextColor.intValue());
        }

        if (InviteUIConfig.dashboardRewardTitleFont != null)
        {
            title.setTypeface(InviteUIConfig.dashboardRewardTitleFont);
        }

        if (InviteUIConfig.dashboardRewardTitleFontSize != null)
        {
            // The float overload treats the value as sp.
            title.setTextSize(InviteUIConfig.dashboardRewardTitleFontSize.floatValue());
        }

        layout.addView(title);

        //Description
        final TextView description = new TextView(ctx);
        description.setId(ID_CAMPAIGN_TEXT);
        // Width 0 lets the RIGHT_OF and ALIGN_PARENT_RIGHT rules set the width, so long body text
        // wraps between the image and the right edge.
        final RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        descriptionParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        descriptionParams.addRule(RelativeLayout.RIGHT_OF, ID_IMAGE);
        descriptionParams.addRule(RelativeLayout.BELOW, ID_TITLE);
        description.setPadding(6, 0, 0, 0);
        description.setLayoutParams(descriptionParams);
        description.setText(campaign.getCampaignBody());

        if (InviteUIConfig.dashboardRewardDescriptionTextColor != null)
        {
            description.setTextColor(InviteUIConfig.dashboardRewardDescriptionTextColor.intValue());
        }

        if (InviteUIConfig.dashboardRewardDescriptionFont != null)
        {
            description.setTypeface(InviteUIConfig.dashboardRewardDescriptionFont);
        }

        if (InviteUIConfig.dashboardRewardDescriptionFontSize != null)
        {
            description.setTextSize(InviteUIConfig.dashboardRewardDescriptionFontSize.floatValue());
        }

        layout.addView(description);

        if (InviteUIConfig.dashboardRewardBackgroundColor != null)
        {
            layout.setBackgroundColor(InviteUIConfig.dashboardRewardBackgroundColor);
        }

        return layout;
    }
}
