package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * The integration report: what each part found, what it recommends and its settings.
 */
public final class MRGSIntegrationCheckResult {
    private final String integrationResult;
    private final String recommendations;
    private final String settings;

    public MRGSIntegrationCheckResult(@NonNull String integrationResult, @NonNull String recommendations, @NonNull String settings) {
        this.integrationResult = integrationResult;
        this.recommendations = recommendations;
        this.settings = settings;
    }

    @NonNull
    public String getIntegrationResult() {
        return integrationResult;
    }

    @NonNull
    public String getRecommendations() {
        return recommendations;
    }

    @NonNull
    public String getSettings() {
        return settings;
    }

    @NonNull
    @Override
    public String toString() {
        return "Results:\n" + integrationResult + "\nRecommendations:\n" + recommendations + "\nSettings:\n" + settings;
    }
}
