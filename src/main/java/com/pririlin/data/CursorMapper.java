/*
 * Reads the current row of a cursor into model objects, the reverse of ContentValuesMapper. Every
 * method finds columns by name with getColumnIndex and never moves the cursor. The caller must
 * position it on a row first, and its projection must carry the names read here, either plain
 * table columns or the aliases in ProjectionColumns. In lesson rows each werd's columns end in a
 * number from 1 to 5. lessonFromCursor rebuilds all five werds from one row; werdFromCursor
 * rebuilds a single werd's range.
 */
package com.pririlin.data;

import android.database.Cursor;

import com.pririlin.data.model.ChatMessage;
import com.pririlin.data.model.ChatRoom;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.data.model.Werd;

/**
 * Provide a set of handy methods to transform a data cursor to a Java object
 */
public final class CursorMapper {

    /**
     * Reads all 19 myProfile columns. getColumnIndex returns -1 for a name that is not in the
     * projection, so the cursor must include every one of them, for instance by querying myProfile
     * with a null projection, which returns all columns.
     */
    public static MyProfile profileFromCursor(Cursor myProfileCursor) {
        int id = myProfileCursor.getInt(myProfileCursor.getColumnIndex("_id"));
        String email = myProfileCursor.getString(myProfileCursor.getColumnIndex("email"));
        String firstName = myProfileCursor.getString(myProfileCursor.getColumnIndex("first_name"));
        String lastName = myProfileCursor.getString(myProfileCursor.getColumnIndex("last_name"));
        int userType = myProfileCursor.getInt(myProfileCursor.getColumnIndex("user_type"));
        String picture = myProfileCursor.getString(myProfileCursor.getColumnIndex("picture"));
        String bio = myProfileCursor.getString(myProfileCursor.getColumnIndex("bio"));
        String myTutors = myProfileCursor.getString(myProfileCursor.getColumnIndex("my_tutors"));
        String gender = myProfileCursor.getString(myProfileCursor.getColumnIndex("gender"));
        String city = myProfileCursor.getString(myProfileCursor.getColumnIndex("city"));
        String country = myProfileCursor.getString(myProfileCursor.getColumnIndex("country"));
        String phoneNumber = myProfileCursor.getString(myProfileCursor.getColumnIndex("phone_number"));
        String organization = myProfileCursor.getString(myProfileCursor.getColumnIndex("organization"));
        String organizationLogo = myProfileCursor.getString(myProfileCursor.getColumnIndex("organization_logo"));
        int acceptsNew = myProfileCursor.getInt(myProfileCursor.getColumnIndex("accepts_new"));
        int lovesCount = myProfileCursor.getInt(myProfileCursor.getColumnIndex("loves_count"));
        int verified = myProfileCursor.getInt(myProfileCursor.getColumnIndex("verified"));
        String apiKey = myProfileCursor.getString(myProfileCursor.getColumnIndex("api_key"));
        String lastSynced = myProfileCursor.getString(myProfileCursor.getColumnIndex("last_synced"));

        // MyProfile's constructor takes phoneNumber right after picture, not in the order the
        // columns are read above. Follow the constructor's parameter order when adding fields.
        return new MyProfile(id,email,firstName,lastName,userType,picture,phoneNumber,bio,myTutors,
                                    gender,city,country,organization,organizationLogo,acceptsNew,
                                    lovesCount,verified,apiKey,lastSynced);
    }

    /**
     * Expects the ten names in ProjectionColumns.connectionColumns, which are the columns of the
     * connection table.
     */
    public static User connectionFromCursor(Cursor connectionCursor) {

        int id = connectionCursor.getInt(connectionCursor.getColumnIndex("_id"));
        String firstName = connectionCursor.getString(connectionCursor.getColumnIndex("first_name"));
        String lastName = connectionCursor.getString(connectionCursor.getColumnIndex("last_name"));
        String picture = connectionCursor.getString(connectionCursor.getColumnIndex("picture"));
        String bio = connectionCursor.getString(connectionCursor.getColumnIndex("bio"));
        String myTutors= connectionCursor.getString(connectionCursor.getColumnIndex("my_tutors"));
        String city = connectionCursor.getString(connectionCursor.getColumnIndex("city"));
        String country = connectionCursor.getString(connectionCursor.getColumnIndex("country"));
        String organizationLogo = connectionCursor.getString(connectionCursor.getColumnIndex("organization_logo"));
        int connectionStatus = connectionCursor.getInt(connectionCursor.getColumnIndex("connection_status"));

        return new User(id,firstName,lastName,picture,bio,myTutors,
                city,country,organizationLogo,connectionStatus);
    }

