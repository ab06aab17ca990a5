package com.sollevio.mobile;

final class RegistrationInput {
    private RegistrationInput() {
    }

    /** A password has at least 10 characters, as its hint says. */
    static boolean password(String value) {
        return value != null && value.codePointCount(0, value.length()) >= 10;
    }
}
