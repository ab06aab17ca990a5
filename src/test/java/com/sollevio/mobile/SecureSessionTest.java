/*
 * Checks SecureSession's storage of the login, the account-deletion receipt and the device id. It
 * installs an Android keystore provider and inspects the gv-session preferences file directly.
 * ControlStandIn.restart runs before and after every test, and inside tests between steps where
 * only what was written to storage should survive. A value still there after it was stored; one
 * that vanishes lived only in memory.
 */
package com.sollevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.sollevio.stubs.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSessionTest {
    /**
     * Two request ids in UUID form, the shape DeletionProgress accepts.
     */
    private static final String FIRST = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final String SECOND = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    private Context context;
    private SharedPreferences stored;

    @Before
    public void device() {
        // The provider is installed before any session is created, so sealing works in the test
        // sandbox.
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        stored = context.getSharedPreferences("gv-session", Context.MODE_PRIVATE);
        ControlStandIn.restart();
    }

    /** Static state outlives a test in its sandbox: leave no login to the next one. */
    @After
    public void signOut() {
        ControlStandIn.restart();
    }

    @Test
    public void keepSessionDecidesWhetherTheLoginOutlivesTheProcess() throws Exception {
        SecureSession session = new SecureSession(context);
        // With keep-session on, the token is stored but never as plain text in the preferences.
        // After a restart, a new instance reads back both token and email.
        session.setKeepSession(true);
        session.save("kept-token", "ada@example.org");
        assertFalse(stored.getAll().toString().contains("kept-token"));
        ControlStandIn.restart();
        assertEquals("kept-token", new SecureSession(context).token());
        assertEquals("ada@example.org", new SecureSession(context).email());

        // Turning keep-session off removes the stored token and identity entries, while the
        // running instance still returns the token. A later save lasts only until restart, after
        // which token and email read empty.
        session.setKeepSession(false);
        assertFalse(stored.contains("token") || stored.contains("identity"));
        assertEquals("kept-token", session.token());
        session.save("running-token", "bo@example.org");
        assertEquals("running-token", session.token());
        ControlStandIn.restart();
        assertEquals("", session.token());
        assertEquals("", session.email());
    }

    @Test
    public void plaintextEmailIsMovedIntoSealedForm() throws Exception {
        SecureSession session = new SecureSession(context);
        session.setKeepSession(true);
        // The sealed identity pair is replaced by a plaintext email key. After a restart, email()
        // returns it and the plaintext key is gone. A second restart still reads it, so it was
        // rewritten in sealed form, and keep-session stays on.
        session.save("old-token", "");
        stored.edit().remove("identity").remove("identity-iv").putString("email", "Old@Example.org").commit();
        ControlStandIn.restart();
        assertEquals("Old@Example.org", session.email());
        assertEquals("old-token", session.token());
        assertFalse(stored.contains("email"));
        ControlStandIn.restart();
        assertEquals("Old@Example.org", session.email());
        assertTrue(session.keepSession());
    }

    @Test
    public void oneDeletionReceiptAtATimeClearedOnlyByItsRequest() throws Exception {
        SecureSession session = new SecureSession(context);
        // A request that is not in UUID form is refused when constructed.
        assertThrows(IllegalArgumentException.class,
                () -> new SecureSession.DeletionProgress("not-a-request", "token", "ada@example.org"));
        // The stored email has a leading space and capitals. The current-account check below still
        // matches the trimmed lower-case login, so the comparison ignores both.
        session.saveDeletionProgress(new SecureSession.DeletionProgress(FIRST, "token", " Ada@Example.org"));
        // Only one receipt is held at a time; a second save throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> session.saveDeletionProgress(
                new SecureSession.DeletionProgress(SECOND, "token", "ada@example.org")));
        session.save("token", "ada@example.org");
        assertTrue(session.deletionPendingForCurrent());
        // A login with another token and email is not the account with the pending deletion.
        session.save("other", "bo@example.org");
        assertFalse(session.deletionPendingForCurrent());
        // clear leaves the receipt in place; only clearDeletionProgress with the receipt's own
        // request id removes it and returns true.
        session.clear();
        assertFalse(session.clearDeletionProgress(SECOND));
        assertEquals(FIRST, session.deletionProgress().request());
        assertTrue(session.clearDeletionProgress(FIRST));
        assertNull(session.deletionProgress());

        // Once the receipt is gone, writing only a deletion-progress-iv entry makes both reading
        // and saving a new receipt throw IllegalStateException.
        stored.edit().putString("deletion-progress-iv", "AAAA").commit();
        assertThrows(IllegalStateException.class, session::deletionProgress);
        assertThrows(IllegalStateException.class, () -> session.saveDeletionProgress(
                new SecureSession.DeletionProgress(SECOND, "token", "ada@example.org")));
    }

    @Test
    public void deviceIdIsAStableHashOfTheAndroidId() throws Exception {
        SecureSession session = new SecureSession(context);
        // The id is android- plus 64 lowercase hex characters. It is the same across instances for
        // one ANDROID_ID, changes with another, and a blank ANDROID_ID throws.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = session.deviceId();
        assertTrue(id.matches("android-[0-9a-f]{64}"));
        assertEquals(id, new SecureSession(context).deviceId());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "1c2d3e4f5a6b7c8d");
        assertNotEquals(id, session.deviceId());
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, " ");
        assertThrows(IllegalStateException.class, session::deviceId);
    }
}
