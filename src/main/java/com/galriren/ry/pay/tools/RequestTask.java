/*
 * Holds one request's URL, parameter map and callback, and collects the status code and parsed
 * response that RequestHandler fills in from a pool thread. notifyCallback chooses the outcome:
 * status 200 calls onSuccess with the response map, and any other value, including -1 for local
 * failures, calls onFailure.
 */
package com.galriren.ry.pay.tools;

import java.util.Map;

import org.apache.http.HttpStatus;

public class RequestTask {

    private String url;
    private Map<String, Object> params;
    private ResponseCallback callback;

    /**
     * Stays 0 until set, so notifying before any set reports onFailure(0).
     */
    private int statusCode;
    private Map<String, Object> responseData;

    public RequestTask(String url, Map<String, Object> params, ResponseCallback callback) {
        this.url = url;
        this.params = params;
        this.callback = callback;
    }

    protected String getUrl() {
        return url;
    }

    protected Map<String, Object> getParams() {
        return params;
    }

    protected void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * A null callback makes this a no-op.
     */
    public void notifyCallback() {
        if (callback != null) {
            if (statusCode == HttpStatus.SC_OK) {
                callback.onSuccess(responseData,statusCode);
            } else {
                callback.onFailure(this.statusCode);
            }
        }
    }

    protected void setResponseData(Map<String, Object> result) {
        this.responseData = result;
    }
}
