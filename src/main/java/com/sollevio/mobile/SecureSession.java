/*
 * Keeps the signed-in token and account identity in a static in-memory copy and, when retention is
 * on, in private SharedPreferences sealed with AES-GCM under an Android Keystore key. Reads use
 * the in-memory ActiveLogin first and fall back to decrypting the stored values. The first token
 * read moves a plaintext "email" entry into encrypted form. A single encrypted deletion-progress
 * record can also be stored, and it must be cleared by its matching request before another is
 * saved. Methods lock on the instance, but activeLogin is static and shared by every instance.
 */
package com.sollevio.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class SecureSession {
    /**
     * key() looks the key up by this alias, so changing it makes key() generate a new key, and
     * every stored ciphertext would then fail GCM authentication.
     */
    private static final String ALIAS = "SolleVio.mobile.session.v1";
    /**
     * Static so all instances share one login. Volatile because each instance locks only itself,
     * so two instances can touch the field under different monitors.
     */
    private static volatile ActiveLogin activeLogin;
    private final SharedPreferences prefs;
    private final Context context;

    public SecureSession(Context c) {
        // Keeping only the application context means holding this object does not retain an
        // Activity.
        context = c.getApplicationContext();
        prefs = context.getSharedPreferences("gv-session", Context.MODE_PRIVATE);
    }

    /**
     * Loads the Keystore on every call. It creates a GCM, no-padding AES key under ALIAS only when
     * none exists, so the key persists across launches. Every encrypt and decrypt path calls this.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        // The cast relies on the alias holding a secret-key entry, which the branch above
        // guarantees for a fresh store.
        return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
    }

    /**
     * When the "keep-session" flag was never written, retention defaults to true only if an
     * encrypted token is already stored. A login saved before the flag existed therefore stays
     * retained.
     */
    public boolean keepSession() {
        return prefs.getBoolean("keep-session", prefs.contains("token"));
    }

    /**
     * Returns an uncommitted editor. Callers chain more edits and commit once, so the removal and
     * any flag change land in a single write.
     */
    private SharedPreferences.Editor removeStoredLogin() {
        return prefs.edit().remove("token").remove("iv").remove("email")
                .remove("identity").remove("identity-iv");
    }

    /**
     * Reads the current token and identity first, which may decrypt stored values and throw.
     * Enabling retention re-encrypts an existing token, or records just the flag when there is
     * none. Disabling it wipes the stored login and stores false. A failed commit throws
     * IllegalStateException.
     */
    public synchronized void setKeepSession(boolean keep) throws Exception {
        String token = token();
        String identity = email();
        if (keep) {
            // With no token there is nothing to encrypt, so only the flag is saved.
            if (token.isBlank()) {
                if (!prefs.edit().putBoolean("keep-session", true).commit())
                    throw new IllegalStateException("Could not save preference");
            } else {
                persist(token, identity, true);
            }
        } else if (!removeStoredLogin().putBoolean("keep-session", false).commit()) {
            throw new IllegalStateException("Could not clear retained login");
        }
        // Re-seeds the in-memory login so that turning retention off does not sign the user out of
        // the running app.
        if (!token.isBlank()) activeLogin = new ActiveLogin(token, identity);
    }

    /**
     * Writes to disk only when retention is on. Otherwise it wipes any older stored login so a
     * previous account is not left on disk. The in-memory copy is set last, so a failed persist or
     * commit throws before it changes.
     */
    public synchronized void save(String token, String identity) throws Exception {
        if (keepSession()) {
            persist(token, identity, true);
        } else if (!removeStoredLogin().commit()) {
            throw new IllegalStateException("Could not clear retained login");
        }
        activeLogin = new ActiveLogin(token, identity);
    }

    /**
     * Encrypts token and identity as two separate GCM messages and stores each ciphertext and IV
     * as unwrapped Base64. The same commit drops the plaintext "email" entry.
     */
    private void persist(String token, String identity, boolean keep) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] sealed = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        String tokenValue = Base64.encodeToString(sealed, Base64.NO_WRAP);
        String tokenIv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        // Re-initialising without parameters makes the cipher pick a fresh random IV. The token's
        // IV was already read above, and reusing one IV with the same key would break GCM.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String encryptedIdentity = Base64.encodeToString(
                cipher.doFinal(identity.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        if (!prefs.edit()
                .putBoolean("keep-session", keep)
                .putString("token", tokenValue)
                .putString("iv", tokenIv)
                .putString("identity", encryptedIdentity)
                .putString("identity-iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .remove("email").commit()) {
            throw new IllegalStateException("Could not save session");
        }
    }

    /**
     * Decrypts with a 128-bit tag and the stored IV, and returns "" when no token is stored.
     * Unlike email(), a decrypt or authentication failure propagates to the caller.
     */
    public synchronized String token() throws Exception {
        ActiveLogin active = activeLogin;
        if (active != null) return active.token();
        String encoded = prefs.getString("token", "");
        if (encoded.isEmpty()) return "";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
        String token = new String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
        // Migration: save() re-stores the token together with the plaintext email. Either
        // persist() removes "email", or, with retention off, the stored login is wiped. In both
        // cases activeLogin is set.
        if (prefs.contains("email")) save(token, prefs.getString("email", ""));
        // email() here returns the identity just set by save(), or decrypts the stored identity.
        activeLogin = new ActiveLogin(token, email());
        return token;
    }

    /**
     * Lookup order is memory, then the plaintext "email" entry, then the decrypted identity. Any
     * failure yields "" instead of throwing.
     */
    public synchronized String email() {
        ActiveLogin active = activeLogin;
        if (active != null) return active.identity();
        if (prefs.contains("email")) return prefs.getString("email", "");
        try {
            String encoded = prefs.getString("identity", "");
            if (encoded.isEmpty()) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(prefs.getString("identity-iv", ""), Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    public synchronized void clear() {
        clearConfirmed();
    }

    /**
     * Clears BackgroundVpnState, then the stored login. The in-memory login is dropped only after
     * a confirmed commit, so on failure the caller stays signed in and can retry. The keep-session
     * flag and deletion progress are left untouched.
     */
    synchronized boolean clearConfirmed() {
        new BackgroundVpnState(context).clear();
        boolean cleared = removeStoredLogin().commit();
        if (cleared) activeLogin = null;
        return cleared;
    }

    /**
     * Returns null when nothing is stored, but treats an IV without a record as corruption. The
     * plaintext is capped at 16384 bytes before JSON parsing. A missing field throws
     * JSONException, and the record constructor validates the values.
     */
    synchronized DeletionProgress deletionProgress() throws Exception {
        String encoded = prefs.getString("deletion-progress", "");
        String iv = prefs.getString("deletion-progress-iv", "");
        if (encoded.isEmpty()) {
            if (prefs.contains("deletion-progress-iv")) throw new IllegalStateException(
                    "Incomplete private deletion progress");
            return null;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(iv, Base64.NO_WRAP)));
        byte[] plain = cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP));
        if (plain.length > 16384)
            throw new IllegalStateException("Private progress size invalid");
        JSONObject saved = new JSONObject(new String(plain, StandardCharsets.UTF_8));
        return new DeletionProgress(saved.getString("request"),
                saved.getString("token"), saved.getString("identity"));
    }

    /**
     * Reports only whether each key exists, never its contents, for example
     * "record=true,iv=false".
     */
    synchronized String deletionProgressStorageState() {
        return "record=" + prefs.contains("deletion-progress")
                + ",iv=" + prefs.contains("deletion-progress-iv");
    }

    /**
     * Never overwrites. A readable existing record throws here, and an unreadable one makes
     * deletionProgress() throw, so either way the save is refused.
     */
    synchronized void saveDeletionProgress(DeletionProgress saved) throws Exception {
        if (deletionProgress() != null)
            throw new IllegalStateException("An original deletion request is already retained");
        JSONObject plain = new JSONObject()
                .put("request", saved.request())
                .put("token", saved.token())
                .put("identity", saved.identity());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String encoded = Base64.encodeToString(cipher.doFinal(
                plain.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        if (!prefs.edit()
                .putString("deletion-progress", encoded)
                .putString("deletion-progress-iv", Base64.encodeToString(
                        cipher.getIV(), Base64.NO_WRAP))
                .commit())
            throw new IllegalStateException("Private progress save unconfirmed");
    }

    /**
     * Removes the record only when its request equals the argument. Any read or decrypt failure
     * returns false and leaves the data in place.
     */
    synchronized boolean clearDeletionProgress(String request) {
        try {
            DeletionProgress saved = deletionProgress();
            return saved != null && saved.request().equals(request) && prefs.edit()
                    .remove("deletion-progress")
                    .remove("deletion-progress-iv")
                    .commit();
        } catch (Exception failure) {
            return false;
        }
    }

    /**
     * A blank current identity never matches. Otherwise both values are trimmed and compared
     * case-insensitively, so identities differing only in spacing or letter case count as the
     * same.
     */
    synchronized boolean deletionPendingForCurrent() throws Exception {
        DeletionProgress saved = deletionProgress();
        return saved != null && !email().isBlank()
                && saved.identity().trim().equalsIgnoreCase(email().trim());
    }

    /**
     * Prefixes ANDROID_ID with a fixed label and hashes it with SHA-256, returning "android-" plus
     * 64 lowercase hex digits. It throws when the ID is null or blank.
     */
    public String deviceId() throws Exception {
        String androidId = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isBlank()) {
            throw new IllegalStateException("Missing device identifier");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                ("gv.android.v1|" + androidId).getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder("android-");
        // Masking widens the signed byte to 0–255. For example, byte -1 becomes 255 and prints
        // "ff", keeping every byte at two digits.
        for (byte value : digest) output.append(String.format("%02x", value & 0xff));
        return output.toString();
    }

    private record ActiveLogin(String token, String identity) {}

    /**
     * Rejects null, blank or oversized values. request must be lowercase hex in 8-4-4-4-12 groups,
     * token at most 8192 chars and identity at most 320 chars.
     */
    record DeletionProgress(String request, String token, String identity) {
        DeletionProgress {
            if (request == null
                    || !request.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                    || token == null || token.isBlank()
                    || token.length() > 8192
                    || identity == null || identity.isBlank()
                    || identity.length() > 320)
                throw new IllegalArgumentException("Invalid private deletion progress");
        }
    }
}
