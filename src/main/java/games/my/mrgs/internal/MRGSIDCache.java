package games.my.mrgs.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

final class MRGSIDCache {
    private static final String GDPR_HASH = "MRGSGDPRHash";

    private MRGSIDCache() {}

    /**
     * The hash kept in the user defaults; nothing in this build writes one.
     */
    static Optional<String> getGDPRHash() {
        // An empty stored value counts as no hash, so the answer is empty rather than an empty
        // string.
        String hash = MRGS.getUserDefaults(GDPR_HASH, "");
        return MRGSStringUtils.isNotEmpty(hash) ? Optional.of(hash) : Optional.empty();
    }
}
