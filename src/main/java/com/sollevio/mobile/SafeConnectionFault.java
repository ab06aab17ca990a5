/*
 * Builds a one-line connection failure summary from a known phase, an identifier-shaped error
 * kind, and the fixed keywords found in the error text, without copying the text itself.
 */
package com.sollevio.mobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class SafeConnectionFault {
  private SafeConnectionFault() {
  }

  public static String summarize(String phase, String errorKind, String error) {
    Set<String> allowed = Set.of("checking", "selecting", "provisioning", "starting",
        "verifying", "connected", "blocked", "error", "stopping", "disconnected");
    // A null or unlisted phase becomes unknown.
    String safePhase = allowed.contains(phase == null ? "" : phase) ? phase : "unknown";
    // The kind must look like an identifier of at most 60 characters; anything else becomes
    // Unknown.
    String kind = errorKind != null && errorKind.matches("[A-Za-z_][A-Za-z0-9_]{0,59}")
        ? errorKind : "Unknown";
    String text = error == null ? "" : error.toLowerCase(Locale.ROOT);
    List<String> reasons = new ArrayList<>();
    String[] markers = {"x509", "certificate", "timeout", "deadline", "refused",
        "no such host", "eof", "reset", "tls", "configuration",
        "address already", "permission"};
    // Matching is a case-insensitive substring search reported in marker order. For example, "TLS
    // handshake timeout" gives reasons=timeout,tls. No matches leave "reasons=" empty.
    for (String marker : markers) if (text.contains(marker)) reasons.add(marker);
    return "stage=" + safePhase + " error=" + kind + " reasons=" + String.join(",", reasons);
  }
}
