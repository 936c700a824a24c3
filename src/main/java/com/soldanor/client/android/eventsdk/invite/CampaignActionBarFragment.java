/*
 * Extends the navigation bar for the Main page with a white-on-title-color refresh button appended
 * after the parent's back and title views. Clicks go to a listener set from outside, which the
 * retained instance keeps across rotations.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * The dashboard's bar: back, the title and a refresh button.
 */
public class CampaignActionBarFragment extends NavigationActionBarFragment {

    /**
     * May be null; a click before a listener is set does nothing.
     */
    private View.OnClickListener m_refreshListener;

    public CampaignActionBarFragment() {
        super(SpitfireLog.Page.Main);
        setTitle(Resources.INVITE_FRIENDS);
        // Retained so the refresh listener, which InviteUI sets only once, survives a rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast relies on the parent's onCreateView returning a NavigationActionBar.
        NavigationActionBar actionBar = (NavigationActionBar) super.onCreateView(inflater, container, savedInstanceState);
        Button refreshButton = new Button(inflater.getContext());
        refreshButton.setText(Resources.REFRESH);
        refreshButton.setTextColor(Color.WHITE);
        refreshButton.setBackgroundColor(Resources.TITLE_COLOR);
        // The field is read at click time, so a listener set after the view exists still takes
        // effect.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_refreshListener != null) {
                    m_refreshListener.onClick(v);
                }
            }
        });
        actionBar.addView(refreshButton);
        return actionBar;
    }

    public void setOnRefreshClickListener(View.OnClickListener listener) {
        m_refreshListener = listener;
    }
}
