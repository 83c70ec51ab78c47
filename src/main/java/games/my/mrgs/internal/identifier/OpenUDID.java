/*
 * Keeps one random id for this install in private shared preferences. It creates the id on first
 * use and reads it back after that. It also gives a device id built from ANDROID_ID.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.UUID;

/**
 * The id kept for this install: made once, then read back.
 */
public final class OpenUDID {
    private static final String PREFERENCES = "openudid_prefs";
    private static final String KEY = "openudid";
    private static final OpenUDID INSTANCE = new OpenUDID();

    private OpenUDID() {}

    public static OpenUDID getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two first calls cannot each create and store a different id.
     */
    public synchronized void retrieveOpenUDID(Context context, Consumer<String> callback) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String openUDID = preferences.getString(KEY, null);
        if (openUDID == null) {
            // The dashes are removed, so the id is 32 hex characters: 36 characters minus 4
            // dashes.
            openUDID = UUID.randomUUID().toString().replace("-", "");
            // commit writes before the callback runs, so the id is on disk before any caller sees
            // it.
            preferences.edit().putString(KEY, openUDID).commit();
        }
        callback.accept(openUDID);
    }

    /**
     * ANDROID_ID as DeviceUtils gives it (none while anonymization is on), or a random UUID.
     */
    public String generateDeviceIdDefault(Context context) {
        String androidId = DeviceUtils.getAndroidId();
        // The fallback UUID keeps its dashes and is not stored, so each call without ANDROID_ID
        // returns a different value.
        return MRGSStringUtils.isNotEmpty(androidId) ? androidId : UUID.randomUUID().toString();
    }
}
