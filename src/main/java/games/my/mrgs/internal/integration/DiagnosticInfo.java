package games.my.mrgs.internal.integration;

/**
 * One part's share of the integration report.
 */
public abstract class DiagnosticInfo {

    public abstract String getIntegrationResult();

    public abstract String getRecommendations();

    public abstract String getSettingsInfo();

    public abstract boolean hasSettings();
}
