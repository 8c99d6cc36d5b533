/*
 * Receives a request's outcome: the parsed response map with a 200 status, or the failing status
 * code, which is -1 for an empty URL or any exception during the request.
 */
package com.galriren.ry.pay.tools;

import java.util.Map;

public interface ResponseCallback {
    public void onSuccess(Map<String, Object> responseParams,int statusCode);
    public void onFailure(int errorCode);
}
