/*
 * Defines the contract for a store billing backend: callers load, buy by Offer key and restore,
 * while the Listener receives offer lists and Status updates. canBuy defaults to false.
 */
package com.sollevio.mobile;

import java.util.List;

public interface StoreSubscriptions {
    interface Listener {
        void offers(List<Offer> offers);

        void status(Status status);

        default void availabilityChanged() {
        }
    }

    enum Status { IDLE, LOADING, PREPARING, CONNECTION_REQUIRED, UNAVAILABLE, PENDING, VERIFYING, CONFIRMED, SYNCING, CANCELLED, ERROR }

    record Offer(String key, String title, String price) {}

    void load();

    default boolean canBuy(String offerKey) { return false; }

    void buy(String offerKey);

    void restore();

    void close();
}
