/*
 * A static facade over one private instance. configure validates its arguments, and only on the
 * first call stores the application context, the data provider and a CmApiSender. The two
 * getContentItems overloads and postDisposition all lock that same instance and check that
 * configure has run. They then read location and unique ids from the provider at call time and
 * delegate to the sender. The listener overload and postDisposition queue work and return, while
 * the other overload performs the HTTP request on the calling thread.
 */
package com.soldanor.client.android.eventsdk.cm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.util.Log;

import com.soldanor.client.android.eventsdk.ContentUtils;
import com.soldanor.client.android.eventsdk.cm.model.ContentItem;
import com.soldanor.client.android.eventsdk.globals.Constants;

import java.util.Map;

/**
 * Content API.
 * A configured singleton that fetches content items and posts dispositions.
 */
public final class ContentAPI {

    ///////////////////////////////////////////////////////
    //  SUPPORTED INTERFACES
    ///////////////////////////////////////////////////////

    public interface DataProvider {
        /**
         * Called on each request while the instance lock is held, so values are read fresh per
         * call. A null result omits the matching query parameter.
         */
        public Location getLocation();

        public Map<Constants.UniqueIdType, String> getUniqueIds();
    }

    ///////////////////////////////////////////////////////
    //  SUPPORTED STRUCTURES
    ///////////////////////////////////////////////////////

    public enum Disposition {
        /**
         * Constant names are sent verbatim through name() as a URL path segment, so renaming one
         * changes the request path.
         */
        click, accept, decline
    }

    
    ///////////////////////////////////////////////////////
    //  STATIC DATA MEMBERS
    ///////////////////////////////////////////////////////

    private static final String LOG_TAG = "ContentAPI";
    private static final boolean isLoggable = Log.isLoggable(LOG_TAG, Log.DEBUG);

    // only one instance of this class is allowed
    private final static ContentAPI instance = new ContentAPI();


    ///////////////////////////////////////////////////////
    //  DATA MEMBERS
    ///////////////////////////////////////////////////////

    private Context context;                        // the applications context
    private DataProvider provider;                        // the class that provides user and location data
    /**
     * Once true it is never reset, so later configure calls change nothing.
     */
    private boolean configured;                     // set to true after configure called
    private CmApiSender sender;                     // the class that makes CM API calls


    ///////////////////////////////////////////////////////
    //  PRIVATE METHODS
    ///////////////////////////////////////////////////////

    // the ContentAPI is a singleton
    private ContentAPI() { }


    ///////////////////////////////////////////////////////
    //  PUBLIC METHODS
    ///////////////////////////////////////////////////////

    public static void configure(final Context context, final String org, final String channelId, final String apiKey, final DataProvider dataProvider)
            throws IllegalArgumentException {
        // These checks run before the lock, so invalid arguments throw even when the API is
        // already configured.
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        // Whitespace-only values count as invalid, but the untrimmed value is what gets stored and
        // sent.
        if ((apiKey == null) || (apiKey.trim().length() == 0)) {
            throw new IllegalArgumentException("invalid apiKey: " + apiKey);
        }
        if ((org == null) || (org.trim().length() == 0)) {
            throw new IllegalArgumentException("invalid org: " + org);
        }
        if ((channelId == null) || (channelId.trim().length() == 0)) {
            throw new IllegalArgumentException("invalid channel: " + channelId);
        }

        synchronized (instance) {
            // A second configure with a different org, key or provider is ignored; the first
            // configuration stays.
            if (!instance.configured) {
                // Only the application context is kept, so a shorter-lived context passed in is
                // not held.
                instance.context = context.getApplicationContext();
                instance.provider = dataProvider;
                instance.sender = new CmApiSender(org, channelId, apiKey, ContentUtils.getBrowserUserAgent(instance.context));
                instance.configured = true;
            }
        }
    }

