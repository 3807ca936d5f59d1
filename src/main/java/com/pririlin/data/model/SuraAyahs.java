/*
 * Groups a sura number with a list of ayah numbers. The constructor stores the caller's list
 * reference itself, so later changes by the caller show through ayahList.
 */
package com.pririlin.data.model;

import java.util.List;

@SuppressWarnings("unused")
public final class SuraAyahs {

    public int suraNumber;
    public List<Integer> ayahList;

    public SuraAyahs(int suraNumber, List<Integer> ayahList) {
        this.suraNumber = suraNumber;
        this.ayahList = ayahList;
    }

    @Override
    public final String toString() {
        return "Pririlin{" +
                "suraNumber=" + suraNumber +
                ", ayahList=" + ayahList +
                '}';
    }
}
