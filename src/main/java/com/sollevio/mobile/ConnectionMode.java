/*
 * Maps stored mode strings to SMART or GLOBAL; any other string, null included, yields INVALID,
 * whose empty value and valid() result mark it unusable.
 */
package com.sollevio.mobile;

public enum ConnectionMode {
    GLOBAL("global"),
    SMART("smart"),
    INVALID("");

    public final String value;
    ConnectionMode(String v) { value = v; }
    public boolean valid() { return this != INVALID; }

    public static ConnectionMode from(String v) {
        if (SMART.value.equals(v)) return SMART;
        if (GLOBAL.value.equals(v)) return GLOBAL;
        return INVALID;
    }
}
