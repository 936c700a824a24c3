/*
 * Runs a Twitter invite flow as a retained fragment that swaps screens into the host's action-bar
 * and main containers. selectContacts starts it, directly or from onCreate if this fragment is not
 * attached yet. It uses an access token stored in preferences, or shows a login screen first, then
 * shows the contacts screen. The picked friendships go through checkForResend and
 * registerInviteAsync to the service, and the registered invites feed the direct-message screen.
 * m_friendships, m_invites and m_topLevelTransactionId carry state between these steps, which
 * always run in this order.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.Campaign;
import com.soldanor.client.android.eventsdk.invite.model.Invite;
import com.soldanor.client.android.eventsdk.invite.model.RegInviteResponseWrapper;
import com.soldanor.client.android.eventsdk.ContentUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.Friendship;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.Authorization;
import twitter4j.auth.OAuthAuthorization;

public class TwitterInviteController extends Fragment
{
	private static final String CLASS_TAG = "TwitterInvController";
	static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    static final String PREF_ACCESS_TOKEN = "accessToken";
	static final String PREF_ACCESS_TOKEN_SECRET = "accessTokenSecret";
	private static final String CHANNEL = "TWITTER";

	
	
	/**
	 * The application context serves preferences and toasts, so the retained instance holds no
	 * reference to an activity that has been destroyed.
	 */
	private Context m_applicationContext;	
	/**
	 * Set by selectContacts while no activity is attached, and consumed once in onCreate.
	 */
	private boolean m_loginOnCreate = false;
	/**
	 * Friendships picked on the contacts screen, read by checkForResend and registerInviteAsync
	 * and handed to the message screen.
	 */
	private FriendshipList m_friendships;
	private Campaign m_campaign;
	protected InviteList m_invites = new InviteList();
	/**
	 * Back-stack id of the commit that opened the contacts screen; onSend pops inclusively to it
	 * to leave the whole invite flow.
	 */
	protected int m_topLevelTransactionId;
	/**
	 * Kept so onDetach can cancel a registration still in flight.
	 */
	private RegInviteAsyncTask m_regInviteAsyncTask;

	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Requires arguments holding the campaign under Inviter.EXTRA_CAMPAIGN; without them
		// getArguments returns null and this line throws.
		Bundle args = getArguments();
		m_campaign = (Campaign) args.getSerializable(Inviter.EXTRA_CAMPAIGN);
		m_applicationContext = activity.getApplicationContext();	
		// Retaining keeps the fields and the running registration across configuration changes.
		this.setRetainInstance(true);
	}
	
	
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		if (m_loginOnCreate)
		{
			// Cleared before the call so a deferred request runs once.
			m_loginOnCreate = false;
			loginAndSelectContacts();
		}
	}
	
	
	public void selectContacts()
	{
		// onCreate comes after onAttach, so a deferred call finds the context and campaign already
		// set.
		if (this.getActivity() != null)
		{
			loginAndSelectContacts();					
		}
		else
		{
			m_loginOnCreate = true;
		}
	}
	
	
	private void loginAndSelectContacts() {
        SharedPreferences prefs = m_applicationContext.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE);
        // Only the token key is tested; a stored token means login is skipped and the contacts
        // screen opens at once.
        if (prefs.contains(PREF_ACCESS_TOKEN))
        {
        	authWithExistingToken(prefs);
        	internalSelectContacts();								
        }
        else
        {
        	// The login screens go on the back stack so each listener's popBackStack removes them
        	// again.
        	FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            TwitterLoginActionBarFragment actionBar = new TwitterLoginActionBarFragment();
            transaction.replace(InviteUI.ACTION_BAR_FRAGMENT_ID, actionBar);
            final TwitterLoginFragment fragment = new TwitterLoginFragment();
            fragment.setListener(new TwitterLoginFragment.TwitterLoginListener() {
				
				@Override
				public void onAuthenticate() {
					// After we have authenticated, prompt user to select friends.
					fragment.getFragmentManager().popBackStack();
					Toast.makeText(m_applicationContext, Resources.AUTHENTICATED, Toast.LENGTH_SHORT).show();
					internalSelectContacts();					
				}
				
				@Override
				public void onDenied() {
					// Remove twitter login fragment on denied/canceled
					fragment.getFragmentManager().popBackStack();
					Toast.makeText(m_applicationContext, Resources.DENIED, Toast.LENGTH_SHORT).show();									
				}
			});
            transaction.replace(InviteUI.MAIN_FRAGMENT_ID, fragment);
            transaction.addToBackStack(null);
            // Commits even after the activity saved its state; such a change is then not part of
            // the saved state.
            transaction.commitAllowingStateLoss();            
        }
	}
	
    
	private void authWithExistingToken(SharedPreferences prefs)
	{
    	// The Twitter singleton is shared. The consumer pair is set only when it has no OAuth
    	// authorization yet, and later calls only replace the access token.
    	Twitter twitter = TwitterFactory.getSingleton();
        Authorization authorization = twitter.getAuthorization();
        if (authorization == null || !(authorization instanceof OAuthAuthorization))
        {
        	twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
        }
        String token = prefs.getString(PREF_ACCESS_TOKEN, null);
        String tokenSecret = prefs.getString(PREF_ACCESS_TOKEN_SECRET, null);
        twitter.setOAuthAccessToken(new AccessToken(token, tokenSecret));

	}


	private void internalSelectContacts()
	{
		FragmentManager fm = getFragmentManager();
	    FragmentTransaction transaction = fm.beginTransaction();
	    ContactsActionBarFragment actionBarFragment = new ContactsActionBarFragment();
	    transaction.replace(InviteUI.ACTION_BAR_FRAGMENT_ID, actionBarFragment);
	    TwitterContactsFragment fragment = new TwitterContactsFragment();
	    // A selection replaces m_friendships and moves on to the resend check.
	    fragment.setFriendshipSelectListener(new TwitterContactsFragment.TwitterFriendshipSelectListener() {
			@Override
			public void onFriendshipsSelect(List<Friendship> friendships) {
				Log.d(CLASS_TAG, "Select");
				m_friendships = new FriendshipList(friendships);
				SpitfireLog.log(SpitfireLog.Event.selectContact, CHANNEL);
				checkForResend();
			}									
		});
	    transaction.replace(InviteUI.MAIN_FRAGMENT_ID, fragment);
	    transaction.addToBackStack(null);
	    // addToBackStack was called, so commit returns a back-stack id and not a negative value;
	    // onSend depends on that id.
	    m_topLevelTransactionId = transaction.commitAllowingStateLoss();		
	}
	
	
	/**
	 * Runs only after a registration returned at least one invite. The message screen gets the
	 * friendships and invites as arguments.
	 */
	private void onInviteRegistered()
	{
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        TwitterActionBarFragment actionBarFragment = new TwitterActionBarFragment();
        transaction.replace(InviteUI.ACTION_BAR_FRAGMENT_ID, actionBarFragment);
        final TwitterDMFragment dmFragment = new TwitterDMFragment();
        dmFragment.setListener(new TwitterDMFragment.TwitterDMListener() {
			@Override
			public void onSend() {
				for (Invite invite : m_invites)
				{
					Map<String, String> keyValuePairs = new HashMap<String, String>();
					keyValuePairs.put("invite_id", invite.getInviteId());
					keyValuePairs.put("invite_name", invite.getInviteeName());
					keyValuePairs.put("delivery_channel", CHANNEL);
					keyValuePairs.put("campaign_id", m_campaign.getCampaignId());
					keyValuePairs.put("device_id", EventAPI.getDeviceId());
					SpitfireLog.logWithKeyValuePair(SpitfireLog.Event.sendInvite, keyValuePairs);
					// A confirm task is started for each invite inside this loop, after its send
					// event is logged.
					new ConfirmInviteAsyncTask(invite.getInviteId()).execute();
				}
				
				// Clear entire invite stack
				dmFragment.getFragmentManager().popBackStack(m_topLevelTransactionId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
        Bundle args = new Bundle();
        args.putSerializable(Inviter.EXTRA_FRIENDSHIP, m_friendships);
        args.putSerializable(TwitterDMFragment.ARG_INVITES, m_invites);
        dmFragment.setArguments(args);
        transaction.replace(InviteUI.MAIN_FRAGMENT_ID, dmFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
	}
	
	
	/**
	 * Asks for confirmation when any picked friend already has an invite. Example: with friends A
	 * and B, where only B has one, exists becomes true and the dialog opens. OK then registers
	 * both friends again, and Cancel pops the topmost back-stack entry.
	 */
	protected void checkForResend()
	{
		boolean exists = false;
		for (Friendship friendship : m_friendships)
		{
			// Once exists is true, the short-circuit skips the remaining lookups, but the loop
			// still runs to the end.
			if (exists || EventAPI.invite().hasExistingInvite(friendship.getScreenName()))
			{
				exists = true;
			}
		}
		
		if (exists)
		{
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
		}
		else
		{
			registerInviteAsync();
		}
	
	}
	
	private void registerInviteAsync() {
		
		// The array has one slot per picked friendship, filled in iteration order.
		final Invitee[] invitees = new Invitee[m_friendships.size()];
		int i = 0;
		for (Friendship friendship : m_friendships)
		{
			Invitee invitee = new Invitee();
			invitee.setInviteeName(friendship.getName());
			// The id is the encoded screen name, while the shown name is the profile name.
			invitee.setInviteeId(ContentUtils.encode(friendship.getScreenName()));
			invitees[i++] = invitee;
		}
		
		m_regInviteAsyncTask = new RegInviteAsyncTask(m_campaign.getCampaignId(), CHANNEL) {

			@Override
			protected void onPostExecute(List<RegInviteResponseWrapper> result) {					
				// A null or empty result counts as failure and only shows a toast. Otherwise the
				// invites replace those of an earlier run in m_invites, which the DM screen
				// receives. A registration the service refused is a null entry: it is dropped, that
				// friend gets no invite.
				if (result != null) result.removeAll(Collections.singleton(null));
				if (result != null && result.size() > 0) {
					m_invites.clear();
					for (RegInviteResponseWrapper response : result)
					{	
						final Invite invite = response.getInvite();
						m_invites.add(invite);
					}
					onInviteRegistered();
				}
				else
				{
					Toast.makeText(m_applicationContext, Resources.OFFER_GET_ERROR,Toast.LENGTH_SHORT).show();
				}
			}
		};
		// The invitees go in as the task's arguments; the campaign and channel were given to its
		// constructor.
		m_regInviteAsyncTask.execute(invitees);
	}
	
	
	@Override
    public void onDetach() {
        // A retained instance is detached on a rotation too: its registration goes on then.
        if (m_regInviteAsyncTask != null && !m_regInviteAsyncTask.isCancelled()
                && !getActivity().isChangingConfigurations()) {
            m_regInviteAsyncTask.cancel(true);
        }
        super.onDetach();
    }


}
