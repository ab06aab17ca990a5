package com.sollevio.mobile;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;
import java.util.Set;

/** The app speaks the device locale's language when it knows it, and English otherwise. */
final class AppLanguage {
    private static final Set<String> WEBSITE = Set.of(
            "ar", "de", "es", "fa", "fr", "hi", "id", "ja", "ko", "pt", "ru", "th", "tr", "vi");

    private AppLanguage() {
    }

    static Locale locale(Context context) {
        Locale device = context.getResources().getConfiguration().getLocales().get(0);
        return "en".equals(supported(device)) ? Locale.ENGLISH : device;
    }

    static String supported(Locale locale) {
        if (locale == null) return "en";
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String region = locale.getCountry();
            return "Hant".equals(locale.getScript()) || (locale.getScript().isEmpty()
                    && Set.of("TW", "HK", "MO").contains(region)) ? "zh-Hant" : "zh-Hans";
        }
        return WEBSITE.contains(language) ? language : "en";
    }

    static String text(Context context, int resource) {
        return context.getString(resource);
    }

    static boolean isRtl(Context context) {
        return TextUtils.getLayoutDirectionFromLocale(locale(context)) == View.LAYOUT_DIRECTION_RTL;
    }

    static String renderKey(Context context) {
        return supported(locale(context));
    }
}
