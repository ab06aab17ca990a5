/*
 * Serves localized trial-window text from a bundled asset JSON that is parsed once and cached in a
 * static field. Each lookup picks the entry for the app's supported language, mapping "zh-Hans" to
 * "zh", and falls back to "en".
 */
package com.sollevio.mobile;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class SignupWindowCopy {
    private static JSONObject source;

    /**
     * Synchronized so concurrent first calls parse the asset only once. On failure it throws and
     * leaves the cache null, so the next call tries again.
     */
    private static synchronized JSONObject source(Context context) {
        if (source == null) {
            try (InputStream input = context.getAssets().open("signup-window-canonical.json")) {
                source = new JSONObject(new String(
                    input.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception error) {
                throw new IllegalStateException("Confirmed signup copy unavailable", error);
            }
        }
        return source;
    }

    private static String language(Context context) {
        String locale = AppLanguage.supported(AppLanguage.locale(context));
        return locale.equals("zh-Hans") ? "zh" : locale;
    }

    /**
     * Falls back to the "en" array when the current language has none.
     */
    private static JSONArray row(Context context, String key) {
        JSONObject object = source(context).optJSONObject(key);
        JSONArray values = object.optJSONArray(language(context));
        return values != null ? values : object.optJSONArray("en");
    }

    /**
     * JSONArray.optString(int) returns "" for an index past the end, so an out-of-range index
     * yields empty text, not an exception.
     */
    static String label(Context context, int index) {
        return row(context, "labels").optString(index);
    }

    static String ended(Context context, int index) {
        return row(context, "ended").optString(index);
    }

    /**
     * Each language maps to one string here rather than an array.
     */
    static String suffix(Context context) {
        JSONObject object = source(context).optJSONObject("timeSuffix");
        return object.optString(language(context), object.optString("en"));
    }
}
