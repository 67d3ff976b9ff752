/*
 * Holds three values of any types in public final fields, and compares and hashes by all three, so
 * equal triples work alike as map keys or set elements.
 */
package com.vallenex.android.utils;

import androidx.core.util.ObjectsCompat;

/**
 * Three values together, like Pair for two.
 */
public class Triple<A, B, C> {
    public final A first;
    public final B second;
    public final C third;

    public Triple(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Triple)) {
            return false;
        }
        Triple<?, ?, ?> triple = (Triple<?, ?, ?>) other;
        // Any field may be null; ObjectsCompat.equals counts two nulls as equal.
        return ObjectsCompat.equals(first, triple.first) && ObjectsCompat.equals(second, triple.second)
                && ObjectsCompat.equals(third, triple.third);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal triples always hash alike.
        return ObjectsCompat.hash(first, second, third);
    }

    @Override
    public String toString() {
        return "Triple{" + first + ", " + second + ", " + third + "}";
    }
}
