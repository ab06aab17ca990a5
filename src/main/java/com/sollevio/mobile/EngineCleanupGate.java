/*
 * Tracks owners whose engine cleanup failed; requireClear throws until each failed owner has been
 * released, and all methods share one lock.
 */
package com.sollevio.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

final class EngineCleanupGate {
    /**
     * Identity-based set, so two distinct owners that are equal by equals() are tracked and
     * released separately.
     */
    private final Set<Object> failed =
            Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    synchronized void failed(Object owner) {
        if (owner == null) throw new IllegalArgumentException("OWNER_REQUIRED");
        failed.add(owner);
    }

    synchronized void released(Object owner) { failed.remove(owner); }

    synchronized void requireClear() {
        if (!failed.isEmpty()) throw new IllegalStateException("PREVIOUS_ENGINE_CLEANUP_REQUIRED");
    }

    /**
     * Returns a copy, so callers can iterate it and call released without modifying the set they
     * are walking.
     */
    synchronized List<Object> owners() { return new ArrayList<>(failed); }
}
