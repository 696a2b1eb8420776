package com.socdm.d.adgeneration.utils;

/** Counts failures; at the limit once the count has reached it. */
public class LimitCounter {
    private final int limit;
    private int count = 0;

    public LimitCounter(int limit) {
        this.limit = limit;
    }

    public void count() {
        count++;
    }

    public boolean isLimit() {
        return count >= limit;
    }

    public void reset() {
        count = 0;
    }
}
