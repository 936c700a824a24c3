/*
 * Runs the SMS invite flow as a retained fragment. The user picks contacts, then picks an SMS app
 * in a dialog. For each queued contact the fragment registers an invite on a background task,
 * opens the chosen app with an intent built for that contact, and on return confirms the invite,
 * logs it and moves on to the next contact. The callbacks share state through fields: the contact
 * queue, the current contact and invite, and the chosen app intent. Steps that finish while the
 * fragment is paused wait in m_runnable until onResume, and the flow ends by popping the back
 * stack once the queue is empty.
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

public class SMSInviteController extends Fragment {

	private static final String CLASS_TAG = SMSInviteController.class.getSimpleName();
	
	/**
	 * onActivityResult matches this request code to know that the SMS app launched by sendInvite
	 * has returned.
	 */
	private static final int ACTIVITY_CODE = 1;
	
	private static final String CHANNEL = "SMS";
	
	/**
	 * Read once when the class loads, so changing the log level later does not turn the
	 * selected-contacts debug output on or off.
	 */
	private static final boolean D = Log.isLoggable(CLASS_TAG, Log.DEBUG);
	
	private Context m_applicationContext;
	
	private Campaign m_campaign;
	private SMSIntentBuilder m_intentBuilder = new SMSIntentBuilder();
	
	/**
	 * Contacts still to invite, with the head as the next one; sendNextInvite only peeks at it,
	 * and buildNextInvitee removes it when registration starts.
	 */
	private LinkedList<Contact> m_contactsQueue;
	private Contact m_contact;
	
	private LinkedList<Invite> m_invites = new LinkedList<Invite>();
	private String m_inviteId;
	private Invite m_currentInvite;
	
	/**
	 * Holds the app chosen in the dialog; only its component is used, copied onto each contact
	 * intent in sendInvite.
	 */
	private Intent m_appIntent;
	private Intent m_contactIntent;
	
	private RegInviteAsyncTask m_regInviteAsyncTask;
	private Runnable m_runnable;
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The campaign must come in the fragment arguments, because registerInviteAsync and
		// onActivityResult both read its id.
		m_campaign = (Campaign)getArguments().getSerializable(Inviter.EXTRA_CAMPAIGN);
		
		m_applicationContext = activity.getApplicationContext();
		
		// A retained instance is attached again after a configuration change, with the invite of
		// an open SMS app still to confirm: the id is cleared on the first attach only.
		if(!getRetainInstance()) {
			m_inviteId = null;
		}
		
		// Keeps this instance across configuration changes, so the queue and current invite
		// survive while the SMS app is in front.
		setRetainInstance(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs a sendInvite or sendNextInvite deferred because the task finished while paused,
		// and clears it so it runs only once.
		if(m_runnable != null) {
			m_runnable.run();
			m_runnable = null;
		}
	}
	
	/** Runs the runnable now if the fragment is resumed, else keeps it for onResume. */
	private void runWhenResumed(Runnable runnable) {
		if(isResumed()) {
			runnable.run();
		} else {
			m_runnable = runnable;
		}
	}
	
	protected void selectContacts() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		ContactsActionBarFragment actionFragment = new ContactsActionBarFragment();
		
		transaction.replace(InviteUI.ACTION_BAR_FRAGMENT_ID, actionFragment);
		
		ContactsFragment fragment = createContactsFragment();
		fragment.setOnContactSelectListener(new ContactSelectListener() {
			@Override
			public void onContactsSelect(List<Contact> contacts) {
				SpitfireLog.log(SpitfireLog.Event.selectContact, CHANNEL);
				
				if(D) {
					Log.d(CLASS_TAG, "Selected Contacts:");
					for(Contact contact : contacts) {
            Log.d(CLASS_TAG, "  " + contact.getDisplayName());
          }
				}
				
				// The queue is a new list, so consuming it leaves the list the listener passed in
				// untouched.
				m_contactsQueue = new LinkedList<Contact>(contacts);
				
				// The dialog gets an intent that is not tied to any contact; the per-contact
				// intent is built later by createIntent, once an invite is registered.
				showSelectIntentDialog(m_intentBuilder.createDummyIntent());
			}
		});
		
		transaction.replace(InviteUI.MAIN_FRAGMENT_ID, fragment);
		
		transaction.addToBackStack(null);
		// Allowing state loss means the commit does not throw if the activity has already saved
		// its state.
		transaction.commitAllowingStateLoss();
	}
	
	protected ContactsFragment createContactsFragment() { return new SMSContactsFragment(); }
	
	protected void registerInviteAsync() {
		// This removes the head contact and sets m_contact, which the completion callback reads to
		// build the contact intent.
		Invitee[] invitees = buildNextInvitee();
		m_regInviteAsyncTask = new RegInviteAsyncTask(m_campaign.getCampaignId(), CHANNEL) {
			@Override
			protected void onPostExecute(List<RegInviteResponseWrapper> responses) {
				// Null wrappers show an error toast and are skipped; the first non-null one is
				// used and the loop stops. If every wrapper is null, no invite is sent and the
				// flow goes on with the next queued contact.
				for(RegInviteResponseWrapper responseWrapper : responses) {
					if(responseWrapper == null) {
						Toast.makeText(m_applicationContext, Resources.OFFER_GET_ERROR, Toast.LENGTH_SHORT).show();
						continue;
					}
					Invite invite = responseWrapper.getInvite();
					m_invites.add(invite);
					m_inviteId = invite.getInviteId();
					m_currentInvite = invite;
					m_contactIntent = m_intentBuilder.createIntent(invite, m_contact);
					
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							sendInvite();
						}
					};
					runWhenResumed(runnable);
					return;
				}
				runWhenResumed(new Runnable() {
					@Override
					public void run() {
						sendNextInvite();
					}
				});
			}
		};
		
		// Only a single invitee is sent per task, so the contacts are registered one at a time.
		m_regInviteAsyncTask.execute(invitees);
	}
	
	protected Invitee[] buildNextInvitee() {
		Invitee invitee = new Invitee();
		Invitee[] invitees = new Invitee[] { invitee };
		
		// remove() throws on an empty queue; this runs only through sendNextInvite after its
		// non-empty check.
		m_contact = m_contactsQueue.remove();
		
		invitee.setInviteeId(ContentUtils.formatInviteeId(m_contact.getAddress()));
		invitee.setInviteeName(m_contact.getDisplayName());
		
		return invitees;
	}
	
	private void showSelectIntentDialog(Intent intent) {
		SelectIntentDialogFragment dialog = new SelectIntentDialogFragment();
		
		dialog.setOnSelectIntentListener(new SelectIntentDialogFragment.OnSelectIntentListener() {
			@Override
			public void onSelectIntent(Intent intent) {
				m_appIntent = intent;
				
				// Pops the contact picker before the progress screen is pushed.
				getFragmentManager().popBackStack();
				
				showProgress();
				
				sendNextInvite();
			}
		});
		
		dialog.setTitle(Resources.INVITE_YOUR_FRIEND_BY_SMS);
		dialog.setIntent(intent);
		
		dialog.show(getFragmentManager(), null);
	}
	
	private void sendNextInvite() {
		// A queue that is missing or empty ends the flow by popping the progress screen.
		if(m_contactsQueue == null || m_contactsQueue.size() <= 0) {
			getFragmentManager().popBackStack();
		} else {
			m_contact = m_contactsQueue.peek();
			// A contact with an existing invite gets a resend dialog; OK registers anyway, while
			// cancel pops the back stack and leaves the contact queued.
			if(EventAPI.invite().hasExistingInvite(m_contact.getAddress())) {
				ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
				dialog.setOkCancelListener(new ConfirmationDialogFragment.OkCancelListener() {
					@Override
					public void ok() {
						registerInviteAsync();
					}
					
					@Override
					public void cancel() {
						getFragmentManager().popBackStack();
					}
				});
				dialog.show(getFragmentManager(), "ResendDialog");
			} else {
				registerInviteAsync();
			}
		}
	}
	
	private void sendInvite() {
		// Giving the contact intent the chosen app's component opens it straight in that app
		// instead of through a chooser.
		m_contactIntent.setComponent(m_appIntent.getComponent());
		startActivityForResult(m_contactIntent, ACTIVITY_CODE);
	}
	
	protected void showProgress() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		NavigationActionBarFragment actionBarFragment = new InviteActionBarFragment();
		actionBarFragment.setOnBackListener(new ActionBarFragment.OnBackListener() {
			@Override
			public void onBack() {
				m_regInviteAsyncTask.cancel(true);
				getFragmentManager().popBackStack();
			}
		});
		transaction.replace(InviteUI.ACTION_BAR_FRAGMENT_ID, actionBarFragment);
		
		ProgressFragment fragment = new ProgressFragment();
		transaction.replace(InviteUI.MAIN_FRAGMENT_ID, fragment);
		
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case ACTIVITY_CODE:
				// m_inviteId survives reattachment (see onAttach), so confirmation still works
				// after a configuration change. resultCode is not read, so any return with
				// ACTIVITY_CODE counts as sent.
				new ConfirmInviteAsyncTask(m_inviteId).execute();
				
				Toast.makeText(m_applicationContext, Resources.INVITE_SENT, Toast.LENGTH_SHORT).show();
				
				HashMap<String, String> keyValuePairs = new HashMap<String, String>();
				keyValuePairs.put("invite_id", m_currentInvite.getInviteId());
				keyValuePairs.put("invite_name", m_currentInvite.getInviteeName());
				keyValuePairs.put("delivery_channel", CHANNEL);
				keyValuePairs.put("campaign_id", m_campaign.getCampaignId());
				keyValuePairs.put("device_id", EventAPI.getDeviceId());
				
				SpitfireLog.logWithKeyValuePair(SpitfireLog.Event.sendInvite, keyValuePairs);

				Runnable sendRunnable = new Runnable() {
					@Override
					public void run() {
						sendNextInvite();
					}
				};
				
				// Posts to the current thread's queue, so sendNextInvite runs after this callback
				// returns rather than inside it.
				Handler handler = new Handler();
				handler.post(sendRunnable);
				
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