    /**
     * The returned status covers only the argument and configuration checks. The HTTP outcome
     * arrives later through the listener, which is not called on these early failures.
     */
    public static ContentListener.StatusCode getContentItems(final String contextId, final ContentOptions options, final int maxItems, ContentListener listener) {
        // returns only configuration-related errors
        ContentListener.StatusCode statusCode = ContentListener.StatusCode.OK;
        // Zero or negative counts are rejected before taking the lock.
        if (maxItems <= 0) {
            if (isLoggable) {
                Log.e(LOG_TAG, "prefetchContentItems - invalid maxItems.");
            }
            statusCode = ContentListener.StatusCode.INVALID_MAX_ITEMS;
        } else {
            synchronized (instance) {
                if (!instance.configured) {
                    if (isLoggable) {
                        Log.e(LOG_TAG, "prefetchContentItems - ContentAPI.configure was not called.");
                    }
                    statusCode = ContentListener.StatusCode.NOT_CONFIGURED;
                } else {
                    // get the location directly from the provider
                    Location location = null;
                    Map<Constants.UniqueIdType, String> uniqueIds = null;
                    // A null provider is allowed; requests then go out without location or user
                    // ids.
                    if (instance.provider != null) {
                        location = instance.provider.getLocation();
                        uniqueIds = instance.provider.getUniqueIds();
                    }
                    String appVersion = null;
                    PackageInfo packageInfo = null;
                    // The app version is read on every call. If package info is unavailable, the
                    // applicationversion parameter is omitted.
                    if ((packageInfo = ContentUtils.getPackageInfo(instance.context)) != null) {
                        appVersion = packageInfo.versionName;
                    }

                    // The call happens under the lock, but it only builds and queues the request.
                    instance.sender.sendContentItemsRequest(contextId, options, location, appVersion, uniqueIds, maxItems,
                            listener);
                }
            }
        }
        return statusCode;
    }

    /**
     * Blocking variant that returns a ContentResponse instead of calling a listener. The early
     * failures here carry an empty JSON string and an error message.
     */
    public static ContentResponse getContentItems(final String contextId, final ContentOptions options, final int maxItems) {
        ContentResponse retVal = null;
        if (maxItems <= 0) {
            if (isLoggable) {
                Log.e(LOG_TAG, "prefetchContentItems - invalid maxItems.");
            }
            retVal = new ContentResponse("Invalid maxItems");
        } else {
            synchronized (instance) {
                if (!instance.configured) {
                    if (isLoggable) {
                        Log.e(LOG_TAG, "prefetchContentItems - ContentAPI.configure was not called.");
                    }
                    retVal = new ContentResponse("ContentAPI was not configured");
                } else {
                    // get the location directly from the provider
                    Location location = null;
                    Map<Constants.UniqueIdType, String> uniqueIds = null;
                    if (instance.provider != null) {
                        location = instance.provider.getLocation();
                        uniqueIds = instance.provider.getUniqueIds();
                    }
                    String appVersion = null;
                    PackageInfo packageInfo = null;
                    if ((packageInfo = ContentUtils.getPackageInfo(instance.context)) != null) {
                        appVersion = packageInfo.versionName;
                    }

                    // The HTTP request runs inside the synchronized block, so ContentAPI calls
                    // from other threads wait until it finishes.
                    retVal = instance.sender.fetchContentItems(contextId, options, location, appVersion, uniqueIds, maxItems);
                }
            }
        }
        return retVal;
    }

    /**
     * Null arguments or a missing configuration make this a no-op, apart from an optional log
     * line. The post itself runs asynchronously and its result is not reported.
     */
    public static void postDisposition(final Disposition disposition, final ContentItem contentItem) {
        if ((disposition == null) || (contentItem == null)) {
            return;
        }
        synchronized (instance) {
            if (!instance.configured) {
                if (isLoggable) {
                    Log.e(LOG_TAG, "postDisposition - ContentAPI.configure was not called.");
                }
            } else {
                // get the location directly from the provider
                Location location = null;
                Map<Constants.UniqueIdType, String> uniqueIds = null;
                if (instance.provider != null) {
                    location = instance.provider.getLocation();
                    uniqueIds = instance.provider.getUniqueIds();
                }
                // originChannel is null here, so that parameter is left out of the URI. A null
                // item id or request id makes the sender drop the post.
                instance.sender.sendDisposition(disposition.name(), contentItem.getId(), contentItem.getRequestID(), null,
                        location, uniqueIds);
            }
        }
    }
}
