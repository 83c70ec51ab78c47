/*
 * Keeps the current user id in the user defaults and sends user facts to the server as queued
 * requests. Each request has the action in its GET part and the data in its POST part. setUserId
 * also passes the new id to every tracking bridge that MRGServiceImpl registered.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUser;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

public final class MRGSUsersImpl extends MRGSUsers {
    /**
     * The empty string stands for no current user. Both logout and setUserId(null) store it.
     */
    private static final String CURRENT_USER_ID = "MRGSCurrentUserId";

    @NonNull
    @Override
    public String generateUserIdentifier() {
        return MRGS.generateUniqueId();
    }

    @Nullable
    @Override
    public MRGSUser getCurrentUser() {
        String userId = getCurrentUserId();
        return userId != null ? new MRGSUser(userId) : null;
    }

    /**
     * Kept in the user defaults, so the current user survives a restart.
     */
    @Nullable
    @Override
    public String getCurrentUserId() {
        String userId = MRGS.getUserDefaults(CURRENT_USER_ID, "");
        // An empty stored value comes back as null, so callers never see an empty id.
        return MRGSStringUtils.isNotEmpty(userId) ? userId : null;
    }

    @NonNull
    @Override
    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(getCurrentUserId());
    }

    @Override
    public void logoutCurrentUser() {
        // Only the stored id is cleared. No request is queued and the bridges are not told.
        MRGS.setUserDefaults(CURRENT_USER_ID, "");
    }

    @Override
    public void setUserId(@Nullable String id) {
        // A null id is stored as an empty string, which logs the user out. The userLogin request
        // still carries null and each bridge hears null.
        MRGS.setUserDefaults(CURRENT_USER_ID, id == null ? "" : id);
        send("userLogin", new MRGSMap("userId", id));
        // The cast assumes that MRGService.getInstance is this SDK's MRGServiceImpl. The bridges
        // are those whose modules started in startModules.
        for (MobTrackingBridge bridge : ((MRGServiceImpl) MRGService.getInstance()).getTrackingBridges()) {
            bridge.onNewUserId(id);
        }
    }

    @Override
    public void sendUserJsonData(@NonNull String jsonData) {
        send("userData", new MRGSMap("data", jsonData));
    }

    @Override
    public void setEmail(@Nullable String email) {
        send("userEmail", new MRGSMap("email", email));
    }

    @Override
    public void markUserAsCheater(int mrgServiceId, int reasonId) {
        // The overload without data sends an empty string as the data field.
        markUserAsCheater(mrgServiceId, reasonId, "");
    }

    @Override
    public void markUserAsCheater(int mrgServiceId, int reasonId, @NonNull String dataJson) {
        send("userCheater", new MRGSMap("mrgServiceId", mrgServiceId)
                .addObject("reasonId", reasonId)
                .addObject("data", dataJson));
    }

    private static void send(String action, MRGSMap post) {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action));
        request.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
