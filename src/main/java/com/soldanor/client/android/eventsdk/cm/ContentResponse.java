/*
 * Holds the raw JSON body and the error message returned by the blocking content fetch.
 */
package com.soldanor.client.android.eventsdk.cm;

public final class ContentResponse {
	private String json = "";
    private String error;

    public ContentResponse(final String json, final String error){
        this.json = json;
        this.error = error;
    }

    /**
     * Leaves json as the empty string, so callers get "" rather than null for these errors.
     */
    public ContentResponse (final String error) {
        this.error = error;
    }

    public final String getJson(){
    	return json;
    }
    
    public final String getError() {
        return error;
    }
}
