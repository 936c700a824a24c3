package com.soldanor.client.android.eventsdk.invite;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in: asks twitter4j for a request token, shows Twitter's authorization page in a
 * WebView and catches the redirect to the callback. An approval is traded for the access token,
 * which is kept in the "twitterPrefs" preferences under the controller's keys.
 */
public class TwitterLoginFragment extends Fragment {

	public interface TwitterLoginListener {
		void onAuthenticate();
		void onDenied();
	}

	private static final String CLASS_TAG = TwitterLoginFragment.class.getSimpleName();
	/** Where Twitter sends the user back; never loaded, only caught in the WebView. */
	static final String CALLBACK_URL = "soldanor-twitter://callback";

	private TwitterLoginListener m_listener;
	private RequestToken m_requestToken;
	private WebView m_webView;
	private Context m_applicationContext;

	{
		// Retained so that the request token and the listener survive configuration changes.
		setRetainInstance(true);
	}

	public void setListener(TwitterLoginListener listener) {
		m_listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_applicationContext = getActivity().getApplicationContext();
		new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(Void... params) {
				Twitter twitter = TwitterFactory.getSingleton();
				if (!(twitter.getAuthorization() instanceof OAuthAuthorization)) {
					twitter.setOAuthConsumer(TwitterInviteController.CONSUMER_KEY, TwitterInviteController.CONSUMER_SECRET);
				}
				// A new sign-in replaces any token the shared instance still holds; twitter4j
				// refuses a request token while one is set.
				twitter.setOAuthAccessToken(null);
				try {
					return twitter.getOAuthRequestToken(CALLBACK_URL);
				} catch (TwitterException e) {
					Log.e(CLASS_TAG, "Request token", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(RequestToken requestToken) {
				m_requestToken = requestToken;
				if (requestToken == null) {
					denied();
				} else if (m_webView != null) {
					m_webView.loadUrl(requestToken.getAuthorizationURL());
				}
			}
		}.execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_webView = new WebView(inflater.getContext());
		m_webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		m_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(CALLBACK_URL)) {
					onCallback(Uri.parse(url));
					return true;
				}
				return false;
			}
		});
		// A view made again after a rotation shows the page of the token already asked for.
		if (m_requestToken != null) {
			m_webView.loadUrl(m_requestToken.getAuthorizationURL());
		}
		return m_webView;
	}

	@Override
	public void onDestroyView() {
		m_webView = null;
		super.onDestroyView();
	}

	/** Twitter adds oauth_verifier when the user approved, denied when not. */
	private void onCallback(Uri uri) {
		final String verifier = uri.getQueryParameter("oauth_verifier");
		if (verifier == null || m_requestToken == null) {
			denied();
			return;
		}
		new AsyncTask<Void, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(Void... params) {
				try {
					AccessToken token = TwitterFactory.getSingleton().getOAuthAccessToken(m_requestToken, verifier);
					m_applicationContext.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE).edit()
							.putString(TwitterInviteController.PREF_ACCESS_TOKEN, token.getToken())
							.putString(TwitterInviteController.PREF_ACCESS_TOKEN_SECRET, token.getTokenSecret())
							.commit();
					return token;
				} catch (TwitterException e) {
					Log.e(CLASS_TAG, "Access token", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(AccessToken token) {
				if (token == null) {
					denied();
				} else if (m_listener != null && isAdded()) {
					m_listener.onAuthenticate();
				}
			}
		}.execute();
	}

	/** Nothing is told once the page has been left. */
	private void denied() {
		if (m_listener != null && isAdded()) {
			m_listener.onDenied();
		}
	}
}
