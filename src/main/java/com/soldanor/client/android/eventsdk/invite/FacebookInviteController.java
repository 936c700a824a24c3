package com.soldanor.client.android.eventsdk.invite;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.facebook.model.GraphObject;
import com.facebook.widget.WebDialog;
import com.soldanor.client.android.eventsdk.EventAPI;
import com.soldanor.client.android.eventsdk.invite.model.Campaign;
import com.soldanor.client.android.eventsdk.invite.model.Invite;
import com.soldanor.client.android.eventsdk.invite.model.RegInviteResponseWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller to support Facebook Requests for invites.
 *
 */
public class FacebookInviteController extends Fragment {

    private static final String CLASS_TAG = "FBInvController";

    /**
     * Read once when the class loads, so changing the log level for this tag later has no effect
     * until the process restarts.
     */
    private static final boolean DEBUG = Log.isLoggable(CLASS_TAG, Log.DEBUG);

    private static final String FB_DIALOG_TAG = "fb_requests_dialog";

    private static final String APPLICATION_ID_PROPERTY = "com.soldanor.client.android.eventsdk.invite.fbAppId";
    
    private Activity m_activity;
    
    /**
     * Static, so every instance and the package-level closeSession()/getSession() share one
     * session reference; opening a new flow replaces whatever reference was held before.
     */
    private static Session m_session;

    private Campaign m_campaign;

    private Context m_applicationContext;
    
    private String m_recipients;
    
    private String m_requestId;
    
    private Invite m_invite;
    
    private boolean m_loginOnCreate;

    /**
     * Called when the fragment is first attached to its activity.
     *
     * @param activity The activity to which the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The caller must call setArguments before the fragment is added, with the campaign stored
        // under this exact key.
        m_campaign = (Campaign)getArguments().getSerializable(Inviter.EXTRA_CAMPAIGN);

        // Toasts and the package lookup use the application context rather than the activity.
        m_applicationContext = activity.getApplicationContext();

        m_activity = activity;
        
        // Retained across configuration changes, so the campaign, invite and pending-login flag
        // survive, and async callbacks update the same instance.
        setRetainInstance(true);
    }

    /**
     * Called to do initial creation of a fragment.
     *
     * @param savedInstanceState Bundle containing objects saved for later access next time the Fragment is recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs a flow that selectContacts() requested before attach, then clears the flag so a
        // later onCreate does not start it again.
        if (m_loginOnCreate) {
            m_loginOnCreate = false;
            internalSelectContacts();
        }
    }

    /**
     * Selects contacts via the Facebook requests dialog
     *
     */
    public void selectContacts() {
        // A null activity means the fragment is not attached yet, so the flow is deferred to
        // onCreate.
        if (this.getActivity() != null) {
            internalSelectContacts();
        }
        else  {
            m_loginOnCreate = true;
        }
    }
    
    /**
     * Expects a session to be set. Afterwards getSession() returns null until the next flow opens
     * one.
     */
    static void closeSession() {
        m_session.close();
        m_session = null;
    }
    
    static Session getSession() {
        return m_session;
    }
    
    private void internalSelectContacts() {
        // The invite message is fetched before any login. A null result ends the flow silently,
        // with no session and no dialog.
        new FacebookGetInviteMessageAsyncTask(m_campaign.getCampaignId()) {
            @Override
            protected void onPostExecute(RegInviteResponseWrapper invite) {
                if (invite != null) {
                    m_invite = invite.getInvite();
                    openSessionAndInviteContacts();
                }
            }
        }.execute();
    }
    
