package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SDK's shared helpers: time, user defaults, hashing, the HTTP form of requests and the
 * encoding of its local files.
 */
public final class MRGS {
    private static final String USER_DEFAULTS = "MRGService";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private MRGS() {}

    public static int timeUnix() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private static SharedPreferences userDefaults() {
        return MRGService.getAppContext().getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
    }

    public static boolean getUserDefaults(String key, boolean defaultValue) {
        return userDefaults().getBoolean(key, defaultValue);
    }

    public static String getUserDefaults(String key, String defaultValue) {
        return userDefaults().getString(key, defaultValue);
    }

    public static void setUserDefaults(String key, boolean value) {
        userDefaults().edit().putBoolean(key, value).apply();
    }

    public static void setUserDefaults(String key, String value) {
        userDefaults().edit().putString(key, value).apply();
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String generateUniqueId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * key=value pairs joined by &, values URL-encoded; a nested map gives key[sub]=value and a
     * list key[index]=value.
     */
    public static String formatForHTTP(Map<?, ?> params, String prefix) {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<?, ?> entry : params.entrySet()) {
                String key = prefix == null ? String.valueOf(entry.getKey()) : prefix + "[" + entry.getKey() + "]";
                append(builder, key, entry.getValue());
            }
        }
        return builder.toString();
    }

    private static void append(StringBuilder builder, String key, Object value) {
        String part;
        if (value instanceof Map) {
            part = formatForHTTP((Map<?, ?>) value, key);
        } else if (value instanceof List) {
            StringBuilder items = new StringBuilder();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                append(items, key + "[" + i + "]", list.get(i));
            }
            part = items.toString();
        } else {
            try {
                part = key + "=" + URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        if (part.isEmpty()) {
            return;
        }
        if (builder.length() > 0) {
            builder.append('&');
        }
        builder.append(part);
    }

    public static byte[] encode(byte[] data, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (Exception e) {
            MRGSLog.error("MRGS.encode failed", e);
            return null;
        }
    }

    /**
     * Null for data that this key can't read.
     */
    public static byte[] decode(byte[] data, byte[] key) {
        if (data == null || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            MRGSLog.d("MRGS.decode couldn't read the data, cause: " + e);
            return null;
        }
    }

    private static SecretKeySpec secretKey(byte[] key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
