/*
 * Checks MyTrackerDiagnostic without a server: it takes the diagnostic from MRGSIntegrationCheck,
 * gives it params with a non-numeric app id and feeds it a server answer by hand.
 */
package games.my.mrgs.my.tracker.internal;

import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.my.tracker.MRGSMyTrackerParams;

import org.junit.Test;

public class MyTrackerDiagnosticTest {

    @Test
    public void anInvalidAppIdIsReportedWithItsRecommendation() {
        MyTrackerDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(MyTrackerDiagnostic.class);
        diagnostic.setParams(MRGSMyTrackerParams.init("not-an-id"));
        // The answer flags the id invalid but has no empty_mytracker_app_id key, and the result
        // still reports the id as added to the console.
        diagnostic.onIntegrationResult(new MRGSMap("ivalid_mytracker_app_id", 1));

        assertTrue(diagnostic.getIntegrationResult().contains("isAppIdValid: false"));
        assertTrue(diagnostic.getIntegrationResult().contains("IsAppIdAddedToMRGSConsole: true"));
        assertTrue(diagnostic.getRecommendations().startsWith("MyTracker secret is incorrect."));
    }
}
