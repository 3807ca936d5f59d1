/*
 * Holds a label with a count, read by Gson from the item and count keys, and also serves as a
 * Comparator of such objects.
 */
package com.pririlin.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;

public class ItemCount implements Serializable, Comparator {

    @SerializedName("item")
    public String item;

    @SerializedName("count")
    public int count;

    // Sorts by descending count
    @Override
    public int compare(Object o1, Object o2) {
        // Throws ClassCastException for arguments that are not ItemCount. Counts 3 and 7 give 7 -
        // 3 = 4, so the second sorts first.
        ItemCount first = (ItemCount) o1;
        return ((ItemCount) o2).count - first.count;
    }

    public ItemCount() {
    }

    public ItemCount(String item) {
        this.item = item;
        this.count = 0;
    }

    /**
     * Splits item on ";": isSecond takes the second part, otherwise the first. A null item gives
     * "", and text without ";" comes back whole.
     */
    public final String getItemPart(boolean isSecond) {
        if (item == null) {
            return "";
        }
        if (!item.contains(";")) {
            return item;
        }
        if (isSecond) {
            return item.split(";")[1];
        }
        return item.split(";")[0];
    }
}
