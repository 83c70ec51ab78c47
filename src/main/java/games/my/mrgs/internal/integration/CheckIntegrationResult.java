/*
 * Carries the server's response map to the interceptors exactly as the constructor got it, with no
 * parsing.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSMap;

public final class CheckIntegrationResult {
    private final MRGSMap originalResponse;

    CheckIntegrationResult(MRGSMap originalResponse) {
        this.originalResponse = originalResponse;
    }

    public MRGSMap getOriginalResponse() {
        return originalResponse;
    }
}
