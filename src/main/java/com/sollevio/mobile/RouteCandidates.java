/*
 * Wraps one route candidate's country code, set once by its constructor.
 */
package com.sollevio.mobile;

final class RouteCandidates {
    private RouteCandidates() {
    }

    static final class Route {
        final String country;

        Route(String country) {
            this.country = country;
        }
    }
}
