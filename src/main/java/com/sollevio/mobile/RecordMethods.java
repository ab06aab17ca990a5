/*
 * Static helpers that compute record-style hashCode and toString values from a record's
 * components, with one hash overload per pattern of component types. Every hash folds left, h =
 * h*31 + hash(next), in int arithmetic that wraps silently on overflow.
 */
package com.sollevio.mobile;

import java.util.Objects;

public final class RecordMethods {
    /**
     * Int components enter unchanged and the long goes through Long.hashCode, which XORs its high
     * and low halves.
     */
    public static int hash(int first, int second, int third, int fourth, int fifth, long sixth) {
        return ((((first * 31 + second) * 31 + third) * 31 + fourth) * 31 + fifth) * 31 + Long.hashCode(sixth);
    }

    public static int hash(int first, int second, long third) {
        return (first * 31 + second) * 31 + Long.hashCode(third);
    }

    public static int hash(int first, long second, Object third) {
        return (first * 31 + Long.hashCode(second)) * 31 + Objects.hashCode(third);
    }

    public static int hash(long first, long second, Object third, Object fourth, Object fifth) {
        return (((Long.hashCode(first) * 31 + Long.hashCode(second)) * 31 + Objects.hashCode(third)) * 31
                + Objects.hashCode(fourth)) * 31 + Objects.hashCode(fifth);
    }

    /**
     * Example: "a" and "b" hash to 97 and 98, giving 97*31+98 = 3105; a null argument contributes
     * 0.
     */
    public static int hash(Object first, Object second) {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    public static int hash(Object first, Object second, Object third) {
        return (Objects.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third);
    }

    public static int hash(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        return ((((Objects.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third)) * 31
                + Objects.hashCode(fourth)) * 31 + Objects.hashCode(fifth)) * 31 + Objects.hashCode(sixth);
    }

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false; for example hash(true, 5L, 0L) is
     * (1231*31+5)*31+0 = 1183146.
     */
    public static int hash(boolean first, long second, long third) {
        return (Boolean.hashCode(first) * 31 + Long.hashCode(second)) * 31 + Long.hashCode(third);
    }

    public static int hash(boolean first, Object second) {
        return Boolean.hashCode(first) * 31 + Objects.hashCode(second);
    }

    public static int hash(boolean first, Object second, Object third) {
        return (Boolean.hashCode(first) * 31 + Objects.hashCode(second)) * 31 + Objects.hashCode(third);
    }

    public static int hash(boolean first, boolean second, Object third) {
        return (Boolean.hashCode(first) * 31 + Boolean.hashCode(second)) * 31 + Objects.hashCode(third);
    }

    public static int hash(boolean first, boolean second, Object third, Object fourth, Object fifth, Object sixth,
            Object seventh) {
        return (((((Boolean.hashCode(first) * 31 + Boolean.hashCode(second)) * 31 + Objects.hashCode(third)) * 31
                + Objects.hashCode(fourth)) * 31 + Objects.hashCode(fifth)) * 31 + Objects.hashCode(sixth)) * 31
                + Objects.hashCode(seventh);
    }

    /**
     * names is a semicolon-separated list matched by index to values, so values needs at least as
     * many entries as names; extras are ignored. Example: values {1, "x"} with names "a;b" on Item
     * gives "Item[a=1, b=x]".
     */
    public static String toString(Object[] values, Class type, String names) {
        // An empty names string yields no fields, giving just the simple name followed by "[]".
        String[] fieldNames = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder sb = new StringBuilder();
        sb.append(type.getSimpleName());
        sb.append("[");
        for (int i = 0; i < fieldNames.length; i++) {
            sb.append(fieldNames[i]);
            sb.append("=");
            sb.append(values[i]);
            // The separator goes only between fields, never after the last.
            if (i != fieldNames.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