    private void openSessionAndInviteContacts() {
        Session.Builder sessionBuilder = new Session.Builder(m_activity);
        if (DEBUG) {
            Log.d(CLASS_TAG, "Opening session");
        }
        String applicationId = getMetadataApplicationId();
        // Without an app ID in the manifest metadata, nothing is opened and the user gets no
        // toast.
        if (applicationId == null) {
            Log.e(CLASS_TAG, "FB App ID not set in manifest.");
            return;
        }

        if (DEBUG) {
            Log.d(CLASS_TAG, "FB App ID: (" + applicationId + ")");
        }
        sessionBuilder.setApplicationId(applicationId);
        // The token is not persisted, so each flow asks Facebook to log in again.
        sessionBuilder.setTokenCachingStrategy(new NonCachingTokenCachingStrategy());

        m_session = sessionBuilder.build();
        m_session.openForRead(new Session.OpenRequest(m_activity)
        .setCallback(new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state,
                    Exception exception) {
                if (DEBUG) {
                    Log.d(CLASS_TAG, "Session State: " + state.toString());
                }
                // The callback runs on every state change. Only an opened session leads to the
                // requests dialog.
                if (session.isOpened()) {
                    inviteContacts();
                }
            }
        }));    
    }

    private void inviteContacts() {
        if (DEBUG) {	    
            Log.d(CLASS_TAG, "Inviting contacts");
        }
        FacebookRequestsDialogFragment requestsDialog = 
            new FacebookRequestsDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(Inviter.EXTRA_INVITE, m_invite);
        requestsDialog.setArguments(args);


        WebDialog.OnCompleteListener onCompleteListener = new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                
                if (DEBUG) {
                    Log.d(CLASS_TAG, "Completing");
                }
                // A user cancel and a success without a "request" value both fall through to the
                // cancelled toast. Any other error shows the generic error and stops. Both release
                // the session at once; a send keeps it open for the recipients' name lookups,
                // which release it when they are done.
                if (error != null) {
                    if (error instanceof FacebookOperationCanceledException) {
                        // cancelled by the user: falls through to the cancellation toast
                    } else {
                        closeSession();
                        Toast.makeText(m_applicationContext,                            
                                Resources.OTHER_ERROR, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    // No "request" value means the dialog closed without sending anything.
                    m_requestId = values.getString("request");
                    if (m_requestId != null) {
                        // Must run before confirmInviteAsync, which sends the m_recipients value
                        // that readResult sets.
                        readResult(values);
                        confirmInviteAsync();
                        return; 
                    }
                }
                
                closeSession();
                Toast.makeText(m_applicationContext, 
                        Resources.REQUEST_CANCELLED, Toast.LENGTH_SHORT).show();
            }
        };
        requestsDialog.setOnCompleteListener(onCompleteListener);
        requestsDialog.show(getFragmentManager(), FB_DIALOG_TAG);
    }
    
    /**
     * Recipients arrive as keys "to[0]", "to[1]", and so on. For example, to[0]=111 and to[1]=222
     * give "111,222", though Bundle key order is not guaranteed. With no such keys, m_recipients
     * is "" and the batch is empty.
     */
    private void readResult(Bundle values) {
        ArrayList<String> recipients = new ArrayList<String>();
        Set<String> keys = values.keySet();
        for (String key : keys) {
            if (key.startsWith("to[")){
                recipients.add(values.getString(key));
            }
        }
        m_recipients = TextUtils.join(",", recipients);
        
        // Now we need to make requests for the user names...
        getAndUpdateUserNames(recipients.toArray(new String[recipients.size()]));
    }
    
    /**
     * One Graph request per recipient, in the flow's open session, sent as a single batch.
     * Responses without a graph object or an "id" are dropped, so the collected list can be
     * shorter than the input.
     */
    private void getAndUpdateUserNames(String[] recipientIds) {
        final List<FacebookUserInfo> fbUserInfo = new ArrayList<FacebookUserInfo>();
        RequestBatch requestBatch = new RequestBatch();
        
        for (String id : recipientIds) {
            Request request = new Request(m_session, id, null, null, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    GraphObject graphObject = response.getGraphObject();
                    if (graphObject != null) {
                        String id = (String)graphObject.getProperty("id");
                        if (id != null) {
                            FacebookUserInfo info = new FacebookUserInfo();
                            info.setId(id);
                            info.setName((String)graphObject.getProperty("name"));
                            fbUserInfo.add(info);
                        }
                    }
                }
            });
            requestBatch.add(request);
        }
        
        requestBatch.addCallback(new RequestBatch.Callback() {
            @Override
            public void onBatchCompleted(RequestBatch requests) {
                // Runs once the batch finishes, releases the session and posts whatever entries
                // were collected, even if that is none.
                closeSession();
                new FacebookUpdateUserInfoAsyncTask(
                        fbUserInfo).execute();
            }
        });
        requestBatch.executeAsync();
    }

    private void confirmInviteAsync() {        
        // The toast is shown before the invite record is created on the server.
        Toast.makeText(m_applicationContext, Resources.INVITE_SENT, Toast.LENGTH_SHORT).show();

        Map<String, String> keyValuePairs = new HashMap<String, String>();
        keyValuePairs.put("invite_id", m_invite.getInviteId());
        keyValuePairs.put("invite_name", m_invite.getInviteeName());
        keyValuePairs.put("delivery_channel", Inviter.CHANNEL_FACEBOOK);
        keyValuePairs.put("campaign_id", m_campaign.getCampaignId());
        keyValuePairs.put("device_id", EventAPI.getDeviceId());
        SpitfireLog.logWithKeyValuePair(SpitfireLog.Event.sendInvite, keyValuePairs);

        new FacebookCreateInviteAsyncTask(m_campaign.getCampaignId(), m_requestId, m_recipients).execute();
    }

    /**
     * Reads this SDK's own metadata key. The Facebook SDK's default lookup is used only when the
     * package itself cannot be found; a missing key returns null.
     */
    private String getMetadataApplicationId() {
        String applicationId = null;

        try {
            PackageManager packageManager = m_applicationContext.getPackageManager();
            String packageName = m_applicationContext.getPackageName();
            // The GET_META_DATA flag will cause us to get all the MetaData
            // values for the package, of which we are interested in one
            // specifically.
            ApplicationInfo ai = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                applicationId = ai.metaData.getString(APPLICATION_ID_PROPERTY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = Utility.getMetadataApplicationId(m_applicationContext);
        }

        return applicationId;
    }

}
