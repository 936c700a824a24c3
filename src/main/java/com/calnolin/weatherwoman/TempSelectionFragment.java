/*
 * Hosts a banner ad and a WebView showing the web app's temperature-selection page, and reports
 * screen views and button events to Google Analytics. onCreateView sets up the WebView with
 * JavaScript, DOM storage and geolocation. GeoWebViewClient sends tel: and mailto: links to
 * Android intents, and an inline chrome client answers location prompts with a dialog. The back
 * key walks the WebView history, and once that history is used up a dialog offers to close the
 * activity or to send an EventAPI invite. onStart/onStop open and close the EventAPI session and
 * analytics activity reporting, while pause, resume and destroy are passed on to the AdView.
 */
package com.calnolin.weatherwoman;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soldanor.client.android.eventsdk.EventAPI;

/**
 * Two listeners share the fields: the key listener and onBackPressed use mWebView, and the
 * lifecycle callbacks use mAdView.
 */
public class TempSelectionFragment extends Fragment {

    /**
     * Only assigned in onActivityCreated, so pause, resume and destroy check it for null before
     * using it.
     */
    private AdView mAdView;
    /**
     * Assigned in onCreateView; onBackPressed checks for null because it can be called before the
     * view exists.
     */
    private WebView mWebView;
    /**
     * Handed to EventAPI.configure at the start of every onStart, before the EventAPI session is
     * opened.
     */
    private String apiKeyInvite = "02637a8e8cb426fd95d4ed030d5689ccc07ec8f961c2b1e0c548a4f8965645c2a1839229e141f55d30b760120c3d4fffa7cadc56";

