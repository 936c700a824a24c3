/*
 * Drives email invites for one campaign. It shows a contact picker, then a chooser for the mail
 * app. For each selected contact in turn it registers an invite on the server, opens the chosen
 * app with a prepared message, and confirms the invite when the app returns. Selected contacts
 * wait in m_contactsQueue: sendNextInvite peeks at the head and may ask before re-inviting, and
 * registerInviteAsync removes the head and runs RegInviteAsyncTask. Registration results continue
 * through runWhenResumed, and onActivityResult posts the next step. An empty queue ends the flow
 * by popping the back stack.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.soldanor.client.android.eventsdk.ContentUtils;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.Campaign;
import com.soldanor.client.android.eventsdk.invite.model.Invite;
import com.soldanor.client.android.eventsdk.invite.model.RegInviteResponseWrapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Controller fragment for managing email invites.
 */
public class EmailInviteController extends Fragment {
    private static final String CHANNEL = "EMAIL";
    private static final String CLASS_TAG = EmailInviteController.class.getSimpleName();
    private static final boolean DEBUG = Log.isLoggable(CLASS_TAG, Log.DEBUG);
    /**
     * The request code for the mail app, and the only code onActivityResult handles itself.
     */
    private static final int ACTIVITY_CODE = 1;
    /**
     * Supplies both the dummy intent used to list mail apps and the real intent built for each
     * invite.
     */
    private EmailIntentBuilder m_intentBuilder = new EmailIntentBuilder();
    private Intent m_appIntent;
    private Intent m_contactIntent;
    /**
     * The contact being processed. sendNextInvite sets it by peeking at the queue head, and
     * buildNextInvitee sets it again by removing that same head.
     */
    private Contact m_contact;
    private Queue<Contact> m_contactsQueue;
    private Campaign m_campaign;
    /**
     * The id of the last registered invite, confirmed in onActivityResult. m_currentInvite holds
     * the same invite for the logged key-value pairs.
     */
    private String m_inviteId;
    private RegInviteAsyncTask m_regInviteAsyncTask;
    /**
     * Each invite registered by this instance is appended in the order it arrives.
     */
    private LinkedList<Invite> m_invites = new LinkedList<Invite>();
    private Context m_applicationContext;
    private Invite m_currentInvite;
    /**
     * A send, or the move to the next contact, whose registration finished while the fragment was
     * not resumed. It is run once, from onResume.
     */
    private Runnable m_runnable;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment must be created with arguments that hold the campaign under
        // Inviter.EXTRA_CAMPAIGN.
        this.m_campaign = (Campaign) this.getArguments().getSerializable(Inviter.EXTRA_CAMPAIGN);
        this.m_applicationContext = activity.getApplicationContext();
        // A retained instance is attached again after a configuration change, with the invite of
        // an open mail app still to confirm: the id is cleared on the first attach only.
        if (!this.getRetainInstance()) {
            this.m_inviteId = null;
        }
        // After the first attach getRetainInstance returns true, so later attaches keep
        // m_inviteId.
        this.setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The stored step runs once and is then cleared.
        if (this.m_runnable != null) {
            this.m_runnable.run();
            this.m_runnable = null;
        }
    }

    /** Runs the runnable now if the fragment is resumed, else keeps it for onResume. */
    private void runWhenResumed(Runnable runnable) {
        // Only one step can be pending, so a later call made before onResume replaces an earlier
        // one.
        if (isResumed()) {
            runnable.run();
        } else {
            m_runnable = runnable;
        }
    }

    /**
     * Puts the contact list and its action bar on the back stack. When contacts are chosen, the
     * queue is filled in the order the list reports them, and the mail app chooser opens.
     */
    protected void selectContacts() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        ContactsActionBarFragment actionBarFragment = new ContactsActionBarFragment();
        // showProgress replaces the action bar and content containers too.
        transaction.replace(InviteUI.ACTION_BAR_FRAGMENT_ID, actionBarFragment);

        ContactsFragment fragment = createContactsFragment();
        fragment.setOnContactSelectListener(new ContactSelectListener() {
            @Override
            public void onContactsSelect(List<Contact> contacts) {
                SpitfireLog.log(SpitfireLog.Event.selectContact, CHANNEL);
                if (DEBUG) {
                    Log.d(CLASS_TAG, "Selected Contacts:");
                    for (Contact contact : contacts) {
                        Log.d(CLASS_TAG, "  " + contact.getDisplayName());
                    }
                }

                m_contactsQueue = new LinkedList<Contact>(contacts);
                // The dummy intent only fills the chooser. The component of the chosen app is
                // later set on each real intent in sendInvite.
                showSelectIntentDialog(m_intentBuilder.createDummyIntent());
            }
        });

        transaction.replace(InviteUI.MAIN_FRAGMENT_ID, fragment);
        transaction.addToBackStack(null);
        // commitAllowingStateLoss lets the transaction commit even after the activity has saved
        // its state.
        transaction.commitAllowingStateLoss();
    }

    protected ContactsFragment createContactsFragment() {
        return new EmailContactsFragment();
    }

    protected void registerInviteAsync() {
        // Removes the queue head, so each registration uses up exactly one contact.
        Invitee[] invitees = buildNextInvitee();

        m_regInviteAsyncTask = new RegInviteAsyncTask(m_campaign.getCampaignId(), CHANNEL) {
            @Override
            protected void onPostExecute(List<RegInviteResponseWrapper> result) {
                // The first non-null wrapper is used and the loop stops. Each null before it shows
                // an error toast. When none is left, the flow goes on with the next queued
                // contact.
                for (RegInviteResponseWrapper wrapper : result) {
                    if (wrapper == null) {
                        Toast.makeText(m_applicationContext, Resources.OFFER_GET_ERROR, Toast.LENGTH_SHORT).show();
                    } else {
                        Invite invite = wrapper.getInvite();
                        m_invites.add(invite);
                        m_inviteId = invite.getInviteId();
                        m_currentInvite = invite;
                        // Built from the new invite and the contact removed by buildNextInvitee.
                        m_contactIntent = m_intentBuilder.createIntent(invite, m_contact);
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                sendInvite();
                            }
                        };

                        runWhenResumed(runnable);

                        // Returning skips the move to the next contact below. That move happens
                        // after the mail app returns, in onActivityResult.
                        return;
                    }
                }
                runWhenResumed(new Runnable() {
                    @Override
                    public void run() {
                        sendNextInvite();
                    }
                });
            }
        };

        m_regInviteAsyncTask.execute(invitees);
    }

    /**
     * Builds a one-element invitee array for the queue head. The id is the encoded address and the
     * name is the display name. Queue.remove throws on an empty queue, so this is reached only
     * after sendNextInvite has seen a non-empty queue.
     */
    protected Invitee[] buildNextInvitee() {
        Invitee invitee = new Invitee();

        Invitee[] invitees = { invitee };
        m_contact = m_contactsQueue.remove();
        invitee.setInviteeId(ContentUtils.encode(m_contact.getAddress()));
        invitee.setInviteeName(m_contact.getDisplayName());

        return invitees;
    }

    private void showSelectIntentDialog(Intent intent) {
        SelectIntentDialogFragment fragment = new SelectIntentDialogFragment();
        fragment.addBlacklistItem("com.android.mms");
        fragment.setOnSelectIntentListener(new SelectIntentDialogFragment.OnSelectIntentListener() {
            @Override
            public void onSelectIntent(Intent intent) {
                // The chosen intent is kept for its component. The contact list is popped, a
                // progress screen is shown, and processing of the first contact starts.
                m_appIntent = intent;
                getFragmentManager().popBackStack();
                showProgress();
                sendNextInvite();
            }
        });

        fragment.setTitle(Resources.INVITE_YOUR_FRIEND_BY_EMAIL);
        fragment.setIntent(intent);
        fragment.show(getFragmentManager(), null);
    }

    private void sendNextInvite() {
        // A null queue, meaning nothing was selected, or an empty one ends the flow by popping the
        // top back-stack entry.
        if (m_contactsQueue != null && m_contactsQueue.size() > 0) {
            // The head is peeked, not removed, so choosing cancel in the resend dialog leaves the
            // contact queued while the flow stops.
            m_contact = m_contactsQueue.peek();
            if (EventAPI.invite().hasExistingInvite(m_contact.getAddress())) {
                ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
                fragment.setOkCancelListener(new ConfirmationDialogFragment.OkCancelListener() {
                    @Override
                    public void ok() {
                        registerInviteAsync();
                    }

                    @Override
                    public void cancel() {
                        getFragmentManager().popBackStack();
                    }
                });
                fragment.show(getFragmentManager(), "ResendDialog");
            } else {
                registerInviteAsync();
            }
        } else {
            this.getFragmentManager().popBackStack();
        }
    }

    private void sendInvite() {
        // Forces the mail app chosen earlier, so the chooser is not shown again for each contact.
        this.m_contactIntent.setComponent(m_appIntent.getComponent());
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with ACTIVITY_CODE.
        this.startActivityForResult(m_contactIntent, ACTIVITY_CODE);
    }

    protected void showProgress() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        NavigationActionBarFragment actionBar = new InviteActionBarFragment();
        // Back cancels the running registration and pops the progress screen.
        actionBar.setOnBackListener(new ActionBarFragment.OnBackListener() {
            @Override
            public void onBack() {
                m_regInviteAsyncTask.cancel(true);
                getFragmentManager().popBackStack();
            }
        });

        transaction.replace(InviteUI.ACTION_BAR_FRAGMENT_ID, actionBar);
        ProgressFragment fragment = new ProgressFragment();
        transaction.replace(InviteUI.MAIN_FRAGMENT_ID, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_CODE:
                // The invite is confirmed and the toast is shown whatever resultCode the mail app
                // returns.
                new ConfirmInviteAsyncTask(m_inviteId).execute();
                Toast.makeText(m_applicationContext, Resources.INVITE_SENT, Toast.LENGTH_SHORT).show();

                Map<String, String> keyValuePairs = new HashMap<String, String>();
                keyValuePairs.put("invite_id", m_currentInvite.getInviteId());
                keyValuePairs.put("invite_name", m_currentInvite.getInviteeName());
                keyValuePairs.put("delivery_channel", CHANNEL);
                keyValuePairs.put("campaign_id", m_campaign.getCampaignId());
                keyValuePairs.put("device_id", EventAPI.getDeviceId());
                SpitfireLog.logWithKeyValuePair(SpitfireLog.Event.sendInvite, keyValuePairs);

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        sendNextInvite();
                    }
                };

                // A Handler created on the thread running onActivityResult posts the next step, so
                // it runs after this callback returns rather than inside it.
                Handler h = new Handler();
                h.post(r);

                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
