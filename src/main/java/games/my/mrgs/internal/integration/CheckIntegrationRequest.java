/*
 * Builds the integration check's request: the checkIntegration action as a GET param, the SEND_NOW
 * and NOT_STORE sending flags, and POST params added by interceptors.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.internal.MRGSRequest;

public final class CheckIntegrationRequest extends MRGSRequest {
    static final String ACTION = "checkIntegration";

    CheckIntegrationRequest() {
        mGet.put("action", ACTION);
        mSendingParams.put("SEND_NOW", true);
        mSendingParams.put("NOT_STORE", true);
    }

    public void addPostParam(String name, Object value) {
        mPost.put(name, value);
    }
}
