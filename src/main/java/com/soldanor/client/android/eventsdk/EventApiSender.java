/*
 * Uploads stored events to an HTTP event service. The constructor checks the base URL and
 * applicationId and builds the append and bulkappend URLs from them. scheduleFlush runs
 * LoggingApi.collectEvents on a TaskExecutor task and passes this sender as the callback.
 * collectedLogEntries gzips the events as text lines and posts them with fixed headers plus the
 * per-device headers stored by setHeader. On success it deletes the sent events and may schedule
 * another flush. The flushing flag keeps a second flush from starting until the callback task's
 * finally block clears it.
 */
package com.soldanor.client.android.eventsdk;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.soldanor.client.android.task.TaskExecutor;
import com.soldanor.util.encoding.Base64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

final class EventApiSender implements LogEntriesCallback {

    /**
     * Checked once when the class loads: debug logs appear only if the class's simple name is
     * loggable at DEBUG level.
     */
    private static final boolean debug = Log.isLoggable(EventApiSender.class.getSimpleName(), Log.DEBUG);
    private final String bulkUrl;
    final String appendUrl;
    /**
     * Keys are "x-avalanche-field-" plus a header name, and values are Base64 or ";". Every post
     * copies the map, so each stored field is sent each time.
     */
    private final ConcurrentHashMap<String, String> headerValues = new ConcurrentHashMap<String, String>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    String apiKey;
    private final String user;
    private final String password;
    private final Context context;
    private final LoggingApi loggingApi;
    private final HttpRequestHelper requestHelper;
    /**
     * The batch being sent. It is cleared after the batch is deleted, when the batch is empty, or
     * when compression fails.
     */
    private List<Event> pendingEntries;
    /**
     * Set by the flush task and cleared in the finally block of the callback task.
     */
    private boolean flushing;

    EventApiSender(String baseUrl, String username, String password, String applicationId, Context context, LoggingApi loggingApi, HttpRequestHelper httpRequestHelper) throws IllegalArgumentException {
        if (baseUrl == null || baseUrl.length() == 0 || !baseUrl.startsWith("http") || !Uri.parse(baseUrl).isAbsolute()) {
            throw new IllegalArgumentException("invalid url: " + baseUrl);
        }
        // applicationId must be 2 parts separated by a slash. Each part of which must
        // independently match "[a-z][a-z0-9._-]* and be between 1 and 32 characters
        // in length
        boolean validApplicationId;
        // "acme/app.x" is valid. "Acme/app" fails because the first part starts with an upper-case
        // letter. "a/b/c" fails with three parts. "a/" also fails, because split drops the
        // trailing empty string and leaves one part.
        if (applicationId != null) {
            String[] parts = applicationId.split("/");
            if (parts.length != 2) {
                validApplicationId = false;
            }
            else {
                Pattern pattern = Pattern.compile("^[a-z][a-z0-9._-]*$");
                String first = parts[0];
                if ((first == null) || (first.length() == 0) || (first.length() > 32)) {
                    validApplicationId = false;
                }
                else {
                    if (!pattern.matcher(first).matches()) {
                        validApplicationId = false;
                    }
                    else {
                        String second = parts[1];
                        validApplicationId = !((second == null) || (second.length() == 0) || (second.length() > 32)) && pattern.matcher(second).matches();
                    }
                }
            }
        }
        else {
            validApplicationId = false;
        }
        if (!validApplicationId) {
            throw new IllegalArgumentException("invalid applicationId: " + applicationId);
        }
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (loggingApi == null) {
            throw new IllegalArgumentException("loggingApi cannot be null");
        }
        StringBuilder sb = new StringBuilder(baseUrl);
        if (!baseUrl.endsWith("/")) {
            sb.append('/');
        }
        if (sb.toString().endsWith("v1/")) {
            sb.append(applicationId + "/");
        }
        baseUrl = sb.toString();
        bulkUrl = baseUrl + "bulkappend";
        appendUrl = baseUrl + "append";
        user = username;
        this.password = password;
        this.context = context;
        this.loggingApi = loggingApi;
        requestHelper = httpRequestHelper;
        // The zone is set to GMT so the formatted time matches the literal 'GMT' in the pattern.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); //this is GMT format, not UTC
        // Every header starts as ";", so every field is present in each post even before it is
        // set.
        for (AvalancheHeader header : AvalancheHeader.values()) {
            setHeader(header, null);
        }
    }

    final void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * A null name is ignored. A value is stored as Base64 of its default-charset bytes without
     * line breaks, and null sets the field back to ";".
     */
    final void setHeader(AvalancheHeader headerName, String headerValue) {
        if (headerName != null) {
            String key = "x-avalanche-field-" + headerName.name();
            if (headerValue != null) {
                headerValues.put(key, Base64Encoder.encodeToString(headerValue.getBytes(), Base64.NO_WRAP));
            }
            else {
                headerValues.put(key, ";");
            }
        }
    }

