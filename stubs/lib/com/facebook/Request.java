/*
 * Stand-in for the Facebook SDK 3 Request: a Graph request for a user id. The stand-in's Graph
 * knows the users that were typed into a requests dialog (see WebDialog); it answers a user id
 * with that id and the user's name, when one was typed. A request made without an open session
 * gets an error: no graph object.
 */
package com.facebook;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class Request {
    private static final Map<String, String> s_userNames = new HashMap<String, String>();

    private final Session m_session;
    private final String m_graphPath;
    private final Callback m_callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        m_session = session;
        m_graphPath = graphPath;
        m_callback = callback;
    }

    /** Makes a user known to the stand-in's Graph. */
    public static synchronized void putUser(String id, String name) {
        s_userNames.put(id, name);
    }

    final void execute() {
        final Map<String, Object> properties = new HashMap<String, Object>();
        if (m_session != null && m_session.isOpened()
                && m_graphPath != null && m_graphPath.length() > 0 && m_graphPath.indexOf('/') < 0) {
            properties.put("id", m_graphPath);
            synchronized (Request.class) {
                properties.put("name", s_userNames.get(m_graphPath));
            }
        }
        // no open session, or an unknown path: no answer
        if (m_callback != null) {
            m_callback.onCompleted(new Response(properties.isEmpty() ? null : properties::get));
        }
    }
}
