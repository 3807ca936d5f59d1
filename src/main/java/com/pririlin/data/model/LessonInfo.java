/*
 * Carries a summary of one lesson as Gson reads it: the student's first name and location, the
 * werd type, the surah, and the like and verse counters.
 */
package com.pririlin.data.model;

import com.google.gson.annotations.SerializedName;

public final class LessonInfo {

    @SerializedName("lessonid")
    public int lessonId;

    @SerializedName("werdtype")
    public int werdType;

    @SerializedName("surah")
    public String surah;

    @SerializedName("stufirstname")
    private String studentFirstName;

    @SerializedName("gender")
    public String gender;

    @SerializedName("stucountry")
    public String studentCountry;

    @SerializedName("stucity")
    public String studentCity;

    @SerializedName("createdate")
    public String createdAt;

    @SerializedName("likeCount")
    public int likeCount;

    @SerializedName("liked")
    public int liked;

    @SerializedName("verses_count")
    public int versesCount;

    /**
     * studentFirstName is private, so it is read through this getter, which maps a missing name to
     * "".
     */
    public final String getStudentFirstName() {
        return studentFirstName == null ? "" : studentFirstName;
    }
}
