/*
 * Action-bar fragment whose view is a NavigationActionBar with a title and a back button. The
 * setters only store their values. The title is read once in onCreateView, so setTitle must come
 * before the view is created; the listener is read at each click.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Parent class for an action bar which allows back navigation.  This is useful as this bar is
 * designed to even go back to a different Activity.
 */
public abstract class NavigationActionBarFragment extends ActionBarFragment {

    private String m_title = "";

    private OnBackListener m_listener;

    public NavigationActionBarFragment(SpitfireLog.Page page) {
        super(page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        
        NavigationActionBar actionBar = new NavigationActionBar(context);
        actionBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        
        actionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each back click logs a back event for this page, then runs the optional
                // listener, then navigates.
                SpitfireLog.log(getPage(), SpitfireLog.Event.back);
                if (m_listener != null) {
                    m_listener.onBack();
                }
                
                FragmentManager fm = getFragmentManager();
                // With an empty back stack there is no earlier fragment to return to, so the whole
                // activity is finished; otherwise the top entry is popped.
                if (fm.getBackStackEntryCount() == 0) {
                    getActivity().finish();
                } else {
                    fm.popBackStack();
                }
            }
        });
        
        actionBar.setTitle(m_title);
        
        m_actionBar = actionBar;
        return actionBar;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public void setOnBackListener(OnBackListener listener) {
        m_listener = listener;
    }
}
