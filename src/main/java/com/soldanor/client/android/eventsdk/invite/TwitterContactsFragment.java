/*
 * Fetches the signed-in user's Twitter friends on a background task and shows them as a check-box
 * list with a Continue button that hands the checked friends to the listener. The fetch fills
 * m_friendships and onCreateView fills m_listView, in either order; showFriendships runs from both
 * and fills the list only once both exist. A failed fetch shows a toast and an empty list. The
 * fragment is retained, so a rotation rebuilds only the view.
 */
package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import twitter4j.CursorSupport;
import twitter4j.Friendship;
import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;

/**
 * The signed-in user's Twitter friends, each with a check box, and Continue. The friends are
 * fetched with twitter4j's shared instance, which the controller has given its token.
 */
public class TwitterContactsFragment extends Fragment {

	/**
	 * Called only with a non-empty list, in list order, since the checked positions come back in
	 * ascending order.
	 */
	public interface TwitterFriendshipSelectListener {
		void onFriendshipsSelect(List<Friendship> friendships);
	}

	private static final String CLASS_TAG = TwitterContactsFragment.class.getSimpleName();
	/** The most ids twitter4j's lookupFriendships takes in one call. */
	private static final int LOOKUP_SIZE = 100;

	/**
	 * May stay null; then Continue does nothing.
	 */
	private TwitterFriendshipSelectListener m_listener;
	/**
	 * Null until the fetch ends; its indices are the list's row positions.
	 */
	private List<Friendship> m_friendships;
	/**
	 * Null while there is no view, which makes showFriendships and select return early.
	 */
	private ListView m_listView;
	private TextView m_emptyView;

	{
		// Retained so that the fetched friends are not fetched again after a rotation.
		setRetainInstance(true);
	}

	public void setFriendshipSelectListener(TwitterFriendshipSelectListener listener) {
		m_listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken now so the toast in onPostExecute needs no activity, which may have been replaced
		// by then.
		final Context context = getActivity().getApplicationContext();
		new AsyncTask<Void, Void, List<Friendship>>() {
			@Override
			protected List<Friendship> doInBackground(Void... params) {
				Twitter twitter = TwitterFactory.getSingleton();
				try {
					List<Long> ids = new ArrayList<Long>();
					// Starts at twitter4j's first-page cursor and follows each page's next cursor
					// until 0, which marks the last page.
					long cursor = CursorSupport.START;
					do {
						IDs page = twitter.getFriendsIDs(cursor);
						for (long id : page.getIDs()) {
							ids.add(id);
						}
						cursor = page.getNextCursor();
					} while (cursor != 0);

					List<Friendship> friendships = new ArrayList<Friendship>();
					// Ids go to lookupFriendships in chunks of at most LOOKUP_SIZE: 250 ids give
					// chunks 0–99, 100–199 and 200–249, so three calls, the last with 50. No ids
					// means no calls and an empty list.
					for (int start = 0; start < ids.size(); start += LOOKUP_SIZE) {
						List<Long> chunk = ids.subList(start, Math.min(ids.size(), start + LOOKUP_SIZE));
						long[] chunkIds = new long[chunk.size()];
						for (int i = 0; i < chunkIds.length; i++) {
							chunkIds[i] = chunk.get(i);
						}
						friendships.addAll(twitter.lookupFriendships(chunkIds));
					}
					return friendships;
				} catch (TwitterException e) {
					// An error in either phase drops everything fetched so far.
					Log.e(CLASS_TAG, "Friends", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Friendship> friendships) {
				// An empty list replaces null so the empty view says there are no contacts instead
				// of staying on loading.
				if (friendships == null) {
					Toast.makeText(context, Resources.OTHER_ERROR, Toast.LENGTH_SHORT).show();
					friendships = new ArrayList<Friendship>();
				}
				m_friendships = friendships;
				showFriendships();
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		// 16 dp in pixels, used for the side padding.
		int padding = new Resources(context).dpToPx(16);

		m_listView = new ListView(context);
		m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		m_listView.setPadding(padding, 0, padding, 0);
		LinearLayout root = ContactsFragment.createLayout(context, m_listView, Resources.CONTINUE, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				select();
			}
		});

		// Shown in the list's place while the friends load, or when there are none.
		m_emptyView = new TextView(context);
		// A height of 0 with weight 1 lets it take the space the list would take.
		m_emptyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		m_emptyView.setGravity(Gravity.CENTER);
		m_emptyView.setText(Resources.LOADING);
		// Index 0 puts it at the top of the layout.
		root.addView(m_emptyView, 0);
		// The list hides itself and shows this view while it has no adapter or no rows.
		m_listView.setEmptyView(m_emptyView);

		// Covers friends that arrived before this view, as after a rotation.
		showFriendships();
		return root;
	}

	@Override
	public void onDestroyView() {
		// A fetch ending after this only stores the friends, and they are shown when a new view is
		// made.
		m_listView = null;
		super.onDestroyView();
	}

	/** Fills the list once both the view and the friends are there. */
	private void showFriendships() {
		if (m_listView == null || m_friendships == null) {
			return;
		}
		List<String> rows = new ArrayList<String>();
		for (Friendship friendship : m_friendships) {
			// Each row reads "Name (@screenname)".
			rows.add(friendship.getName() + " (@" + friendship.getScreenName() + ")");
		}
		// Switched from the loading text now that the friends are known, so an empty result reads
		// as no contacts.
		m_emptyView.setText(Resources.NO_CONTACTS);
		m_listView.setAdapter(new ArrayAdapter<String>(m_listView.getContext(),
				android.R.layout.simple_list_item_multiple_choice, rows));
	}

	/** Hands the checked friends to the listener; nothing happens while none is checked. */
	private void select() {
		if (m_listView == null || m_friendships == null) {
			return;
		}
		// Keys are row positions, equal to indices in m_friendships because the rows were built in
		// that order; a row once checked and then unchecked stays in the array with false, hence
		// valueAt.
		SparseBooleanArray checked = m_listView.getCheckedItemPositions();
		List<Friendship> friendships = new ArrayList<Friendship>();
		for (int i = 0; i < checked.size(); ++i) {
			if (checked.valueAt(i)) {
				friendships.add(m_friendships.get(checked.keyAt(i)));
			}
		}
		if (friendships.size() > 0 && m_listener != null) {
			m_listener.onFriendshipsSelect(friendships);
		}
	}
}
