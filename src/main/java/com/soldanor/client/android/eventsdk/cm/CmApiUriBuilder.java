/*
 * Builds the request URLs for the channel API from a base made of the org and channel id. Each
 * build method copies the base and appends path segments, then assembles the query string by hand.
 * Values passed through appendEncodedParam are URL-encoded first, while appendRawParam values are
 * written as given. Null or empty values are dropped, so no bare "name=" appears. Both build
 * methods catch any exception and return null, which the sender treats as nothing to send.
 */
package com.soldanor.client.android.eventsdk.cm;

import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.soldanor.client.android.eventsdk.ContentUtils;
import com.soldanor.client.android.eventsdk.globals.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

class CmApiUriBuilder {
    private static final String CMAPI_VERSION = "v3";

    /**
     * Every builder instance starts from this base, with the API version taken from CMAPI_VERSION.
     */
    private static String s_cmBaseUrl = "https://cms.content-api.example/channelmanager/channels/" + CMAPI_VERSION + "/";

    private final Uri baseUri;
    private static final String LOG_TAG = "CmApiUriBuilder";

    private static final boolean isLoggable = Log.isLoggable(LOG_TAG, Log.DEBUG);

    CmApiUriBuilder(String org, String channelId) {
        Uri.Builder builder = Uri.parse(s_cmBaseUrl).buildUpon();
        // Yields base/org/channels/channelId. appendPath encodes each segment, so an id containing
        // a slash or space stays a single segment.
        baseUri = builder.appendPath(org).appendPath("channels").appendPath(channelId).build();
    }

    public final Uri getBaseUri() {
        return baseUri;
    }

    public final String buildContentItemsUri(String contextId, final ContentOptions options,
                                             final Location location, final String appVersion,
                                             final Map<Constants.UniqueIdType, String> uniqueIds, final int maxItems,
                                             final String contextItems) {
        String result = null;
        try {
            final Uri.Builder builder = baseUri.buildUpon();
            // A null, empty or whitespace-only context id leaves the path at the channel root;
            // otherwise /contexts/contextId is added.
            if ((contextId != null) && (contextId.trim().length() > 0)) {
                builder.appendPath("contexts").appendPath(contextId);
            }

            StringBuilder paramBuilder = new StringBuilder();

            // not from options
            appendRawParam(paramBuilder, "osplatform", "Android");
            // The order of these calls sets the order of the query parameters. For example,
            // maxItems 10 and appVersion "1.2 beta" give
            // osplatform=Android&maxitems=10&applicationversion=1.2+beta, followed by locale and
            // any later parameters.
            appendRawParam(paramBuilder, "maxitems", Integer.toString(maxItems));
            appendEncodedParam(paramBuilder, "applicationversion", appVersion);
            final Locale locale = Locale.getDefault();
            // The locale string, such as en_US, is appended without encoding.
            appendRawParam(paramBuilder, "locale", locale != null ? locale.toString() : null);
            appendRawParam(paramBuilder, "userid", buildUniqueIdsParam(uniqueIds));
            appendRawParam(paramBuilder, "location", buildLocationParam(location));

            if (options != null) {
                appendRawParam(paramBuilder, "placement", ContentUtils.encode(options.getPlacement()));
                appendEncodedParam(paramBuilder, "region", options.getRegion());
                appendEncodedParam(paramBuilder, "zip", options.getZip());
                // contextItems arrives already encoded by the sender, so it is appended raw. It is
                // only added when options are present.
                appendRawParam(paramBuilder, "contextitems", contextItems);
                appendEncodedParam(paramBuilder, "catalog", options.getCatalog());
                appendEncodedParam(paramBuilder, "category", options.getCategory());
                appendEncodedParam(paramBuilder, "requestid", options.getRequestId());
            }

            // encodedQuery keeps the hand-built string as it is, so the encoding done above is not
            // applied a second time.
            builder.encodedQuery(paramBuilder.toString());

            result = builder.build().toString();
        } catch (Exception exception) {
            if (isLoggable) Log.e(LOG_TAG, "getContentItems uri building error", exception);
        }

        return result;
    }

