/*
 * Sends the Facebook ids and names gathered after an invite to the server's "fb-update-userinfo"
 * path as one JSON POST, and reads a success object back. The constructor fixes the URL and
 * language. The createRequest override turns the held list into the request body, and
 * parseResponse turns the reply into a JsonSuccess. FacebookInviteController passes in the list
 * its request batch collected, which may be empty.
 */
package com.soldanor.client.android.eventsdk.invite;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.soldanor.client.android.eventsdk.EventAPI;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

class FacebookUpdateUserInfoAsyncTask extends RestAsyncTask<JsonSuccess> {

    
    private static final boolean DEBUG = false;
    
    private static final String CLASS_TAG = "FBUpdateUserInfo";
    
    private final static String URL_PATH = "fb-update-userinfo";
    
    /**
     * Held by reference and only read when createRequest serializes it, so an empty list sends
     * "[]".
     */
    private List<FacebookUserInfo> m_fbUserInfo;
    
    public FacebookUpdateUserInfoAsyncTask(List<FacebookUserInfo> fbUserInfo) {
        // Without an explicit language, the current EventAPI language string is used.
        this(fbUserInfo, EventAPI.getLanguageString());
    }
    
    public FacebookUpdateUserInfoAsyncTask(List<FacebookUserInfo> fbUserInfo, String language) {
        SpitfireUrlBuilder urlBuilder = new SpitfireUrlBuilder(URL_PATH);

        setUrl(urlBuilder.toString());
        m_fbUserInfo = fbUserInfo;
        setLanguage(language);
    }

    @Override
    protected JsonSuccess parseResponse(JsonParser parser)
            throws JsonParseException, IOException {
        return new SpitfireJsonParser(parser).parseJsonSuccess();
    }

    @Override
    protected HttpUriRequest createRequest(URI uri) throws IOException {
        HttpPost request = new HttpPost(uri);
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Accept", "application/json");
        
        // Add the device ID to an HTTP header, if it is known and no header is already set for device ID
        String deviceId = EventAPI.getDeviceId();
        if ((deviceId != null) && (!request.containsHeader("X-Medio-droid"))) {
            request.addHeader("X-Medio-droid", deviceId);
        }
        
        StringWriter writer = new StringWriter();
        try {
            JsonFactory jfactory = new JsonFactory();
            JsonGenerator jGenerator = jfactory.createJsonGenerator(writer);

            // Two entries produce [{"fb_id":"1","name":"A"},{"fb_id":"2","name":"B"}], and a null
            // name is written as JSON null.
            jGenerator.writeStartArray();
            for (FacebookUserInfo info : m_fbUserInfo) {
                jGenerator.writeStartObject();
                jGenerator.writeStringField("fb_id", info.getId());
                jGenerator.writeStringField("name", info.getName());
                jGenerator.writeEndObject();
            }
            jGenerator.writeEndArray();
            // Closing the generator flushes its buffer into the writer; reading the writer before
            // this could give truncated JSON.
            jGenerator.close();
            String json = writer.toString();
            HttpEntity entity = new StringEntity(json, "UTF-8");

            request.setEntity(entity);
        }
        finally {
            // Runs even when generation throws, and the IOException still propagates out of
            // createRequest.
            writer.close();
        }

        return request;
    }
    
}
