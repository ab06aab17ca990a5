/*
 * Looks up trial-offer text by key from the bundled JSON asset. The asset's "copy" object is
 * loaded on first use and cached for the process. Each key maps to per-language strings; zh-Hans
 * is looked up as "zh", and a missing language falls back to "en", then to an empty string.
 */
package com.sollevio.mobile;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class OriginalTrialCopy {

    private static JSONObject copy;

    static synchronized String text(Context context, String key) {
        if (copy == null) {
            // The cache is assigned only after a successful parse, so a failed load throws and is
            // retried on the next call.
            try (InputStream input = context.getAssets().open("trial-copy-original.json")) {
                JSONObject document = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                copy = document.getJSONObject("copy");
            } catch (Exception exception) {
                throw new IllegalStateException("Original trial text unavailable", exception);
            }
        }
        String language = AppLanguage.supported(AppLanguage.locale(context));
        if (language.equals("zh-Hans")) {
            language = "zh";
        }
        JSONObject values = copy.optJSONObject(key);
        // An unknown key is a caller error and throws, whereas a missing language is covered by
        // the fallback.
        if (values == null) {
            throw new IllegalArgumentException("Unknown original trial text");
        }
        return values.optString(language, values.optString("en"));
    }
}
