/*
 * Serves as the entry point of the invite feature. It starts InviteUI, fetches invites and
 * campaigns through SyncRestAsyncTask, works out which invites have rewards to claim, and sends
 * claims through AcceptRewardAsyncTask. sync keeps the last server snapshot in m_invites and
 * m_campaigns, with at most one sync task running per instance. It reports each finished sync to
 * persistent listeners, and once to next-sync listeners. checkForRewards also overwrites the
 * snapshot. The acceptRewards overloads that take a claim count or a list read campaign reward
 * names from that snapshot, so those names stay null until a sync has finished.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.soldanor.client.android.eventsdk.ContentUtils;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.AcceptedInvite;
import com.soldanor.client.android.eventsdk.invite.model.Campaign;
import com.soldanor.client.android.eventsdk.invite.model.Invite;
import com.soldanor.client.android.eventsdk.invite.model.InviteStatus;
import com.soldanor.client.android.eventsdk.invite.model.ReportingType;
import com.soldanor.client.android.eventsdk.invite.model.SyncResponse;
import com.soldanor.client.android.eventsdk.invite.model.SyncResponseWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Inviter {

	private static final String CLASS_TAG = Inviter.class.getName();

	public static final String ACTION_INVITE = "com.soldanor.client.android.event.invite.INVITE";
	static final String EXTRA_CAMPAIGN = "com.soldanor.client.android.event.invite.CAMPAIGN";
	static final String EXTRA_CONTACT = "com.soldanor.client.android.event.invite.CONTACT";
	static final String EXTRA_INVITE = "com.soldanor.client.android.event.invite.INVITE";
	static final String EXTRA_FRIENDSHIP = "com.soldanor.client.android.event.invite.FRIENDSHIP";

	// Valid channels
	static final String CHANNEL = "channel";
	static final String CHANNEL_FACEBOOK = "FACEBOOK";
	static final String CHANNEL_SMS = "SMS";
	static final String CHANNEL_EMAIL = "EMAIL";
	static final String CHANNEL_TWITTER = "TWITTER";

	/**
	 * Passes a null campaign, so InviteUI starts with no campaign in its intent.
	 */
	public void invite(Context context) {
		invite(context, null);
	}

	/**
	 * Starts the screen for a result, with no campaign extra.
	 */
	public void invite(Activity activity, int requestCode) {
		Intent intent = new Intent(ACTION_INVITE, null, activity, InviteUI.class);
		activity.startActivityForResult(intent, requestCode);
	}

	public void invite(Context context, Campaign selectedCampaign) {
		Intent intent = new Intent(ACTION_INVITE, null, context, InviteUI.class);
		intent.putExtra(EXTRA_CAMPAIGN, selectedCampaign);
		context.startActivity(intent);
	}

	public void checkForRewards(final RewardListener listener) {

		// On a null wrapper or response, nothing is stored and the listener is never called.
		// Unlike sync, a success here notifies no sync listeners.
		new SyncRestAsyncTask() {
			@Override
			protected void onPostExecute(SyncResponseWrapper syncResponseWrapper) {
				if (syncResponseWrapper != null && syncResponseWrapper.getSyncResponse() != null) {
					List<Invite> invites = syncResponseWrapper.getSyncResponse().getInvites();
					List<Campaign> campaigns = syncResponseWrapper.getSyncResponse().getCampaigns();
					// Kept as the last sync's lists: acceptRewards looks the campaigns up there.
					m_invites = invites;
					m_campaigns = campaigns;
					checkAcceptedInvites(listener, invites, campaigns);
				}
			}
		}.execute();
	}

	@Deprecated
	public void checkForRewards(Context context, RewardListener listener) {
		checkForRewards(listener);
	}

	public void acceptRewards(Invite invite) {
		acceptRewards(invite, null);
	}
	
	/**
	 * Runs the runnable on the calling thread, so the caller blocks until run returns. A true
	 * result means the runnable found at least one invite to reward.
	 */
	public boolean checkAndAcceptRewardSync() {
		CheckAndAcceptRewardRunnable checkAndAcceptRewardRunnable = new CheckAndAcceptRewardRunnable();
		checkAndAcceptRewardRunnable.run();
		List<Invite> invitesToReward = checkAndAcceptRewardRunnable.getInvitesToReward();
		return (invitesToReward != null && invitesToReward.size() > 0);
	}

	public void acceptRewards(final Invite invite, final AcceptedRewardListener listener) {
		// The claim count is everything the invite has available, set by inviteToAcceptedInvite.
		// Success means only that a non-null JsonSuccess came back, and no claimReward event is
		// logged here.
		AcceptedInvite acceptedInvite = inviteToAcceptedInvite(invite);

		AcceptRewardAsyncTask acceptTask = new AcceptRewardAsyncTask() {
			@Override
			protected void onPostExecute(JsonSuccess jsonSuccess) {
				boolean isSuccess = (jsonSuccess != null);
				if (listener != null) {
					listener.onAccept(invite, isSuccess);
				}
			}
		};
		acceptTask.execute(acceptedInvite);
	}

	public void acceptRewards(Invite invite, int claimCount) {
		acceptRewards(invite, claimCount, null);
	}
	
	private Campaign getCampaign(String campaignId) {
		// Searches the snapshot from the last sync; before any sync, or for an unknown id, it
		// returns null.
		for (Campaign campaign : m_campaigns == null ? Collections.<Campaign>emptyList() : m_campaigns) {
			if (campaign.getCampaignId().equals(campaignId)) {
				return campaign;
			}
		}
		return null;
	}

	public void acceptRewards(final Invite invite, int claimCount, final AcceptedRewardListener listener) {
		AcceptedInvite acceptedInvite = inviteToAcceptedInvite(invite);
		// Requests above the available count are capped. With 3 available, a claimCount of 5 sends
		// 3, while a claimCount of 2 sends 2.
		if (claimCount > invite.getClaimAvailableCount()) {
			Log.e(CLASS_TAG, "Tried to claim more rewards than available for an invite!");
			acceptedInvite.setClaimCount(invite.getClaimAvailableCount());
		} else {
			acceptedInvite.setClaimCount(claimCount);
		}

		AcceptRewardAsyncTask acceptTask = new AcceptRewardAsyncTask() {
			@Override
			protected void onPostExecute(JsonSuccess jsonSuccess) {
				boolean isSuccess = (jsonSuccess != null);
				if (listener != null) {
					// The claimReward event is logged only when a listener was given.
					Campaign campaign = getCampaign(invite.getCampaignId());
					Map<String, String> params = new HashMap<String, String>();
					params.put("invite_id", invite.getInviteId());
					params.put("reward_name", campaign == null ? null : campaign.getRewardName());
					params.put("campaign_id", invite.getCampaignId());
					params.put("device_id", EventAPI.getDeviceId());
					SpitfireLog.logWithKeyValuePair(SpitfireLog.Event.claimReward, params);
					listener.onAccept(invite, isSuccess);
				}
			}
		};
		acceptTask.execute(acceptedInvite);
	}

	public void acceptRewards(List<Invite> invites) {
		acceptRewards(invites, null);
	}

	public void acceptRewards(final List<Invite> invites, final AcceptedRewardListener listener) {
		// Null or empty input returns at once, without calling the listener.
		if (invites == null || invites.size() == 0) {
			return;
		}

		AcceptedInvite[] acceptedInvites = new AcceptedInvite[invites.size()];
		for (int i = 0; i < invites.size(); i++) {
			acceptedInvites[i] = inviteToAcceptedInvite(invites.get(i));
		}

		// One task carries the whole batch, so the listener gets a single success flag for all
		// invites. Before that, one claimReward event is logged per invite.
		AcceptRewardAsyncTask acceptTask = new AcceptRewardAsyncTask() {
			@Override
			protected void onPostExecute(JsonSuccess jsonSuccess) {
				boolean isSuccess = (jsonSuccess != null);
				if (listener != null) {
					for (Invite invite : invites) {
						Campaign campaign = getCampaign(invite.getCampaignId());
						Map<String, String> params = new HashMap<String, String>();
						params.put("invite_id", invite.getInviteId());
						params.put("reward_name", campaign == null ? null : campaign.getRewardName());
						params.put("campaign_id", invite.getCampaignId());
						params.put("device_id", EventAPI.getDeviceId());
						SpitfireLog.logWithKeyValuePair(SpitfireLog.Event.claimReward, params);
					}
					listener.onAccept(invites, isSuccess);
				}
			}
		};
		acceptTask.execute(acceptedInvites);
	}

	/**
	 * Claims every reward the invite has available; the overloads that take a count overwrite this
	 * value.
	 */
	static AcceptedInvite inviteToAcceptedInvite(Invite invite) {
		AcceptedInvite acceptedInvite = new AcceptedInvite();
		acceptedInvite.setInviteId(invite.getInviteId());
		acceptedInvite.setClaimCount(invite.getClaimAvailableCount());
		return acceptedInvite;
	}

	/**
	 * The count reaches the listener only if the sync returns non-empty invite and campaign lists;
	 * otherwise the listener is never called.
	 */
	void checkAcceptedInviteCount(final CountListener listener) {

		new SyncRestAsyncTask() {
			@Override
			protected void onPostExecute(SyncResponseWrapper syncResponseWrapper) {
				if (syncResponseWrapper != null && syncResponseWrapper.getSyncResponse() != null) {
					List<Invite> invites = syncResponseWrapper.getSyncResponse().getInvites();
					List<Campaign> campaigns = syncResponseWrapper.getSyncResponse().getCampaigns();

					if (invites != null && campaigns != null && invites.size() > 0 && campaigns.size() > 0) {
						RewardListener rewardListener = new RewardListener() {
							@Override
							public void onRewards(List<Invite> changedInviteList, HashMap<String, Campaign> changedRewardMap, int totalClaimsAvailable) {
								listener.onCount(totalClaimsAvailable);
							}
						};
						checkAcceptedInvites(rewardListener, invites, campaigns);
					}
				}
			}
		}.execute();
	}

	/**
	 * Collects the invites with claimable rewards from client-reported campaigns and reports them,
	 * with their campaigns and the total claimable count, to the listener.
	 * 
	 * @return the invites with claimable rewards, or null if there are no invites or campaigns
	 */
	static List<Invite> checkAcceptedInvites(RewardListener listener, List<Invite> invites, List<Campaign> campaigns) {
		List<Invite> changedInviteList = null;
		HashMap<String, Campaign> changedRewardMap = null;

		if (invites == null || invites.size() == 0 || campaigns == null || campaigns.size() == 0) {
			return null;
		}

		changedInviteList = new ArrayList<Invite>();
		changedRewardMap = new HashMap<String, Campaign>();

		// Campaigns are indexed by id for the loop below; with duplicate ids, the later campaign
		// wins.
		HashMap<String, Campaign> campaignsById = new HashMap<String, Campaign>();
		for (Campaign c : campaigns) {
			campaignsById.put(c.getCampaignId(), c);
		}

		int totalClaims = 0;
		for (Invite invite : invites) {
			String campaignId = invite.getCampaignId();
			Campaign campaign = campaignsById.get(campaignId);

			// Only invites whose campaign exists and is client-reported, and which have claims
			// left, count. For example, invites with 2 and 0 available claims on one CLIENT
			// campaign, plus an invite with 4 on a campaign of another type, give a list of one
			// invite and a total of 2.
			boolean canClaim = (campaign != null) ? (campaign.getReportingType() == ReportingType.CLIENT) : false;
			if (canClaim && invite.getClaimAvailableCount() > 0) {
				changedInviteList.add(invite);
				// The map is keyed by campaign id, so several invites of one campaign leave one
				// entry.
				changedRewardMap.put(campaign.getCampaignId(), campaign);
				totalClaims += invite.getClaimAvailableCount();
				if (listener != null) {
					listener.onReward(invite, campaign);
				}
			}
		}

		// This is called even when nothing qualified, in which case it gets an empty list, an
		// empty map and a total of 0.
		if (listener != null) {
			listener.onRewards(changedInviteList, changedRewardMap, totalClaims);
		}

		return changedInviteList;
	}

	/**
	 * The last snapshot from the server. It is written by sync and checkForRewards, and stays null
	 * until one of them succeeds.
	 */
	private List<Invite> m_invites = null;
	private List<Campaign> m_campaigns = null;

	/**
	 * Persistent listeners are told after every sync; next-sync listeners are told once and then
	 * dropped.
	 */
	private List<SyncListener> m_syncListeners = new ArrayList<SyncListener>();
	private List<SyncListener> m_nextSyncListeners = new ArrayList<SyncListener>();

	/**
	 * Non-null while a sync is in flight; sync checks and clears it under the instance lock.
	 */
	private SyncRestAsyncTask m_syncTask;

	public List<Invite> getInvites() {
		syncIfNeeded();
		// Returns the current snapshot as a read-only view. This is not the result of the sync
		// just started, which finishes later.
		return m_invites == null ? null : Collections.unmodifiableList(m_invites);
	}

	/**
	 * Because lastSyncWasRecent returns false, this is always true. Every getInvites or
	 * getCampaigns call therefore starts a sync, unless one is already running.
	 */
	private boolean needsSync() {
		// Check if my sync was recent or not.
		return !lastSyncWasRecent() || m_invites == null || m_campaigns == null;
	}

	private boolean lastSyncWasRecent() {
		return false;
	}

	public List<Campaign> getCampaigns() {
		syncIfNeeded();
		return m_campaigns == null ? null : Collections.unmodifiableList(m_campaigns);
	}

	public void syncIfNeeded() {
		if (needsSync()) {
			sync();
		}
	}

	public void addNextSyncListener(SyncListener syncListener) {
		m_nextSyncListeners.add(syncListener);
	}

	public void removeNextSyncListener(SyncListener syncListener) {
		m_nextSyncListeners.remove(syncListener);
	}

	public void addSyncListener(SyncListener syncListener) {
		m_syncListeners.add(syncListener);
	}

	public void removeSyncListener(SyncListener syncListener) {
		m_syncListeners.remove(syncListener);
	}

	public void sync() {
		synchronized (this) {
			// A second call while a sync is running returns without starting another. Registered
			// listeners are still told when the running sync finishes.
			if (m_syncTask != null) {
				return;
			}

			m_syncTask = new SyncRestAsyncTask() {
				@Override
				protected void onPostExecute(SyncResponseWrapper syncResponseWrapper) {
					// A null wrapper or response keeps the old snapshot, yet all listeners are
					// still notified.
					if (syncResponseWrapper != null) {
						SyncResponse syncResponse = syncResponseWrapper.getSyncResponse();
						if (syncResponse != null) {
							m_campaigns = syncResponse.getCampaigns();
							m_invites = syncResponse.getInvites();
						}
					}

					notifyChanged();

					// A copy is walked, so a listener may add or remove listeners from onSync.
					for (SyncListener syncListener : new ArrayList<SyncListener>(m_nextSyncListeners)) {
						syncListener.onSync();
						m_nextSyncListeners.remove(syncListener);
					}

					// The task is cleared last, under the same lock. A sync requested by a
					// listener above is therefore skipped, and the next call after this can run.
					synchronized (Inviter.this) {
						m_syncTask = null;
					}
				}
			};
			m_syncTask.execute();
		}
	}

	private void notifyChanged() {
		// A copy is walked, so a listener may add or remove listeners from onSync.
		for (SyncListener syncListener : new ArrayList<SyncListener>(m_syncListeners)) {
			syncListener.onSync();
		}
	}

	public void deleteInvite(Invite invite) {
		// The delete request is sent without waiting for its result; the local copy is updated and
		// listeners are told at once.
		new DeleteInviteAsyncTask(invite.getInviteId()).execute();

		if (m_invites != null && m_invites.contains(invite)) {
			m_invites.remove(invite);
			notifyChanged();
		}
	}

	/**
	 * Checks whether a non-generated invite exists for the contact with the given address.
	 */
	boolean hasExistingInvite(String address) {
		// Collects the contact ids of invites that are not in the generated state, so generated
		// invites do not count as existing ones.
		Set<String> contactIds = new HashSet<String>();
		// getInvites also starts a sync, but this check uses the snapshot already held, which is
		// null before the first sync.
		List<Invite> currentInvites = getInvites();
		if (currentInvites != null) {
			for (Invite i : currentInvites) {
				if (!InviteStatus.GENERATED.equals(i.getInviteStatus())) {
					contactIds.add(i.getContactId());
				}
			}
		}

		// The address is hashed with ContentUtils.hash before the lookup, so a match needs a
		// stored contact id equal to the hash of the address.
		return contactIds.contains(ContentUtils.hash(address));
	}
}
