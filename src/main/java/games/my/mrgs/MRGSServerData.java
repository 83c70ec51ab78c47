package games.my.mrgs;

public final class MRGSServerData {

    private MRGSServerData() {}

    /**
     * Gets the server's answer to the device dictionary that the start sends.
     */
    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap serverData);
    }
}
