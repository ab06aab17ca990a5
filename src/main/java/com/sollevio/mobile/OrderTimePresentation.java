/*
 * Formats an ISO-8601 instant for display in the given zone and locale, as year/month/day, 24-hour
 * time and a numeric offset such as +08:00 (or Z at zero offset). Any missing argument or
 * unparseable instant yields an empty string.
 */
package com.sollevio.mobile;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class OrderTimePresentation {

    private OrderTimePresentation() {
    }

    static String local(String instant, ZoneId zone, Locale locale) {
        if (instant == null || instant.isBlank() || zone == null || locale == null) {
            return "";
        }
        try {
            return DateTimeFormatter.ofPattern("yyyy/M/d HH:mm XXX", locale)
                    .withZone(zone)
                    .format(Instant.parse(instant));
        } catch (DateTimeException exception) {
            return "";
        }
    }
}
