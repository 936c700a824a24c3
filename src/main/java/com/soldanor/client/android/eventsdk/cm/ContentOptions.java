/*
 * Holds optional string options for a content request, all null until set. Each setter stores its
 * value as given, with no checks, and returns this so calls chain, e.g. new
 * ContentOptions().setPlacement(p).setZip(z).
 */
package com.soldanor.client.android.eventsdk.cm;

/**
 * Options a caller passes with a content request. Each one that is set goes into the request's
 * query; the context items also go into the X-Medio-ContextItems header.
 */
public final class ContentOptions {
    /**
     * Kept as one string; nothing here splits or validates the items.
     */
    private String contextItems;
    private String placement;
    private String region;
    private String zip;
    private String catalog;
    private String category;
    private String requestId;

    public String getContextItems() {
        return contextItems;
    }

    /**
     * Returns this for chaining; passing null clears the option again.
     */
    public ContentOptions setContextItems(final String contextItems) {
        this.contextItems = contextItems;
        return this;
    }

    public String getPlacement() {
        return placement;
    }

    public ContentOptions setPlacement(final String placement) {
        this.placement = placement;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public ContentOptions setRegion(final String region) {
        this.region = region;
        return this;
    }

    public String getZip() {
        return zip;
    }

    public ContentOptions setZip(final String zip) {
        this.zip = zip;
        return this;
    }

    public String getCatalog() {
        return catalog;
    }

    public ContentOptions setCatalog(final String catalog) {
        this.catalog = catalog;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public ContentOptions setCategory(final String category) {
        this.category = category;
        return this;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * The request id set here is only carried with the request; nothing in this class creates one.
     */
    public ContentOptions setRequestId(final String requestId) {
        this.requestId = requestId;
        return this;
    }
}
