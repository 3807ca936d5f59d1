/*
 * Converts model objects into ContentValues whose keys are the column names DatabaseHelper
 * creates, for inserting into and updating the local SQLite tables. Each method builds a new
 * ContentValues from one object. CursorMapper reads the same names back, so keys must stay in step
 * with the CREATE TABLE statements and with those reads. Only werdToValues can return null, so its
 * callers have to check the result before inserting.
 */
package com.pririlin.data;

import android.content.ContentValues;

import com.pririlin.data.model.ChatMessage;
import com.pririlin.data.model.ChatRoom;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.data.model.Werd;

/**
 * Provide a set of handy methods to transform a Java object to ContentValues
 */
public final class ContentValuesMapper {

    /**
     * Builds a full myProfile row, including _id and api_key. An insert whose values hold a key
     * that names no column fails, so every key here must match a column in DatabaseHelper.
     */
    public static ContentValues profileToValues(MyProfile myProfile) {

        // 19 fields
        ContentValues myProfileValues = new ContentValues();
        myProfileValues.put("_id", myProfile.id);
        myProfileValues.put("email", myProfile.email);
        myProfileValues.put("first_name", myProfile.getFirstName());
        myProfileValues.put("last_name", myProfile.getLastName());
        myProfileValues.put("user_type", myProfile.userType);
        myProfileValues.put("picture", myProfile.getPicture());
        myProfileValues.put("bio", myProfile.getBio());
        myProfileValues.put("my_tutors", myProfile.getMyTutors());
        myProfileValues.put("gender",myProfile.getGender());
        myProfileValues.put("city",myProfile.getCity());
        myProfileValues.put("country",myProfile.getCountry());
        myProfileValues.put("organization",myProfile.getOrganization());
        myProfileValues.put("organization_logo",myProfile.getOrganizationLogo());
        myProfileValues.put("phone_number",myProfile.getPhoneNumber());
        myProfileValues.put("accepts_new",myProfile.acceptsNew);
        myProfileValues.put("loves_count",myProfile.lovesCount);
        myProfileValues.put("verified",myProfile.verified);
        myProfileValues.put("api_key",myProfile.apiKey);
        myProfileValues.put("last_synced",myProfile.getLastSynced());

        return myProfileValues;
    }

    /**
     * Leaves out _id, email, api_key and organization_logo. When these values are passed to an
     * update, those stored columns stay as they are and the others are rewritten.
     */
    public static ContentValues profileUpdateValues(MyProfile myProfile) {

        // 15 fields
        ContentValues myProfileValues = new ContentValues();
        myProfileValues.put("first_name", myProfile.getFirstName());
        myProfileValues.put("last_name", myProfile.getLastName());
        myProfileValues.put("user_type", myProfile.userType);
        myProfileValues.put("picture", myProfile.getPicture());
        myProfileValues.put("bio", myProfile.getBio());
        myProfileValues.put("my_tutors", myProfile.getMyTutors());
        myProfileValues.put("gender",myProfile.getGender());
        myProfileValues.put("city",myProfile.getCity());
        myProfileValues.put("country",myProfile.getCountry());
        myProfileValues.put("organization",myProfile.getOrganization());
        myProfileValues.put("phone_number",myProfile.getPhoneNumber());
        myProfileValues.put("accepts_new",myProfile.acceptsNew);
        myProfileValues.put("loves_count",myProfile.lovesCount);
        myProfileValues.put("verified",myProfile.verified);
        myProfileValues.put("last_synced",myProfile.getLastSynced());

        return myProfileValues;
    }

    /**
     * Matches the connection table column for column, including _id, so the object's id becomes
     * the row's primary key.
     */
    public static ContentValues connectionToValues(User connection) {

        // 10 fields
        ContentValues connectionValues = new ContentValues();
        connectionValues.put("_id", connection.id);
        connectionValues.put("first_name", connection.getFirstName());
        connectionValues.put("last_name", connection.getLastName());
        connectionValues.put("picture", connection.getPicture());
        connectionValues.put("bio",connection.getBio());
        connectionValues.put("my_tutors",connection.getMyTutors());
        connectionValues.put("city",connection.getCity());
        connectionValues.put("country",connection.getCountry());
        connectionValues.put("organization_logo",connection.getOrganizationLogo());
        connectionValues.put("connection_status",connection.connectionStatus);

        return connectionValues;
    }

    /**
     * Holds only the lesson table's read_at column, so an update made with it changes nothing else
     * in the row.
     */
    public static ContentValues readAtValues(String readAt) {
        ContentValues readAtValues = new ContentValues();
        readAtValues.put("read_at", readAt);
        return readAtValues;
    }
    /**
     * type picks one of the lesson's five werds and is stored as lesson_type: 1 recite, 2
     * memorize, 3 revise, 4 next memorize, 5 next revise. CursorMapper appends these same numbers
     * to its column aliases. There is no default branch, so any type outside 1..5 leaves werd null
     * and the method returns null.
     */
    public static ContentValues werdToValues(FullLesson lesson, int type) {

        ContentValues werdValues = new ContentValues();
        Werd werd = null;
        switch (type){
            case 1: werd = lesson.reciteWerd;
                break;
            case 2: werd = lesson.memorizeWerd;
                break;
            case 3: werd = lesson.reviseWerd;
                break;
            case 4: werd = lesson.nextMemorizeWerd;
                break;
            case 5: werd = lesson.nextReviseWerd;
                break;
        }

        // Nothing is put unless the werd exists and hasFromSurah() is true, so a caller gets
        // either a complete set or null, never a partly filled one.
        if(werd != null && werd.hasFromSurah()) {
            werdValues.put("lesson_id", lesson.lessonId);
            // For example, type 3 with a revise werd stores lesson_type 3 next to the lesson's
            // lessonId. These two columns are the only link from a werd row to its lesson.
            werdValues.put("lesson_type", type);
            werdValues.put("from_surah", werd.fromSurah);
            werdValues.put("from_ayah", werd.fromAyah);
            werdValues.put("to_surah", werd.toSurah);
            werdValues.put("to_ayah", werd.toAyah);
            werdValues.put("grade", werd.grade);
            werdValues.put("remarks", werd.remarks);
            werdValues.put("like_count",werd.likesCount);
            return werdValues;
        }
        return null;
    }

    /**
     * Includes _id, so the room keeps the given id as its primary key. users_id is stored as a
     * single text value.
     */
    public static ContentValues chatRoomToValues(ChatRoom chatRoom) {
        ContentValues values = new ContentValues();
        values.put("_id", chatRoom.id);
        values.put("users_id", chatRoom.usersIds);
        return values;

    }

    /**
     * Leaves _id out, so on insert SQLite assigns the chat_messages primary key. The message's own
     * id goes in the separate message_id column.
     */
    public static ContentValues chatMessageToValues(ChatMessage message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.messageId);
        values.put("chat_id", message.chatId);
        values.put("sender_id", message.senderId);
        values.put("message", message.message);
        values.put("sent_at", message.sentAt);
        values.put("is_read", message.isRead);
        values.put("status", message.status);
        return values;
    }
}
