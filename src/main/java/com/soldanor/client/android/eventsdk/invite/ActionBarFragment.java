package com.soldanor.client.android.eventsdk.invite;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Parent class of the invite screens' action bars. Each bar belongs to a page, under which its
 * events are logged.
 */
public abstract class ActionBarFragment extends Fragment {

    public interface OnBackListener {
        void onBack();
    }

    /** The bar's view, set by the subclass when it creates it. */
    protected View m_actionBar;

    private final SpitfireLog.Page m_page;

    ActionBarFragment(SpitfireLog.Page page) {
        m_page = page;
    }

    SpitfireLog.Page getPage() {
        return m_page;
    }
}
