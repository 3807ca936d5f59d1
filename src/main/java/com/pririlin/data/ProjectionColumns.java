/*
 * Holds column lists for queries: either a table's own columns, or aliased columns of joins. The
 * join lists qualify names that several tables share, such as _id, which SQLite would reject as
 * ambiguous. They alias each result to the plain name CursorMapper looks up with getColumnIndex.
 * In lessonColumns, the werd joined as wN appears as columns ending in N, for N from 1 to 5. Order
 * within a group doesn't matter, because the mappers look columns up by name.
 */
package com.pririlin.data;

/**
 * Provide arrays of all table columns and also arrays of columns for joins
 */
public final class ProjectionColumns {

    // columns of the connection table
    public static String[] connectionColumns = {
            "_id",
            "first_name",
            "last_name",
            "picture",
            "bio",
            "my_tutors",
            "city",
            "country",
            "organization_logo",
            "connection_status"
    };

    // columns for all lesson joins
    public static String[] lessonColumns = {
            "lesson._id AS _id",
            "created_at",

            "w1.from_surah AS from_surah1" ,
            "w1.like_count AS like_count1" ,
            "w1.from_ayah AS from_ayah1" ,
            "w1.to_surah AS to_surah1" ,
            "w1.to_ayah AS to_ayah1" ,
            "w1.grade AS grade1" ,
            "w1.remarks AS remarks1" ,

            "w2.like_count AS like_count2" ,
            "w2.from_surah AS from_surah2" ,
            "w2.from_ayah AS from_ayah2" ,
            "w2.to_surah AS to_surah2" ,
            "w2.to_ayah AS to_ayah2" ,
            "w2.grade AS grade2" ,
            "w2.remarks AS remarks2" ,

            "w3.like_count AS like_count3" ,
            "w3.from_surah AS from_surah3" ,
            "w3.from_ayah AS from_ayah3" ,
            "w3.to_surah AS to_surah3" ,
            "w3.to_ayah AS to_ayah3" ,
            "w3.grade AS grade3" ,
            "w3.remarks AS remarks3" ,

            "w4.like_count AS like_count4" ,
            "w4.from_surah AS from_surah4" ,
            "w4.from_ayah AS from_ayah4" ,
            "w4.to_surah AS to_surah4" ,
            "w4.to_ayah AS to_ayah4" ,
            "w4.grade AS grade4" ,
            "w4.remarks AS remarks4" ,

            "w5.like_count AS like_count5" ,
            "w5.from_surah AS from_surah5" ,
            "w5.from_ayah AS from_ayah5" ,
            "w5.to_surah AS to_surah5" ,
            "w5.to_ayah AS to_ayah5" ,
            "w5.grade AS grade5" ,
            "w5.remarks AS remarks5" ,

            "student_id",
            "tutor_id",
            "read_at"
    };
    /**
     * Only the four range columns, the same set CursorMapper.werdFromCursor reads with suffix 1.
     * The query must still join werd under the alias w1.
     */
    public static String[] werd1Columns = {
            "w1.from_surah AS from_surah1" ,
            "w1.from_ayah AS from_ayah1" ,
            "w1.to_surah AS to_surah1" ,
            "w1.to_ayah AS to_ayah1"
    };
    /**
     * Same shape as werd1Columns, for the werd joined as w2; werd3Columns below does the same for
     * w3.
     */
    public static String[] werd2Columns = {
            "w2.from_surah AS from_surah2" ,
            "w2.from_ayah AS from_ayah2" ,
            "w2.to_surah AS to_surah2" ,
            "w2.to_ayah AS to_ayah2"
    };
    public static String[] werd3Columns = {
            "w3.from_surah AS from_surah3" ,
            "w3.from_ayah AS from_ayah3" ,
            "w3.to_surah AS to_surah3" ,
            "w3.to_ayah AS to_ayah3"
    };

    // columns for chat join
    public static String[] chatJoinColumns = {
            "chat_rooms._id AS _id",
            "chat_rooms.users_id AS users_id",
            "chat_messages.message_id AS message_id",
            "chat_messages.chat_id AS chat_id",
            "chat_messages.sender_id AS sender_id",
            "chat_messages.message AS message",
            "chat_messages.sent_at AS sent_at",
            "chat_messages.is_read AS is_read",
            "chat_messages.status AS status",
    };

    /**
     * Plain names for a query on chat_rooms alone, read by chatRoomFromCursor.
     */
    public static String[] chatRoomColumns = {
            "_id",
            "users_id"
    };

    /**
     * Unlike chatJoinColumns, _id here is the chat_messages row's own key.
     */
    public static String[] chatMessageColumns = {
            "_id",
            "message_id",
            "chat_id",
            "sender_id",
            "message",
            "sent_at",
            "is_read",
            "status",
    };


}