    /**
     * onActivityCreated runs after onCreateView, so getView() returns the inflated layout here and
     * the ad view can be looked up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdView = (AdView) getView().findViewById(R.id.adViewTS);
        // Requests from the emulator are marked as coming from a test device, so they receive test
        // ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        mAdView.loadAd(adRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_temp_selection, container, false);

        ((WeatherApplication) getActivity().getApplication()).getTracker(
                WeatherApplication.TrackerName.APP_TRACKER);

        // Get tracker.
        Tracker mTracker = ((WeatherApplication) getActivity().getApplication()).getTracker(
                WeatherApplication.TrackerName.APP_TRACKER);

        // Send screen name.
        mTracker.setScreenName("Weather Woman Temp Selections Screen");
        // Send a screen view.
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        // Every setting below is applied before the first loadUrl, so the page loads with this
        // setup from the start.
        mWebView = (WebView) rootView.findViewById(R.id.webViewTS);

        WebSettings webSettings = mWebView.getSettings();
        // The page's scripts need JavaScript, and DOM storage lets them keep local state inside
        // the WebView.
        webSettings.setJavaScriptEnabled(true);

        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().getJavaScriptCanOpenWindowsAutomatically();
        mWebView.getSettings().getLoadsImagesAutomatically();
        // With geolocation on, location requests from the page reach
        // onGeolocationPermissionsShowPrompt in the chrome client below.
        mWebView.getSettings().setGeolocationEnabled(true);
        // Together with overview mode, the page is laid out at its viewport width and shown zoomed
        // out to fit the screen.
        mWebView.getSettings().setUseWideViewPort(true);
        // File access is off, so pages cannot load file: URLs from the device.
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSupportMultipleWindows(true);

        // The client is set before loadUrl so that navigations from the first page already go
        // through shouldOverrideUrlLoading.
        mWebView.setWebViewClient(new GeoWebViewClient());
        mWebView.loadUrl("https://weather-site.example/app/weatherapp/#TempSelection");
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                Log.d("geolocation permission", "permission >>>" + origin);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(origin + " would like to use your current location in Weather woman");
                builder.setCancelable(false);
                builder.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.invoke(origin, false, false);
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.invoke(origin, true, false);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        mWebView.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Stays false for keys other than back and for key-up events, so those go on to
                // normal handling.
                boolean result = false;

                // Only ACTION_DOWN is handled, so one back press causes one step rather than one
                // step on press and another on release.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView web = (WebView) v;

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            // History comes first: each back press steps one page back, and
                            // returning true marks the key as handled.
                            if (web.canGoBack()) {
                                web.goBack();
                                result = true;
                            } else {

                                // With no history left, the exit dialog is shown but result stays
                                // false, so the key event is still reported as unhandled.
                                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                alertDialog.setTitle("Exit Weather Woman");
                                alertDialog.setMessage("Are you sure you want to close the app Weather woman!")
                                        .setIcon(R.drawable.ic_launcher)
                                        .setCancelable(false)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {

                                                // finish() only asks for the activity to close, so
                                                // getActivity() still returns it for the tracker
                                                // call that follows.
                                                getActivity().finish();
                                                // Get tracker.
                                                Tracker mTracker = ((WeatherApplication) getActivity().getApplication()).getTracker(
                                                        WeatherApplication.TrackerName.APP_TRACKER);
                                                // An exit is logged with value 2, while the refer
                                                // button below logs value 1.
                                                mTracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("exit")
                                                        .setAction("click")
                                                        .setLabel("Exit Button")
                                                        .setValue(2)
                                                        .build());
                                                dialog.dismiss();

                                            }
                                        })
                                        .setNegativeButton("No! Refer Friends", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Starts the EventAPI invite flow from the current
                                                // activity and leaves the app open.
                                                EventAPI.invite().invite(getActivity());

                                                // Get tracker.
                                                Tracker mTracker = ((WeatherApplication) getActivity().getApplication()).getTracker(
                                                        WeatherApplication.TrackerName.APP_TRACKER);
                                                mTracker.send(new HitBuilders.EventBuilder()
                                                        .setCategory("refer")
                                                        .setAction("invite")
                                                        .setLabel("Refer Button")
                                                        .setValue(1)
                                                        .build());
                                                dialog.cancel();
                                            }
                                        });

                                AlertDialog exitDialog = alertDialog.create();
                                exitDialog.show();
                            }
                            break;
                        default:
                            break;
                    }
                }
                return result;
            }
        });
        return rootView;
    }
    /**
     * Not a Fragment override. It returns true only when it moved one page back in the WebView. It
     * returns false when the view does not exist yet or has no history.
     */
    public boolean onBackPressed() {
        boolean result = false;
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            result = true;

        }
        return result;
    }
    /**
     * A screen view is sent on every start, so the first start sends one here as well as the one
     * sent in onCreateView.
     */
    @Override
    public void onStart() {
        // Configure the event API with the invite key.
        EventAPI.configure(getActivity(), apiKeyInvite);

        // Open the API session.
        super.onStart();
        // The session is opened only after configure has been given the invite key at the top of
        // this method.
        EventAPI.openSession(getActivity());
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());

        // Get tracker.
        Tracker mTracker = ((WeatherApplication) getActivity().getApplication()).getTracker(
                WeatherApplication.TrackerName.APP_TRACKER);

        // Send screen name.
        mTracker.setScreenName("Weather Woman Temp Selections Screen");
        // Send a screen view.
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Closes the EventAPI session and ends the analytics activity reporting that onStart began.
     */
    @Override
    public void onStop() {
        // Close the API session.
        EventAPI.closeSession(getActivity());
        super.onStop();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());

    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause(), and resumed below only after super.onResume().
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad before the fragment is torn down. Pause and resume have no effect after
        // this.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }
    /**
     * Logs each page load, sends an analytics screen view when a page finishes, and handles any
     * URL that is not http or https.
     */
    public class GeoWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            System.out.println("onPageStarted : " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            System.out.println("onPageFinished: " + url);
            // Runs at the end of every load, including navigation inside the page, so each
            // finished load sends a screen view under a name different from the one onStart uses.
            GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());

            // Get tracker.
            Tracker mTracker = ((WeatherApplication) getActivity().getApplication()).getTracker(
                    WeatherApplication.TrackerName.APP_TRACKER);

            // Send screen name.
            mTracker.setScreenName("Weather Woman Temperature Selection Screen");
            // Send a screen view.
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // http and https URLs return false and load in the WebView. "tel:12345" opens the
            // dialer with that number. "mailto:..." opens a send intent to the fixed support
            // address with a fixed subject and body, and the address in the URL itself is ignored.
            // Any other scheme returns false and is left to the WebView.
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("mailto:")) {
                    String message = "Enter your Question, Enquiry or Feedback below:\n\n";
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("application/octet-stream");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@weather-site.example"});
                    email.putExtra(Intent.EXTRA_SUBJECT, "Weather Woman App feedback");
                    email.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(email);
                } else {
                    return false;
                }
                // Returning true tells the WebView the URL was handled outside it and is not to be
                // loaded.
                return true;
            }
            return false;
        }

    }

    /**
     * Builds a location-permission dialog whose buttons grant or deny the origin through
     * callback.invoke, with the third argument false so the choice is not remembered.
     */
    public class GeoWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            Log.d("geolocation permission", "permission >>>" + origin);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(origin + "Weather woman would like to use your current location");
            builder.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    callback.invoke(origin, false, false);
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    callback.invoke(origin, true, false);
                    dialog.dismiss();
                }
            });
        }

    }

}
