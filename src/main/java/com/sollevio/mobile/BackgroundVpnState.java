package com.sollevio.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/** The profile GvVpnService may start again without the app, as an always-on start does. */
final class BackgroundVpnState {
    private final SharedPreferences preferences;

    BackgroundVpnState(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("background_vpn", Context.MODE_PRIVATE);
    }

    void save(String profile) {
        preferences.edit().putString("profile", profile).commit();
    }

    String profile() {
        return preferences.getString("profile", null);
    }

    void clear() {
        preferences.edit().clear().commit();
    }
}
