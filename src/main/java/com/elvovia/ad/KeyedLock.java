/*
 * Serializes runnables that share a string key while letting different keys run in parallel. A
 * counted monitor per key is created on first use and removed when its last user finishes.
 */
package com.elvovia.ad;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class KeyedLock {

    private final HashMap<String, AtomicInteger> locks = new HashMap<>();

    public KeyedLock() {

    }

    public final void runExclusive(String key, Runnable runnable) {
        AtomicInteger lock;
        synchronized (locks) {
            if (locks.containsKey(key)) {
                lock = locks.get(key);
                lock.incrementAndGet();
            } else {
                lock = new AtomicInteger(1);
                locks.put(key, lock);
            }
        }
        // Held outside the map lock so other keys are not blocked meanwhile.
        synchronized (lock) {
            runnable.run();
        }
        synchronized (locks) {
            if (lock.decrementAndGet() == 0) {
                locks.remove(key);
            }
        }
    }

}
