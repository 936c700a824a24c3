/*
 * Builds a full-screen invite screen in code: a vertical layout holds an action-bar container on
 * top and a main container that fills the rest. showCampaign places a CampaignActionBarFragment
 * and a CampaignFragment in those containers, for the campaign passed in the launch intent.
 * CampaignFragment callbacks send a chosen channel to the matching invite controller, which is
 * added as a view-less fragment under one tag, and send a tapped invite to an
 * InviteActionDialogFragment. The activity also logs open and close events in onStart and onStop,
 * and forwards activity results to the Facebook session when that SDK is present.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.facebook.Session;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.Campaign;
import com.soldanor.client.android.eventsdk.invite.model.Invite;
import com.soldanor.client.android.eventsdk.invite.model.InviteStatus;

import java.util.HashMap;
import java.util.Map;

public class InviteUI extends FragmentActivity {

	private static final String CLASS_TAG		= InviteUI.class.getSimpleName();
	static final String SDK_KINVITE_LOGGING_BASENAME = "com.soldanor.client.kInvite.";

	private static final String INVITE_CONTROLLER_TAG = "InviteController";

	private static final boolean DEBUG = true;

	/**
	 * Fixed view ids for the two containers. Fragments restored after recreation find their
	 * containers again by these ids, so the ids must stay stable and distinct.
	 */
	static final int MAIN_FRAGMENT_ID = 101;
	static final int ACTION_BAR_FRAGMENT_ID = 102;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView. The theme is set before
		// super.onCreate so that it applies to the views created below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		EventAPI.configure(this);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		LinearLayout layout = new LinearLayout(this);
		// A configured background image wins over a background colour; with neither set, the
		// layout gets no background.
		if (InviteUIConfig.dashboardBackgroundImage != null)
			layout.setBackgroundDrawable(InviteUIConfig.dashboardBackgroundImage);
		else if (InviteUIConfig.dashboardBackgroundColor != null)
			layout.setBackgroundColor(InviteUIConfig.dashboardBackgroundColor);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// It is added without layout params, so in this vertical layout it takes the full width
		// and the height of its content.
		LinearLayout actionbarLayout = new LinearLayout(this);
		actionbarLayout.setId(ACTION_BAR_FRAGMENT_ID);
		layout.addView(actionbarLayout);

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setId(MAIN_FRAGMENT_ID);

        // Zero height with weight 1 makes the main container take all the height the action bar
        // leaves.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        layoutParams.weight = 1;
        mainLayout.setLayoutParams(layoutParams);

		layout.addView(mainLayout);

		setContentView(layout);

		// After recreation, such as a rotation, the fragment manager has already restored the
		// fragments, so adding them again would stack duplicates; only a first start builds them.
		Fragment existingFragment = getSupportFragmentManager().findFragmentById(MAIN_FRAGMENT_ID);
		if (existingFragment == null) {
			// This can be null, since Inviter.invite(Activity, int) and invite(Context) launch the
			// screen without a campaign.
			final Campaign selectedCampaign = (Campaign) intent.getSerializableExtra(Inviter.EXTRA_CAMPAIGN);
			showCampaign(selectedCampaign);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The EventAPI session is opened and closed with the screen only when a session id already
		// exists.
		if(EventAPI.getSessionId() != null) {
			EventAPI.openSession(this);
		}
		EventAPITeleporter.getInstance().logEvent(SDK_KINVITE_LOGGING_BASENAME+"showInviteDialog", null, null);
	}

	@Override
	protected void onStop() {
		EventAPITeleporter.getInstance().logEvent(SDK_KINVITE_LOGGING_BASENAME+"closeInviteDialog", null, null);
		if(EventAPI.getSessionId() != null) {
			EventAPI.closeSession(this);
		}		
		super.onStop();
	}

	/**
	 * Swaps in a channel controller. The arguments are set before the add, any fragment already
	 * under INVITE_CONTROLLER_TAG is removed in the same transaction, and the new one is added
	 * without a container under the given name. Every caller passes INVITE_CONTROLLER_TAG, so the
	 * next call finds the controller and replaces it. commitAllowingStateLoss lets this run even
	 * after the activity has saved its state, at the cost that the change may be missing after a
	 * restore.
	 */
	private void invite(FragmentManager fragmentManager, Fragment controller, Campaign selectedCampaign, String name) {
		Bundle args = new Bundle();
		args.putSerializable(Inviter.EXTRA_CAMPAIGN, selectedCampaign);
		controller.setArguments(args);

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		Fragment oldController = fragmentManager.findFragmentByTag(INVITE_CONTROLLER_TAG);
		if (oldController != null) {
			fragmentTransaction.remove(oldController);
		}

		fragmentTransaction.add(controller, name);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Brings up the inviting UI
	 * @param selectedCampaign campaign to be shown
	 */
	private void showCampaign(final Campaign selectedCampaign) {
		final CampaignActionBarFragment actionbarFragment = new CampaignActionBarFragment();

		final CampaignFragment fragment = new CampaignFragment();
		fragment.setCampaignListener(new CampaignFragment.CampaignListener() {
			@Override
			public void inviteMethodSelect(Campaign campaign, String channel) {
				FragmentManager fm = fragment.getFragmentManager();
				if(DEBUG) SpitfireLog.log(SpitfireLog.Event.selectChannel, channel);
				// Channels are matched case-sensitively against Inviter's constants; any other
				// value selects no controller.
				if (channel.equals(Inviter.CHANNEL_FACEBOOK)) {
					FacebookInviteController controller = new FacebookInviteController();
					invite(fm, controller, campaign, INVITE_CONTROLLER_TAG);
					controller.selectContacts();
				} else if (channel.equals(Inviter.CHANNEL_SMS)) {
					SMSInviteController controller = new SMSInviteController();
					invite(fm, controller, campaign, INVITE_CONTROLLER_TAG);
					controller.selectContacts();
				} else if (channel.equals(Inviter.CHANNEL_EMAIL)) {
					EmailInviteController controller = new EmailInviteController();
					invite(fm, controller, campaign, INVITE_CONTROLLER_TAG);
					controller.selectContacts();
				} else if (channel.equals(Inviter.CHANNEL_TWITTER)) {
					TwitterInviteController controller = new TwitterInviteController();
					invite(fm, controller, campaign, INVITE_CONTROLLER_TAG);
					controller.selectContacts();
				}
			}
			
			@Override
			public void inviteSelect(final Invite invite) {
				Log.d(CLASS_TAG, "Clicked on item: " + invite.getInviteeName());
				Map<String, String> params = new HashMap<String, String>();
				params.put("inviteId", invite.getInviteId());
				InviteStatus status = invite.getInviteStatus();
				
				// Pending, generated and clicked invites log one event, and claimed and installed
				// invites log another. Any other status logs nothing before the dialog opens.
				if (status == InviteStatus.PENDING || status == InviteStatus.GENERATED || status == InviteStatus.CLICKED) {
					SpitfireLog.logWithKeyValuePair(SpitfireLog.Event.clickPendingInvite, params);
				} else if (status == InviteStatus.CLAIMED || status == InviteStatus.INSTALLED) {
					SpitfireLog.logWithKeyValuePair(SpitfireLog.Event.clickAcceptedInvite, params);
				}
				
				FragmentManager fm = fragment.getFragmentManager();
				InviteActionDialogFragment popup = new InviteActionDialogFragment();
				popup.setInvite(invite);
				Bundle args = new Bundle();
				args.putSerializable(Inviter.EXTRA_INVITE, invite);
				popup.setArguments(args);
				popup.show(fm, "");
			}
		});

		Bundle args = new Bundle();
		args.putSerializable(Inviter.EXTRA_CAMPAIGN, selectedCampaign);
		fragment.setArguments(args);

		// The refresh button reaches the campaign fragment through this closure. Both fragments
		// are then added in one transaction, so they appear together.
		actionbarFragment.setOnRefreshClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.refresh();
				SpitfireLog.log(SpitfireLog.Event.Refresh);
			}
		});

		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(ACTION_BAR_FRAGMENT_ID, actionbarFragment);
		fragmentTransaction.add(MAIN_FRAGMENT_ID, fragment);
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Session is touched only after the reflective check finds the class, and only if
		// FacebookInviteController holds a session; the Facebook login result then reaches that
		// session.
		if (facebookSdkAvailable()) {
			Log.d(CLASS_TAG,"Activity.onActivityResult");
			Session s = FacebookInviteController.getSession();
			if (s != null) {
				Log.d(CLASS_TAG,"calling session.onActivityResult");
				s.onActivityResult(this, requestCode, resultCode, data);				
			}
		}
	}

	protected boolean facebookSdkAvailable() {
		// Class.forName either returns the class or throws, so a loaded class gives true and each
		// caught failure gives false.
		try {
			Class<?> fbsdk = Class.forName("com.facebook.Session");
			return fbsdk != null;
		} catch (IllegalArgumentException e) {
			return false;
		} catch (SecurityException e) {
			return false;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
