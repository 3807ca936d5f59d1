/*
 * Constant content URIs for the provider's authority, one per path its UriMatcher registers; the
 * fulllessons and full_chat_rooms parents serve joined reads, their children serve writes.
 */
package com.pririlin.content_provider;

import android.net.Uri;

public final class ProviderUris {

    // URIs
    public static final Uri myProfileUri = Uri.parse("content://com.pririlin.provider/myprofile");
    public static final Uri connectionsUri = Uri.parse("content://com.pririlin.provider/connections");
    public static final Uri fullLessonsUri = Uri.parse("content://com.pririlin.provider/fulllessons");
    /**
     * lesson_id is a literal segment, not an id slot; appending an id yields an unmatched URI.
     */
    public static final Uri lessonIdUri = Uri.parse("content://com.pririlin.provider/fulllessons/lesson_id");
    public static final Uri werdUri = Uri.parse("content://com.pririlin.provider/fulllessons/werd");
    public static final Uri fullChatRoomsUri = Uri.parse("content://com.pririlin.provider/full_chat_rooms");
    public static final Uri chatRoomsUri = Uri.parse("content://com.pririlin.provider/full_chat_rooms/chat_rooms");
    public static final Uri chatMessagesUri = Uri.parse("content://com.pririlin.provider/full_chat_rooms/chat_messages");
}
