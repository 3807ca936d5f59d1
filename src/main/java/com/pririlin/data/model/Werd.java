/*
 * Holds a range from a sura and ayah to a sura and ayah, with a grade, remarks and like count as
 * Gson reads them, and renders the range as styled text. A fromSurah of 0 means no range is set;
 * hasFromSurah reports this, and FullLesson uses it for its status digits.
 */
package com.pririlin.data.model;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.google.gson.annotations.SerializedName;
import com.pririlin.R;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class Werd implements Serializable {

    @SerializedName("fromsurah")
    public int fromSurah = 0;

    @SerializedName("fromayah")
    public int fromAyah = 0;

    @SerializedName("tosurah")
    public int toSurah = 0;

    @SerializedName("toayah")
    public int toAyah = 0;

    @SerializedName("grade")
    public String grade = "";

    @SerializedName("remarks")
    public String remarks = "";

    @SerializedName("likes_count")
    public int likesCount;

    /**
     * Repeats the field initializer values, and likesCount stays 0.
     */
    public Werd() {
        this.fromSurah = 0;
        this.fromAyah = 0;
        this.toSurah = 0;
        this.toAyah = 0;

        this.grade = "";
        this.remarks = "";
    }

    /**
     * The sura and ayah fields keep their initializer value 0, so the result has no range and
     * hasFromSurah returns false.
     */
    public Werd(String grade, String remarks) {
        this.grade = grade;
        this.remarks = remarks;
        this.likesCount = 0;
    }

    /**
     * A null argument is ignored and the current grade stays; setRemarks below treats null the
     * same way.
     */
    public final void setGrade(String grade) {
        if (grade == null) {
            return;
        }
        this.grade = grade;
    }

    public final void setRemarks(String remarks) {
        if (remarks == null) {
            return;
        }
        this.remarks = remarks;
    }

    public final SpannableStringBuilder buildDescription(Context context) {
        // Returns null unless both suras lie in 1..114, which also keeps the suraNames index below
        // in range. Ayahs are not checked.
        if (fromSurah <= 0 || fromSurah > 114 || toSurah <= 0 || toSurah > 114) {
            return null;
        }
        String description;
        // Sura n maps to suraNames[n - 1], so the array must follow sura numbering.
        String[] suraNames = context.getResources().getStringArray(R.array.sura_names);
        if (fromSurah == toSurah) {
            // same sura on both ends
            description = String.format(
                    context.getString(R.string.werd_description),
                    suraNames[fromSurah - 1],
                    fromAyah,
                    toAyah);
        } else {
            // range spans two suras
            description = String.format(
                    context.getString(R.string.werd_description_different_sura),
                    suraNames[fromSurah - 1],
                    fromAyah,
                    suraNames[toSurah - 1],
                    toAyah);
        }
        SpannableStringBuilder longDescription = new SpannableStringBuilder(description);
        ForegroundColorSpan fcsRed = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.lesson_item_sura_highlight));
        // The to_word string is compiled as a regular expression, so its characters are read as
        // regex syntax, and only its first case-insensitive match is colored.
        Pattern toWordPattern = Pattern.compile(context.getString(R.string.to_word), Pattern.CASE_INSENSITIVE);
        Matcher toWordMatcher = toWordPattern.matcher(description);
        if (toWordMatcher.find()) {
            // SPAN_INCLUSIVE_INCLUSIVE makes text later inserted at either edge of the match take
            // the color too.
            longDescription.setSpan(fcsRed, toWordMatcher.start(), toWordMatcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return longDescription;
    }

    @Override
    public String toString() {
        return "Werd{" +
                "fromSurah=" + fromSurah +
                ", fromAyah=" + fromAyah +
                ", toSurah=" + toSurah +
                ", toAyah=" + toAyah +
                ", grade='" + grade + '\'' +
                ", remarks='" + remarks + '\'' +
                ", likes_count='" + likesCount + '\'' +
                '}';
    }

    /**
     * Only fromSurah is checked, so a range with toSurah set but fromSurah 0 still counts as
     * unset.
     */
    public final boolean hasFromSurah() {
        return fromSurah != 0;
    }
}
