/*
 * Immutable holder for two values, created through the static of factory.
 */
package com.elvovia.ad;

final class Pair<T1, T2> {
    final T1 first;
    final T2 second;

    private Pair(T1 t1, T2 t2) {
        this.first = t1;
        this.second = t2;
    }

    static <T1, T2> Pair<T1, T2> of(T1 t1, T2 t2) {
        return new Pair<T1, T2>(t1, t2);
    }
}
