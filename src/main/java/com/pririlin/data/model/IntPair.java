/*
 * Holds two mutable int values, first and second, with equality left to Object identity.
 */
package com.pririlin.data.model;

@SuppressWarnings("unused")
public final class IntPair {

    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
