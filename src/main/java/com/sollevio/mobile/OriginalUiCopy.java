/*
 * Serves localized UI strings and information documents from two bundled JSON assets. Each asset
 * is read once under the class lock and cached, with a 4 MiB cap. Its top level is keyed by
 * language, with "en" as the fallback block. Any failure, including a load or parse error,
 * surfaces as IllegalStateException.
 */
package com.sollevio.mobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

final class OriginalUiCopy {

    private static JSONObject original;
    private static JSONObject documents;

    private OriginalUiCopy() {
    }

    /**
     * Maps the app's supported language to the asset key, where zh-Hans is stored as "zh".
     */
    static String languageKey(Locale locale) {
        String language = AppLanguage.supported(locale);
        return "zh-Hans".equals(language) ? "zh" : language;
    }

    static synchronized String text(Context context, String key) {
        try {
            if (original == null) {
                try (InputStream input = context.getAssets().open("original-ui-copy.json")) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        // The size is checked before each write, so the buffer never grows past 4
                        // MiB; an oversized asset fails instead of being parsed.
                        if (output.size() + count > 4 * 1024 * 1024) {
                            throw new IOException("Original copy too large");
                        }
                        output.write(buffer, 0, count);
                    }
                    // The cache is assigned only after a full read and parse, so a failed attempt
                    // is retried on the next call.
                    original = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            String language = languageKey(AppLanguage.locale(context));
            JSONObject selected = original.optJSONObject(language);
            if (selected == null) {
                selected = original.getJSONObject("en");
            }
            // A key missing from the selected language returns the key itself rather than failing.
            // The "en" block is used only when the whole language block is absent.
            return selected.optString(key, key);
        } catch (Exception exception) {
            throw new IllegalStateException("Confirmed UI copy unavailable", exception);
        }
    }

    /**
     * Unlike text, a missing document name throws through getJSONObject and is wrapped like any
     * other failure.
     */
    static synchronized JSONObject document(Context context, String name) {
        try {
            if (documents == null) {
                try (InputStream input = context.getAssets().open("original-information.json")) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (output.size() + count > 4 * 1024 * 1024) {
                            throw new IOException("Original information too large");
                        }
                        output.write(buffer, 0, count);
                    }
                    documents = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            String language = languageKey(AppLanguage.locale(context));
            JSONObject selected = documents.optJSONObject(language);
            if (selected == null) {
                selected = documents.getJSONObject("en");
            }
            return selected.getJSONObject(name);
        } catch (Exception exception) {
            throw new IllegalStateException("Confirmed information unavailable", exception);
        }
    }
}
