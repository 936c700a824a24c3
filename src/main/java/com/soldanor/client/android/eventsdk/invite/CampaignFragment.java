/*
 * Builds one ListView whose adapter chains header and body adapters into sections. The reward
 * section appears only while campaigns load or when some exist; it is followed by the four invite
 * channels and then the user's invites. A SyncListener registered with the Inviter while the view
 * exists rebuilds the adapter after each sync. Row clicks are routed by the row view's tag to the
 * CampaignListener. SectionsAdapter maps a list position to a section and offsets each section's
 * view types so views are recycled only within their own section.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.Campaign;
import com.soldanor.client.android.eventsdk.invite.model.Invite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The dashboard's body: one list of sections, each under a header: the campaign, the invite
 * methods and the user's invites. The lists are rebuilt from EventAPI.invite() after each sync.
 */
public class CampaignFragment extends Fragment {

    private static final String CLASS_TAG = CampaignFragment.class.getSimpleName();

    /**
     * This order is the row order of the invite methods section.
     */
    private static final List<String> CHANNELS = Arrays.asList(Inviter.CHANNEL_FACEBOOK,
            Inviter.CHANNEL_SMS, Inviter.CHANNEL_EMAIL, Inviter.CHANNEL_TWITTER);

    public interface CampaignListener {
        void inviteMethodSelect(Campaign campaign, String channel);

        void inviteSelect(Invite invite);
    }

    private CampaignListener m_listener;
    private ListView m_listView;
    /** The campaign that a method row invites to: the one passed in, else the first synced. */
    private Campaign m_campaign;

    /**
     * Kept in a field so the very instance added in onCreateView can be removed in onDestroyView.
     */
    private final SyncListener m_syncListener = new SyncListener() {
        @Override
        public void onSync() {
            showLists();
        }
    };

    {
        // Retained so the listener, which InviteUI sets only once, survives a rotation.
        setRetainInstance(true);
    }

    public void setCampaignListener(CampaignListener listener) {
        m_listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_listView = new ListView(inflater.getContext());
        m_listView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Method rows carry their channel in the tag, invite rows their Invite.
                Object tag = view.getTag();
                // Without a listener, clicks are ignored.
                if (m_listener == null) {
                    return;
                }
                if (tag instanceof Invite) {
                    m_listener.inviteSelect((Invite) tag);
                } else if (tag instanceof String) {
                    // m_campaign is null while campaigns load or when none exist, so a method row
                    // then does nothing but warn.
                    if (m_campaign == null) {
                        Log.w(CLASS_TAG, "No campaign to invite to");
                        return;
                    }
                    m_listener.inviteMethodSelect(m_campaign, (String) tag);
                }
            }
        });
        // Registered before showLists so that a sync started by reading the lists is heard when it
        // answers.
        EventAPI.invite().addSyncListener(m_syncListener);
        // Shows the last sync's lists; reading them starts a sync when one is needed.
        showLists();
        return m_listView;
    }

    @Override
    public void onDestroyView() {
        // Unregistered with the view, so syncs no longer reach this fragment; showLists also
        // returns early once m_listView is null.
        EventAPI.invite().removeSyncListener(m_syncListener);
        m_listView = null;
        super.onDestroyView();
    }

    /** Syncs again; the lists follow when the sync answers. */
    public void refresh() {
        EventAPI.invite().sync();
    }

    private void showLists() {
        if (m_listView == null) {
            return;
        }
        Context context = m_listView.getContext();
        Inviter inviter = EventAPI.invite();
        List<ListAdapter> sections = new ArrayList<ListAdapter>();

        // A campaign passed in the arguments overrides the synced list, and the dashboard then
        // shows only that one.
        Campaign selected = getArguments() == null ? null
                : (Campaign) getArguments().getSerializable(Inviter.EXTRA_CAMPAIGN);
        List<Campaign> campaigns = selected != null ? Collections.singletonList(selected) : inviter.getCampaigns();
        // A null list means the campaigns are not loaded yet and gives a loading row; an empty
        // list drops the reward section entirely.
        m_campaign = campaigns == null || campaigns.isEmpty() ? null : campaigns.get(0);
        if (campaigns == null) {
            sections.add(new HeaderAdapter(context, Resources.YOUR_REWARD));
            sections.add(new LoadingCampaignAdapter(context));
        } else if (!campaigns.isEmpty()) {
            sections.add(new HeaderAdapter(context, Resources.YOUR_REWARD));
            sections.add(new CampaignsAdapter(context, campaigns));
        }

        sections.add(new HeaderAdapter(context, Resources.INVITE_YOUR_FRIENDS));
        sections.add(new InviteMethodAdapter(context, CHANNELS));

        List<Invite> invites = inviter.getInvites();
        sections.add(new HeaderAdapter(context, Resources.YOUR_INVITES));
        // A null invites list shows the loading message over an empty list; an empty one shows the
        // no-invites message.
        sections.add(new EmptyMessageAdapter<InvitesAdapter>(context,
                new InvitesAdapter(context, invites == null ? Collections.<Invite>emptyList() : invites),
                invites == null ? Resources.LOADING : Resources.NO_INVITES));

        // A new adapter each time, as the sections and their view types may change.
        m_listView.setAdapter(new SectionsAdapter(sections));
    }

    /**
     * Concatenates the sections' adapters, each keeping its own view types.
     */
    private static class SectionsAdapter extends BaseAdapter {
        private final List<ListAdapter> m_sections;

        SectionsAdapter(List<ListAdapter> sections) {
            m_sections = sections;
        }

        @Override
        public int getCount() {
            // The total is the sum of the section row counts, e.g. sections of 1, 3 and 2 rows
            // give 6.
            int count = 0;
            for (ListAdapter section : m_sections) {
                count += section.getCount();
            }
            return count;
        }

        /** The section holding the row; position is then that row's place in the section. */
        private ListAdapter section(int[] position) {
            // Walks the sections, subtracting each count until the position fits. With counts 1, 3
            // and 2, position 4 becomes 3, then 0, giving row 0 of the third section. A position
            // past the total throws.
            for (ListAdapter section : m_sections) {
                if (position[0] < section.getCount()) {
                    return section;
                }
                position[0] -= section.getCount();
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public Object getItem(int position) {
            // A one-element array serves as an out parameter, so section() can hand back the
            // position within the section.
            int[] p = {position};
            return section(p).getItem(p[0]);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the list position, so it changes whenever the sections change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] p = {position};
            return section(p).getView(p[0], convertView, parent);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False makes ListView ask isEnabled for each row, which each section answers for its
            // own rows.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int[] p = {position};
            return section(p).isEnabled(p[0]);
        }

        @Override
        public int getViewTypeCount() {
            // Each section gets its own range of types, so ListView never passes one section's
            // recycled view to another's getView.
            int count = 0;
            for (ListAdapter section : m_sections) {
                count += section.getViewTypeCount();
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            int offset = 0;
            for (ListAdapter section : m_sections) {
                if (position < section.getCount()) {
                    // Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unchanged.
                    // Otherwise the type is shifted by the earlier sections' type counts. With
                    // type counts 1, 1, 1 and 2, type 1 in the fourth section becomes 3 + 1 = 4.
                    int type = section.getItemViewType(position);
                    return type < 0 ? type : offset + type;
                }
                position -= section.getCount();
                offset += section.getViewTypeCount();
            }
            throw new IndexOutOfBoundsException();
        }
    }
}
