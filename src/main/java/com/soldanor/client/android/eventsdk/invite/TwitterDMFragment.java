package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldanor.client.android.eventsdk.ContentUtils;
import com.soldanor.client.android.eventsdk.invite.model.Invite;

import java.util.HashSet;
import java.util.Set;

import twitter4j.Friendship;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

/**
 * The direct message to the picked Twitter friends: the invite's message and the recipients, and
 * Send, which sends each friend a direct message with that friend's invite. Its arguments hold the
 * {@link FriendshipList} and the {@link InviteList}.
 */
public class TwitterDMFragment extends Fragment {

	public interface TwitterDMListener {
		void onSend();
	}

	private static final String CLASS_TAG = TwitterDMFragment.class.getSimpleName();
	static final String ARG_INVITES = "com.soldanor.client.android.event.invite.Invites";

	private TwitterDMListener m_listener;
	private FriendshipList m_friendships;
	private InviteList m_invites;
	/** Screen names already sent to, so that sending again after a failure skips them. */
	private final Set<String> m_sent = new HashSet<String>();

	{
		// Retained so that the listener survives configuration changes.
		setRetainInstance(true);
	}

	public void setListener(TwitterDMListener listener) {
		m_listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_friendships = (FriendshipList) getArguments().getSerializable(Inviter.EXTRA_FRIENDSHIP);
		m_invites = (InviteList) getArguments().getSerializable(ARG_INVITES);
	}

	/** The invite registered for this friend: its contact id is the hash of the screen name. */
	private Invite findInvite(Friendship friendship) {
		String contactId = ContentUtils.hash(friendship.getScreenName());
		for (Invite invite : m_invites) {
			if (contactId.equals(invite.getContactId())) {
				return invite;
			}
		}
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		Resources res = new Resources(context);
		int padding = res.dpToPx(16);

		StringBuilder recipients = new StringBuilder();
		String message = null;
		for (Friendship friendship : m_friendships) {
			Invite invite = findInvite(friendship);
			if (invite != null) {
				recipients.append(recipients.length() == 0 ? "" : ", ").append(friendship.getName());
				if (message == null) {
					message = invite.getMessage();
				}
			}
		}

		TextView messageView = new TextView(context);
		messageView.setPadding(padding, padding, padding, padding);
		messageView.setText(message);
		LinearLayout root = ContactsFragment.createLayout(context, messageView, Resources.SEND, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				send(v);
			}
		});

		TextView recipientsView = new TextView(context);
		recipientsView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		recipientsView.setPadding(padding, padding, padding, 0);
		recipientsView.setText(recipients);
		root.addView(recipientsView, 0);
		return root;
	}

	/**
	 * Sends the direct messages off the main thread, then tells the listener. When one fails the
	 * user is told and may send again to those not reached.
	 */
	private void send(final View sendButton) {
		final Context context = getActivity().getApplicationContext();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					for (Friendship friendship : m_friendships) {
						Invite invite = findInvite(friendship);
						if (invite != null && !m_sent.contains(friendship.getScreenName())) {
							TwitterFactory.getSingleton().sendDirectMessage(friendship.getScreenName(), invite.getMessage());
							m_sent.add(friendship.getScreenName());
						}
					}
					return true;
				} catch (TwitterException e) {
					Log.e(CLASS_TAG, "Direct message", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean sent) {
				if (!sent) {
					Toast.makeText(context, Resources.OTHER_ERROR, Toast.LENGTH_SHORT).show();
					sendButton.setEnabled(true);
				} else if (m_listener != null && isAdded()) {
					m_listener.onSend();
				}
			}
		}.execute();
	}
}
