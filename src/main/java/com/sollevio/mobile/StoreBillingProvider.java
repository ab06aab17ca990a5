/*
 * Factory for a StoreSubscriptions stub whose load, buy and restore report UNAVAILABLE and whose
 * close does nothing.
 */
package com.sollevio.mobile;

import android.app.Activity;

/** Default provider: every request reports the store as unavailable. */
public final class StoreBillingProvider {
    private StoreBillingProvider() {}

    /**
     * The listener is called synchronously on the caller's thread before each method returns, and
     * requestedPlan does not affect the result.
     */
    public static StoreSubscriptions create(Activity activity, ApiTransport api,
            String packageName, StoreSubscriptions.Listener listener) {
        return new StoreSubscriptions() {
            @Override
            public void load() {
                listener.status(StoreSubscriptions.Status.UNAVAILABLE);
            }

            @Override
            public void buy(String requestedPlan) {
                listener.status(StoreSubscriptions.Status.UNAVAILABLE);
            }

            @Override
            public void restore() {
                listener.status(StoreSubscriptions.Status.UNAVAILABLE);
            }

            @Override
            public void close() {
            }
        };
    }
}
