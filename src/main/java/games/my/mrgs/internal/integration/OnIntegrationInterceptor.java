/*
 * Lets a part add to the integration check's request, then read the server's answer.
 */
package games.my.mrgs.internal.integration;

public interface OnIntegrationInterceptor {
    void onInterceptRequest(CheckIntegrationRequest request);

    void onIntegrationResult(CheckIntegrationResult checkIntegrationResult);
}
