/*
 * Persists a technician id, API base URL and access token in private shared preferences, with the
 * token encrypted by an AES-GCM key held in the Android keystore. save encrypts and writes all
 * four values, load reads them back and decrypts, and clear or clearIfCurrent wipe the whole
 * preference file. Every non-private method is static synchronized on the class, so within one
 * process a save, load and clear never interleave, and clearIfCurrent can call load and clear
 * while holding the same lock.
 */
package cn.torrebex.technician.trajectory;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class TrajectoryAuthStore {
    private static final String PREFERENCES = "technician_trajectory_auth";
    private static final String KEY_ALIAS = "torrebex_technician_trajectory_auth_v1";
    private static final String CIPHER = "AES/GCM/NoPadding";

    record Config(String technicianId, String apiBaseUrl, String accessToken) {}

    private TrajectoryAuthStore() {}

    static synchronized void save(
        Context context, String technicianId, String apiBaseUrl, String accessToken) throws Exception
    {
        Cipher cipher = Cipher.getInstance(CIPHER);
        // Initialising without parameters lets the provider generate a fresh IV for this save; it
        // is read back with getIV() and stored beside the ciphertext because decryption needs the
        // same IV.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        byte[] encrypted = cipher.doFinal(accessToken.getBytes(StandardCharsets.UTF_8));
        // apply() writes to disk asynchronously, but the new values are visible at once to a later
        // load in this process.
        preferences(context).edit()
            .putString("technician_id", technicianId)
            .putString("api_base_url", trimTrailingSlash(apiBaseUrl))
            .putString("access_token", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString("access_token_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .apply();
    }

    static synchronized Config load(Context context) {
        SharedPreferences preferences = preferences(context);
        String technicianId = preferences.getString("technician_id", "");
        String apiBaseUrl = preferences.getString("api_base_url", "");
        String encryptedToken = preferences.getString("access_token", "");
        String iv = preferences.getString("access_token_iv", "");
        // Any missing or whitespace-only field, as on a fresh install or after clear, yields null
        // rather than a partial Config.
        if (isBlank(technicianId) || isBlank(apiBaseUrl) || isBlank(encryptedToken) || isBlank(iv)) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // 128 is the GCM tag length in bits; doFinal throws when the ciphertext, IV or key
            // does not match, which leads to the catch below.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            String token = new String(cipher.doFinal(Base64.decode(encryptedToken, Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
            return isBlank(token) ? null
                : new Config(technicianId, apiBaseUrl, token);
        } catch (Exception error) {
            // Stored data that cannot be decrypted is discarded and treated as signed out.
            clear(context);
            return null;
        }
    }

    static synchronized void clear(Context context) {
        preferences(context).edit().clear().apply();
    }

    /**
     * Clears the stored config only if it still equals the given one.
     */
    static synchronized void clearIfCurrent(Context context, Config candidate) {
        // Config is a record, so equals compares id, URL and decrypted token by value; when load
        // returns null, equals returns false and nothing is cleared.
        if (candidate.equals(load(context))) clear(context);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static SecretKey secretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.SecretKeyEntry existing = (KeyStore.SecretKeyEntry)
            keyStore.getEntry(KEY_ALIAS, null);
        // The key is created on first use under the fixed alias and reused afterwards, so stored
        // tokens stay decryptable while that keystore entry exists.
        if (existing != null) return existing.getSecretKey();

        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String trimTrailingSlash(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }
}
