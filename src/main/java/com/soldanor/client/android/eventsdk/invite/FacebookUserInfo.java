package com.soldanor.client.android.eventsdk.invite;

/**
 * A Facebook user's id and name, as the Graph answers them for an invite's recipient.
 */
class FacebookUserInfo {

    private String m_id;

    private String m_name;

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }
}
