/*
 * Stand-in for the Facebook SDK 3 class of the same name: the answer to one Graph request.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final GraphObject m_graphObject;

    Response(GraphObject graphObject) {
        m_graphObject = graphObject;
    }

    /** The answer, or null when the request failed. */
    public final GraphObject getGraphObject() {
        return m_graphObject;
    }
}
