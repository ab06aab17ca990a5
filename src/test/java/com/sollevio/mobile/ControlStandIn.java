package com.sollevio.mobile;

import android.content.Context;

import com.sollevio.stubs.AndroidKeyStoreProvider;
import com.sollevio.stubs.ControlApiStandIn;
import com.sollevio.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The control API stand-in and the device's keystore, as a test of a signed-in app needs them. */
final class ControlStandIn {
    private ControlStandIn() {
    }

    /** A fresh app process on a device with its keystore, the stand-in answering: signed out. */
    static Context start() throws Exception {
        AndroidKeyStoreProvider.install();
        ControlApiStandIn.start();
        restart();
        return RuntimeEnvironment.getApplication();
    }

    /** The app's process ends: only what SecureSession stored remains. */
    static void restart() {
        ReflectionHelpers.setStaticField(SecureSession.class, "activeLogin", null);
    }

    /** The sign-in token the stand-in issued to the seed account with this account_name. */
    static String token(String name) throws Exception {
        JSONArray accounts = new JSONObject(Files.readString(
                new File("stubs/host/com/sollevio/stubs/control-api-seed.json").toPath()))
                .getJSONArray("accounts");
        for (int index = 0; index < accounts.length(); index++) {
            JSONObject account = accounts.getJSONObject(index);
            if (account.getString("account_name").equals(name)) return account.getString("token");
        }
        throw new IllegalArgumentException(name);
    }

    /** Signs in as the app's sign-in would: the issued token saved with SecureSession. */
    static String signIn(Context context, String name, String identity) throws Exception {
        String token = token(name);
        new SecureSession(context).save(token, identity);
        return token;
    }

    /** The last code the stand-in mailed to this address, read from its outbox. */
    static String mailedCode(String address) throws Exception {
        List<String> lines = Files.readAllLines(new File(StandInServer.dir(), "outbox.txt").toPath());
        for (int index = lines.size() - 1; index >= 0; index--) {
            if (lines.get(index).startsWith("to=" + address + " ")) {
                return lines.get(index).replaceAll(".* code=(\\d{6}) .*", "$1");
            }
        }
        throw new AssertionError("Nothing mailed to " + address);
    }
}
