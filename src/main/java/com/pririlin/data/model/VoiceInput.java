/*
 * Parses spoken text of the form "<sura> <ayah> - <sura> <ayah>" into sura text and an ayah number
 * for each end. It also holds match results that other code fills in through the public suggested
 * and similarity fields. An ayah field holds -1 when its end did not have the expected shape and
 * -2 when the token is not an integer. The capped getters clip ayahs to the suggested sura's
 * count, and isComplete tells whether both ends parsed.
 */
package com.pririlin.data.model;

import android.content.Context;

import com.pririlin.util.QuranText;

@SuppressWarnings("unused")
public final class VoiceInput {

    public Context context;
    public String fromSuraText;
    public int suggestedFromSura;
    public int similarityFromSura;
    public int fromAyah;

    public String toSuraText;
    public int suggestedToSura;
    public int similarityToSura;
    public int toAyah;

    public String input;

    public VoiceInput(Context context, String input) {

        this.context = context;
        this.fromSuraText = "";
        this.fromAyah = -1;
        this.suggestedFromSura = -1;
        this.similarityFromSura = 0;

        this.toSuraText = "";
        this.toAyah = -1;
        this.suggestedToSura = -1;
        this.similarityToSura = 0;

        this.input = input;
        // expected form "<sura> <ayah> - <sura> <ayah>"
        String[] splits = input.split("-");
        // Input with no hyphen, or with more than one, leaves every field at its default, so a
        // sura name containing a hyphen cannot parse.
        if (splits.length != 2) {
            return;
        }
        String from = splits[0].trim();
        // Splitting on single spaces means a doubled space creates an empty word and changes the
        // count, which leaves that end unparsed.
        String[] fromWords = from.split(" ");
        if (fromWords.length == 2) {
            this.fromSuraText = fromWords[0];
            try {
                this.fromAyah = Integer.parseInt(fromWords[1]);
            } catch (NumberFormatException ignored) {
                this.fromAyah = -2;
            }
        }
        String to = splits[1].trim();
        String[] toWords = to.split(" ");
        if (toWords.length == 2) {
            this.toSuraText = toWords[0];
            try {
                this.toAyah = Integer.parseInt(toWords[1]);
            } catch (NumberFormatException ignored) {
                this.toAyah = -2;
            }
        } else if (toWords.length == 1) {
            // form "<sura> <ayah> - <ayah>", same sura on both ends
            this.toSuraText = this.fromSuraText;
            // For example, "Baqarah 5 - 10" gives fromSuraText Baqarah, fromAyah 5, toSuraText
            // Baqarah and toAyah 10. If the from end failed to parse, toSuraText copies its empty
            // text.
            try {
                this.toAyah = Integer.parseInt(to);
            } catch (NumberFormatException ignored) {
                this.toAyah = -2;
            }
        }
    }

    /**
     * Clips only upward. When suggestedFromSura is set, a fromAyah above QuranText.getAyahCount
     * for that sura becomes that count, while -1, -2 and in-range values pass through unchanged.
     * With no suggestion (-1), nothing is clipped.
     */
    public final int getFromAyahCapped() {
        if (suggestedFromSura != -1) {
            int ayahCount = QuranText.getAyahCount(this.suggestedFromSura);
            if (fromAyah > ayahCount) {
                return ayahCount;
            }
        }
        return fromAyah;
    }

    public final int getToAyahCapped() {
        if (suggestedToSura != -1) {
            int ayahCount = QuranText.getAyahCount(this.suggestedToSura);
            if (toAyah > ayahCount) {
                return ayahCount;
            }
        }
        return toAyah;
    }

    /**
     * Integer mean of the two similarity scores, truncated, so 75 and 80 give 77.
     */
    public final int getAverageSimilarity() {
        return (similarityFromSura + similarityToSura) / 2;
    }

    /**
     * Requires both sura texts to be non-empty and both ayahs positive, so the -1 and -2 markers
     * count as incomplete. The suggested suras are not checked.
     */
    public final boolean isComplete() {
        if (fromSuraText.isEmpty() || toSuraText.isEmpty()) {
            return false;
        }
        return fromAyah > 0 && toAyah > 0;
    }

    @Override
    public final String toString() {
        return "VoiceInput{" +
                "fromSuraVoiceText='" + fromSuraText + '\'' +
                ", suggestedFromSura=" + suggestedFromSura +
                ", similarityFromSura=" + similarityFromSura +
                ", fromAyah=" + fromAyah +
                ", toSuraVoiceText='" + toSuraText + '\'' +
                ", suggestedToSura=" + suggestedToSura +
                ", similarityToSura=" + similarityToSura +
                ", toAyah=" + toAyah +
                '}';
    }
}