    final void scheduleFlush() {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                // While a flush is in progress, further flush requests are dropped rather than
                // queued.
                if (!flushing) {
                    flushing = true;
                    loggingApi.open();
                    loggingApi.collectEvents(context, EventApiSender.this, 2000);
                    loggingApi.close();
                }
                else if (debug) {
                    Log.d("EventApiSender", "Busy - ignoring flush");
                }
            }
        };
        TaskExecutor.execute(task);
    }

    @Override
    public final void collectedLogEntries(final List<Event> logEntries, final long heldLogCount) {
        Runnable task = new Runnable() {

            @Override
            public final void run() {
                try {
                    if (debug) {
                        Log.d("EventApiSender", "+++collectedLogEntries callback");
                    }
                    pendingEntries = logEntries;
                    // For a null or empty batch the task returns early, and the finally block
                    // still clears flushing.
                    if (pendingEntries == null || pendingEntries.isEmpty()) {
                        pendingEntries = null;
                        return;
                    }
                    byte[] compressed = EventApiSender.compress(pendingEntries);
                    // An empty result returns without deleting anything, so the events stay
                    // stored.
                    if (compressed == null || compressed.length == 0) {
                        return;
                    }
                    String url = appendUrl;
                    // Payloads over 1 MiB go to bulkappend: 1,048,576 bytes still use append, and
                    // 1,048,577 bytes use bulkappend.
                    if (compressed.length > 1048576) {
                        url = bulkUrl;
                    }
                    // Collect all header key value pairs
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "text/tsv");
                    headers.put("Content-Length", Integer.toString(compressed.length));
                    headers.put("Connection", "close");
                    headers.put("Content-Encoding", "gzip");
                    headers.put("x-avalanche-source", "mevent_sdk_v6");
                    if (apiKey != null) {
                        headers.put("x-avalanche-api-key", apiKey);
                    }
                    String dateHeaderValue = dateFormat.format(new Date());
                    headers.put("x-avalanche-date", dateHeaderValue);
                    if (headerValues != null) {
                        // Stored fields all start with "x-avalanche-field-", so they are added to
                        // the fixed headers above without replacing any of them.
                        headers.putAll(headerValues);
                    }
                    if (debug && compressed != null && pendingEntries != null) {
                        Log.d("EventApiSender", "Posting events");
                        Log.d("EventApiSender", "gzip bytes: " + compressed.length + " log count: "+ pendingEntries.size());
                    }
                    HttpResponse response = requestHelper.post(url, user, password, headers, compressed);
                    if (response != null) {
                        StatusLine statusLine = response.getStatusLine();
                        int statusCode = statusLine.getStatusCode();
                        if (debug) {
                            Log.d("EventApiSender", "Event API statusCode: " + statusCode);
                        }
                        // Only 200, 202 and 204 count as success. Other statuses and a null
                        // response only log an error, and the events stay stored for a later
                        // flush.
                        if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT
                                || statusCode == HttpStatus.SC_ACCEPTED) {
                            // With heldLogCount 2500 and 2000 sent, remaining is 500, which is
                            // over 20, so another flush is scheduled. With 20 or fewer left,
                            // nothing more is scheduled until the next scheduleFlush call.
                            long remaining = heldLogCount - pendingEntries.size();

                            if (pendingEntries != null && !pendingEntries.isEmpty()) {
                                loggingApi.open();
                                loggingApi.deleteEvents(context, pendingEntries);
                                loggingApi.close();
                            }
                            pendingEntries = null;
                            System.gc();
                            if (remaining > 20) {
                                if (debug) {
                                    Log.d("EventApiSender", "flush remaining events: "
                                            + remaining);
                                }
                                scheduleFlush();
                            }
                        }
                        else {
                            Log.e("EventApiSender", "Event API error. statusCode: " + statusCode
                                    + " reason: " + statusLine.getReasonPhrase());
                        }
                    }
                    else {
                        Log.e("EventApiSender", "Event API post failed");
                    }
                }
                catch (CompressException ce) {
                    Log.e("EventApiSender", "compress failed: ", ce);
                    if (pendingEntries != null && !pendingEntries.isEmpty()) {
                        loggingApi.open();
                        loggingApi.deleteEvents(context, pendingEntries);
                        loggingApi.close();
                    }
                    pendingEntries = null;
                    System.gc();
                }
                finally {
                    // Runs on every path, including the early returns, so later scheduleFlush
                    // calls are accepted again.
                    flushing = false;
                    if (debug) {
                        Log.d("EventApiSender", "---collectedLogEntries callback");
                    }
                }
            }
        };
        TaskExecutor.execute(task);
    }

    /**
     * Gzip tsv bytes produced by output of each log entry
     *
     * @throws CompressException if writing the compressed data fails
     */
    private static byte[] compress(List<Event> logEntries) throws CompressException {
        ByteArrayOutputStream outStream = null;
        GZIPOutputStream gzipStream = null;
        try {
            int size = logEntries.size();
            // size * 10 is only the buffer's starting capacity, and the stream grows as needed.
            outStream = new ByteArrayOutputStream(size * 10);
            gzipStream = new GZIPOutputStream(outStream);
            for (Event event : logEntries) {
                // Null events and events whose toString() is null are skipped. Each other event is
                // written as UTF-8 followed by '\n'.
                if (event == null) {
                    continue;
                }
                String line = event.toString();
                if (line != null) {
                    gzipStream.write(line.getBytes("UTF8"));
                    gzipStream.write('\n');
                }
            }
            // finish() writes the gzip trailer before the bytes are copied out. Without it the
            // result would be an incomplete gzip stream.
            gzipStream.finish();
            return outStream.toByteArray();
        }
        catch (Exception e) {
            throw new CompressException(e);
        }
        finally {
            try {
                if (gzipStream != null) {
                    gzipStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            }
            catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Each name becomes a header key such as "x-avalanche-field-ANON_ID", and the constructor
     * gives every one a starting value of ";".
     */
    enum AvalancheHeader {
        ANON_ID, SDK_VERSION, DEVICE_ID, DEVICE_NAME, LOCALE, OPERATOR_CODE, OS_VERSION, PRODUCT_NAME, PRODUCT_VERSION, PRODUCT_VERSION_CODE, ROAMING_ON, DATA_NETWORK, PARTNER_ID, USER_AGENT, PLATFORM
    }
}