    public final String buildDispositionUri(final String disposition, final String contentItemId,
                                            final String requestId, final String originChannel, final Location location,
                                            final Map<Constants.UniqueIdType, String> uniqueIds) {
        String result = null;
        try {
            final Uri.Builder builder = baseUri.buildUpon();
            builder.appendPath("disposition");
            builder.appendPath(disposition);
            builder.appendEncodedPath(contentItemId);    // append the path that has been previously encoded

            StringBuilder paramBuilder = new StringBuilder();
            // The same request id is sent under two parameter names, source_rid and requestid.
            appendEncodedParam(paramBuilder, "source_rid", requestId);
            appendEncodedParam(paramBuilder, "requestid", requestId);
            appendEncodedParam(paramBuilder, "originchannel", originChannel);
            appendRawParam(paramBuilder, "userid", buildUniqueIdsParam(uniqueIds));
            appendRawParam(paramBuilder, "location", buildLocationParam(location));
            builder.encodedQuery(paramBuilder.toString());

            // disable keep-alive on old platform versions
            if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.ECLAIR_MR1) {
                System.setProperty("http.keepAlive", "false");
            }

            result = builder.build().toString();
        } catch (Exception exception) {
            if (isLoggable) Log.e(LOG_TAG, "postDisposition uri building error", exception);
        }
        return result;
    }

    // PRIVATE HELPER FUNCTIONS

    // encode the string value and add to the query
    private void appendEncodedParam(final StringBuilder paramBuilder, final String name, final String value) {
        if ((value != null) && (value.length() > 0)) {
            try {
                // URLEncoder applies form encoding, so a space becomes '+' and '&' becomes %26,
                // keeping the value from splitting the query. If the charset is rejected, the
                // parameter is dropped and only logged.
                appendRawParam(paramBuilder, name, URLEncoder.encode(value, "UTF8"));
            } catch (UnsupportedEncodingException exception) {
                if (isLoggable) Log.e(LOG_TAG, "encodeAndAddQueryParameter error", exception);
            }
        }
    }

    // add the encoded string value to the query
    private static void appendRawParam(final StringBuilder paramBuilder, final String name, final String value) {
        if ((value != null) && (value.length() > 0)) {
            if (paramBuilder.length() > 0) {
                paramBuilder.append('&');   // only append ampersand if needed
            }
            paramBuilder.append(name).append('=').append(value);
        }
    }

    // add all the uniqueIds to the value
    private static String buildUniqueIdsParam(final Map<Constants.UniqueIdType, String> uniqueIds) {
        String queryValue = null;
        // A null or empty map gives null, which appendRawParam then skips.
        if ((uniqueIds != null) && (uniqueIds.size() != 0)) {
            final StringBuilder sb = new StringBuilder();
            boolean shouldAppendDelimiter = false;
            // Iterating the enum's values rather than the map fixes the output order to the enum's
            // declaration order. Types absent from the map, or mapped to blank values, are
            // skipped.
            for (Constants.UniqueIdType uniqueIdType : Constants.UniqueIdType.values()) {
                final String uniqueIdValue = uniqueIds.get(uniqueIdType);
                if (uniqueIdValue != null) {
                    final String trimmedValue = uniqueIdValue.trim();
                    if (trimmedValue.length() > 0) {
                        if (shouldAppendDelimiter) {
                            sb.append(',');     // only append comma if needed
                        }
                        try {
                            // Each entry becomes TYPE.value, with the value trimmed and
                            // URL-encoded, and entries are joined by commas. For example, a type X
                            // mapped to " a b " and a type Y mapped to "c" give X.a+b,Y.c.
                            sb.append(uniqueIdType.name()).append('.').append(
                                    URLEncoder.encode(trimmedValue, "UTF8"));
                            shouldAppendDelimiter = true;
                        } catch (UnsupportedEncodingException exception) {
                            if (isLoggable) Log.e(LOG_TAG, "getUniqueIdsQueryValue error", exception);
                        }
                    }
                }
            }
            // An empty result is later skipped by appendRawParam, the same as null.
            queryValue = sb.toString();     // could be empty string if all the values are empty
        }
        return queryValue;
    }

    // format a Location into a string value
    private static String buildLocationParam(final Location location) {
        String locationQueryValue = null;
        if (location != null) {
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            final StringBuilder sb = new StringBuilder();
            // Java's double-to-string is used. For example, latitude 37.5 and longitude -122.25
            // give "37.5,-122.25". A NaN component is left out.
            if (!Double.isNaN(latitude)) {
                sb.append(latitude);
            }
            if (!Double.isNaN(longitude)) {
                sb.append(',').append(longitude);
            }
            locationQueryValue = sb.toString();
        }
        return locationQueryValue;
    }

}