    /**
     * Fills only the surah and ayah range of one werd; grade, remarks and likesCount keep whatever
     * a new Werd holds. It needs a projection such as werd1Columns, whose aliases carry the same
     * suffix as type.
     */
    public static Werd werdFromCursor(Cursor lessonCursor, int type) {
        Werd werd = new Werd();
        // The int is appended to the name, so type 2 reads from_surah2, from_ayah2, to_surah2 and
        // to_ayah2.
        werd.fromSurah = lessonCursor.getInt(lessonCursor.getColumnIndex("from_surah"+type));
        werd.fromAyah = lessonCursor.getInt(lessonCursor.getColumnIndex("from_ayah"+type));
        werd.toSurah = lessonCursor.getInt(lessonCursor.getColumnIndex("to_surah"+type));
        werd.toAyah = lessonCursor.getInt(lessonCursor.getColumnIndex("to_ayah"+type));
        return werd;
    }

    /**
     * Builds a lesson from one row of a lessonColumns projection, where the werds joined as w1 to
     * w5 appear under suffixed aliases. The suffixes are the lesson_type numbers written by
     * ContentValuesMapper.werdToValues.
     */
    public static FullLesson lessonFromCursor(Cursor lessonCursor) {

        int id = lessonCursor.getInt(lessonCursor.getColumnIndex("_id"));
        String createdAt = lessonCursor.getString(lessonCursor.getColumnIndex("created_at"));


        // All five werds are created before any read, so the FullLesson built below never gets a
        // null werd from this method, even when every read fails.
        Werd reciteWerd = new Werd();
        Werd memorizeWerd = new Werd();
        Werd reviseWerd = new Werd();
        Werd nextMemorizeWerd = new Werd();
        Werd nextReviseWerd = new Werd();

        // a werd whose columns are missing or empty is left partly filled
        try {

            // "from_surah"+1 concatenates to from_surah1, the alias lessonColumns gives to
            // w1.from_surah.
            reciteWerd.fromSurah = lessonCursor.getInt(lessonCursor.getColumnIndex("from_surah"+1));
            reciteWerd.fromAyah = lessonCursor.getInt(lessonCursor.getColumnIndex("from_ayah"+1));
            reciteWerd.toSurah = lessonCursor.getInt(lessonCursor.getColumnIndex("to_surah"+1));
            reciteWerd.toAyah = lessonCursor.getInt(lessonCursor.getColumnIndex("to_ayah"+1));

            reciteWerd.setGrade(lessonCursor.getString(lessonCursor.getColumnIndex("grade" + 1)));
            reciteWerd.setRemarks(lessonCursor.getString(lessonCursor.getColumnIndex("remarks" + 1)));
            // like_count is read as a string and parsed. If it is null or not a number,
            // Integer.parseInt throws and the empty catch swallows the exception. Because it is
            // read last, the range, grade and remarks already set stay on the werd.
            reciteWerd.likesCount = Integer.parseInt(
                            lessonCursor.getString(lessonCursor.getColumnIndex("like_count" + 1))
            );
        }catch(Exception e){
        }

        // Each werd has its own try block, so a failure in one werd's columns stops only that
        // werd, and the later werds are still read.
        try {
            memorizeWerd.fromSurah = lessonCursor.getInt(lessonCursor.getColumnIndex("from_surah" + 2));
            memorizeWerd.fromAyah = lessonCursor.getInt(lessonCursor.getColumnIndex("from_ayah" + 2));
            memorizeWerd.toSurah = lessonCursor.getInt(lessonCursor.getColumnIndex("to_surah" + 2));
            memorizeWerd.toAyah = lessonCursor.getInt(lessonCursor.getColumnIndex("to_ayah" + 2));
            memorizeWerd.setGrade(lessonCursor.getString(lessonCursor.getColumnIndex("grade" + 2)));
            memorizeWerd.setRemarks(lessonCursor.getString(lessonCursor.getColumnIndex("remarks" + 2)));
            memorizeWerd.likesCount = Integer.parseInt(
                            lessonCursor.getString(lessonCursor.getColumnIndex("like_count" + 2))
            );
        }catch(Exception e){
        }

        try {
            reviseWerd.fromSurah = lessonCursor.getInt(lessonCursor.getColumnIndex("from_surah" + 3));
            reviseWerd.fromAyah = lessonCursor.getInt(lessonCursor.getColumnIndex("from_ayah" + 3));
            reviseWerd.toSurah = lessonCursor.getInt(lessonCursor.getColumnIndex("to_surah" + 3));
            reviseWerd.toAyah = lessonCursor.getInt(lessonCursor.getColumnIndex("to_ayah" + 3));
            reviseWerd.setGrade(lessonCursor.getString(lessonCursor.getColumnIndex("grade" + 3)));
            reviseWerd.setRemarks(lessonCursor.getString(lessonCursor.getColumnIndex("remarks" + 3)));
            reviseWerd.likesCount = Integer.parseInt(
                            lessonCursor.getString(lessonCursor.getColumnIndex("like_count" + 3))
            );
        } catch(Exception e){
        }

        try {
            nextMemorizeWerd.fromSurah = lessonCursor.getInt(lessonCursor.getColumnIndex("from_surah" + 4));
            nextMemorizeWerd.fromAyah = lessonCursor.getInt(lessonCursor.getColumnIndex("from_ayah" + 4));
            nextMemorizeWerd.toSurah = lessonCursor.getInt(lessonCursor.getColumnIndex("to_surah" + 4));
            nextMemorizeWerd.toAyah = lessonCursor.getInt(lessonCursor.getColumnIndex("to_ayah" + 4));
            nextMemorizeWerd.setGrade(lessonCursor.getString(lessonCursor.getColumnIndex("grade" + 4)));
            nextMemorizeWerd.setRemarks(lessonCursor.getString(lessonCursor.getColumnIndex("remarks" + 4)));
            nextMemorizeWerd.likesCount = Integer.parseInt(
                            lessonCursor.getString(lessonCursor.getColumnIndex("like_count" + 4))
            );
        } catch(Exception e){
        }

        try {
            nextReviseWerd.fromSurah = lessonCursor.getInt(lessonCursor.getColumnIndex("from_surah" + 5));
            nextReviseWerd.fromAyah = lessonCursor.getInt(lessonCursor.getColumnIndex("from_ayah" + 5));
            nextReviseWerd.toSurah = lessonCursor.getInt(lessonCursor.getColumnIndex("to_surah" + 5));
            nextReviseWerd.toAyah = lessonCursor.getInt(lessonCursor.getColumnIndex("to_ayah" + 5));
            nextReviseWerd.setGrade(lessonCursor.getString(lessonCursor.getColumnIndex("grade" + 5)));
            nextReviseWerd.setRemarks(lessonCursor.getString(lessonCursor.getColumnIndex("remarks" + 5)));
            nextReviseWerd.likesCount = Integer.parseInt(
                            lessonCursor.getString(lessonCursor.getColumnIndex("like_count" + 5))
            );
        } catch(Exception e){
        }

        // These lines run after all five try blocks, so they are reached even when werd columns
        // fail. A failure here is not caught and leaves the method.
        int studentId = lessonCursor.getInt(lessonCursor.getColumnIndex("student_id"));
        int tutorId = lessonCursor.getInt(lessonCursor.getColumnIndex("tutor_id"));
        String readAt = lessonCursor.getString(lessonCursor.getColumnIndex("read_at"));

        // The werds go into the constructor in suffix order 1 to 5: recite, memorize, revise, next
        // memorize, next revise.
        return new FullLesson(id,reciteWerd,memorizeWerd,reviseWerd,nextMemorizeWerd,nextReviseWerd,
                createdAt,studentId,tutorId,readAt);
    }

    /**
     * Works on a chat_rooms query and on a chatJoinColumns join alike, since the join aliases the
     * room's _id and users_id to these same names.
     */
    public static ChatRoom chatRoomFromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String usersIds = cursor.getString(cursor.getColumnIndex("users_id"));

        return new ChatRoom(id,usersIds);
    }

    /**
     * On a chatJoinColumns cursor, the _id read here is the chat_rooms id, because that projection
     * aliases chat_rooms._id as _id. On a chat_messages query it is the message row's own key.
     */
    public static ChatMessage chatMessageFromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        int messageId = cursor.getInt(cursor.getColumnIndex("message_id"));
        int chatId = cursor.getInt(cursor.getColumnIndex("chat_id"));
        int senderId = cursor.getInt(cursor.getColumnIndex("sender_id"));
        String message = cursor.getString(cursor.getColumnIndex("message"));
        String sentAt = cursor.getString(cursor.getColumnIndex("sent_at"));
        int isRead = cursor.getInt(cursor.getColumnIndex("is_read"));
        int status = cursor.getInt(cursor.getColumnIndex("status"));

        return new ChatMessage(id,messageId,chatId,senderId,message,sentAt,isRead,status);

    }
}
