/*
 * Holds one lesson between a tutor and a student: five Werd ranges (recite, memorize, revise, next
 * memorize, next revise), plus creation and viewed timestamps as strings. The Werd fields have no
 * SerializedName, so Gson matches them by field name. The no-argument constructor fills each Werd
 * with an empty one, so the derived methods can read them when the JSON omits a key. getLikeCount,
 * getStatusCode, getCreatedDate and isViewed compute their results from these fields on every
 * call.
 */
package com.pririlin.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("unused")
public class FullLesson implements Serializable {

    @SerializedName("id")
    public int lessonId;

    public Werd reciteWerd;

    public Werd memorizeWerd;

    public Werd reviseWerd;

    public Werd nextMemorizeWerd;

    public Werd nextReviseWerd;

    @SerializedName("createdate")
    public String createdAt;

    @SerializedName("studentid")
    public int studentId;

    @SerializedName("tutorid")
    public int tutorId;

    @SerializedName("viewed")
    public String readAt;

    public FullLesson() {
        this.reciteWerd = new Werd("", "");
        this.memorizeWerd = new Werd("", "");
        this.reviseWerd = new Werd("", "");
        this.nextMemorizeWerd = new Werd("", "");
        this.nextReviseWerd = new Werd("", "");
    }

    public FullLesson(int lessonId,
                      Werd reciteWerd,
                      Werd memorizeWerd,
                      Werd reviseWerd,
                      Werd nextMemorizeWerd,
                      Werd nextReviseWerd,
                      String createdAt,
                      int studentId,
                      int tutorId,
                      String readAt) {
        this.lessonId = lessonId;
        this.reciteWerd = reciteWerd;
        this.memorizeWerd = memorizeWerd;
        this.reviseWerd = reviseWerd;
        this.nextMemorizeWerd = nextMemorizeWerd;
        this.nextReviseWerd = nextReviseWerd;
        this.createdAt = createdAt;
        this.studentId = studentId;
        this.tutorId = tutorId;
        this.readAt = readAt;
    }

    public final int getLikeCount() {
        // Sums the likes of the recite, memorize and revise werds only; the two next werds do not
        // count. For example, 2 + 0 + 3 gives 5.
        int likeCount = reciteWerd.likesCount + memorizeWerd.likesCount + reviseWerd.likesCount;
        return likeCount;
    }

    // One digit per werd, "1" when it has a from-surah set
    public final String getStatusCode() {
        // Digits follow field order: recite, memorize, revise, next memorize, next revise. A
        // lesson with only recite and revise set yields "10100".
        String statusCode = "";
        if (reciteWerd.hasFromSurah())
            statusCode += "1";
        else
            statusCode += "0";
        if (memorizeWerd.hasFromSurah())
            statusCode += "1";
        else
            statusCode += "0";
        if (reviseWerd.hasFromSurah())
            statusCode += "1";
        else
            statusCode += "0";
        if (nextMemorizeWerd.hasFromSurah())
            statusCode += "1";
        else
            statusCode += "0";
        if (nextReviseWerd.hasFromSurah())
            statusCode += "1";
        else
            statusCode += "0";
        return statusCode;
    }

    public final Date getCreatedDate() {
        // Parses createdAt with the pattern yyyy-MM-dd HH:mm:ss in the default time zone and
        // locale, and builds a new formatter on each call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        // Any exception from parsing is caught and printed, and the method then returns null, so
        // callers must handle a null Date.
        try {
            date = simpleDateFormat.parse(createdAt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    public final boolean isViewed() {
        // A null or empty viewed timestamp means not yet viewed; any other text counts as viewed.
        if (readAt == null) {
            return false;
        }
        return !readAt.isEmpty();
    }

    @Override
    public String toString() {
        return "FullLesson{" +
                "id=" + lessonId +
                ", reciteWerd=" + reciteWerd +
                ", memorizeWerd=" + memorizeWerd +
                ", reviseWerd=" + reviseWerd +
                ", nextMemorizeWerd=" + nextMemorizeWerd +
                ", nextReviseWerd=" + nextReviseWerd +
                ", createdAt='" + createdAt + '\'' +
                ", studentId=" + studentId +
                ", tutorId=" + tutorId +
                ", readAt='" + readAt + '\'' +
                '}';
    }
}
