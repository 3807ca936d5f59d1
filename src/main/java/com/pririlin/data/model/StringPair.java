/*
 * Holds two mutable String values, first and second, with equality left to Object identity.
 */
package com.pririlin.data.model;

@SuppressWarnings("unused")
public final class StringPair {

    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
