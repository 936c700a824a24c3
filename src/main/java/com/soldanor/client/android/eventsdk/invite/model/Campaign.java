/*
 * A plain serializable bean for one campaign from the sync; no setter checks its value, and each
 * field stays null until set. Being serializable, it can travel whole through a bundle.
 */
package com.soldanor.client.android.eventsdk.invite.model;

import java.io.Serializable;

/**
 * An invite campaign as the service's sync sends it: what is shown on the dashboard and the reward
 * an accepted invite brings.
 */
public class Campaign implements Serializable {

    /**
     * Fixed, so a form serialized by one build reads back in another while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 4526093373620871185L;

    /**
     * The id an invite's campaign id refers to.
     */
    private String m_campaignId;
    private String m_campaignTitle;
    private String m_campaignBody;
    private String m_campaignImageUrl;
    private String m_rewardName;
    /**
     * Decides whether the app claims the campaign's rewards itself or the service reports them.
     */
    private ReportingType m_reportingType;

    public String getCampaignId() {
        return m_campaignId;
    }

    public void setCampaignId(String campaignId) {
        m_campaignId = campaignId;
    }

    public String getCampaignTitle() {
        return m_campaignTitle;
    }

    public void setCampaignTitle(String campaignTitle) {
        m_campaignTitle = campaignTitle;
    }

    public String getCampaignBody() {
        return m_campaignBody;
    }

    public void setCampaignBody(String campaignBody) {
        m_campaignBody = campaignBody;
    }

    public String getCampaignImageUrl() {
        return m_campaignImageUrl;
    }

    public void setCampaignImageUrl(String campaignImageUrl) {
        m_campaignImageUrl = campaignImageUrl;
    }

    public String getRewardName() {
        return m_rewardName;
    }

    public void setRewardName(String rewardName) {
        m_rewardName = rewardName;
    }

    public ReportingType getReportingType() {
        return m_reportingType;
    }

    public void setReportingType(ReportingType reportingType) {
        m_reportingType = reportingType;
    }
}
