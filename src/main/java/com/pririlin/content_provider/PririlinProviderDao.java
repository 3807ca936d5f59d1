package com.pririlin.content_provider;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.pririlin.data.ContentValuesMapper;
import com.pririlin.data.CursorMapper;
import com.pririlin.data.ProjectionColumns;
import com.pririlin.data.model.ChatMessage;
import com.pririlin.data.model.ChatRoom;
import com.pririlin.data.model.FullLesson;
import com.pririlin.data.model.MyProfile;
import com.pririlin.data.model.User;
import com.pririlin.util.EmailSuggestionStore;
import com.pririlin.util.OfflineLessonStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the provider. Most writes are dropped silently unless the passed profile is
 * the stored one.
 */
public final class PririlinProviderDao {

	public static void saveProfile(Context context, MyProfile profile) {

		// Wipes every table and PRIRILIN_PREFERENCE before the new profile is stored. The provider's
		// myprofile insert also deletes any existing profile row.
		clearAllData(context);
		EmailSuggestionStore.addSuggestion(context, profile.email);

		// Save to database
		context.getContentResolver().insert(ProviderUris.myProfileUri, ContentValuesMapper.profileToValues(profile));
	}

	/**
	 * Checks if the profile has been created
	 * @param context current context
	 * @return true if the application already have profile
	 */
	public static boolean hasProfile(Context context) {

		Cursor cursor = context.getContentResolver().
				query(ProviderUris.myProfileUri, null, null, null, null);
		
		// selectedCount = number of selected row
		final int selectedCount = cursor.getCount();
		cursor.close();
		
		return (selectedCount > 0);
	}
	
	public static MyProfile getProfile(Context context) {

		MyProfile profile = null;
		
		Cursor cursor = context.getContentResolver().
				query(ProviderUris.myProfileUri, null, null, null, null);
		
		if(cursor != null && cursor.moveToNext()) {
			// Only the first row is read. The provider keeps at most one profile row.
			profile = CursorMapper.profileFromCursor(cursor);
		}
		cursor.close();
		
		return profile;
	}

	/**
	 * Gets account of the current database profile
	 * @return null if the profile does not exists
	 */
	public static Account getAccount(Context context) {

		MyProfile profile = getProfile(context);
		if(profile == null)
			return null;

		return new Account(profile.email, "pririlin.com");
	}

	/**
	 * Updates the stored profile
	 * @param context Context object
	 * @param profile MyProfile object
	 * @return Number of records affected
	 */
	public static int updateProfile(Context context, MyProfile profile) {

		// Matches on profile.id. Returns 0 when the stored profile has a different id.
		String[] selectionArgs = new String[]{Integer.toString(profile.id)};

		return context.getContentResolver().
			update(ProviderUris.myProfileUri, 
					ContentValuesMapper.profileUpdateValues(profile), 
					"_id=?", selectionArgs);
	}
	
	/**
	 * Deletes profile
	 * @param context Context
	 * @return count of the affected rows
	 */
	private static int deleteProfile(Context context) {
		return context.getContentResolver().delete(ProviderUris.myProfileUri, null, null);
	}

	public static boolean isCurrentProfile(Context context, MyProfile profile) {

		MyProfile currentProfile = getProfile(context);
		if(currentProfile == null) return false;

		// Only ids are compared. If a profile is stored, a null argument throws here.
		if(currentProfile.id != profile.id) return false;

		return true;
		
	}

	public static void clearAllData(Context context) {
		
		//clear profile
		deleteProfile(context);

		//clear connections
		deleteConnections(context);

		//clear lessons
		clearLessons(context);

		//clear chat data
		clearChatData(context);

		OfflineLessonStore.clearLessons(context, 1);
		OfflineLessonStore.clearLessons(context, 2);

		//clear preferences
		SharedPreferences preferences = context.getSharedPreferences("PRIRILIN_PREFERENCE", Context.MODE_PRIVATE);
		// commit writes synchronously, so the preferences are empty before the new profile is
		// inserted.
		preferences.edit().clear().commit();
	}
	
	/** Connections Dao **/
	
	public static CursorLoader createConnectionsLoader(Activity activity, 
			String connectionStatus){
		
		// The loader's cursor refreshes on any change under the connections URI.
		String[] selectionArgs = new String[] { connectionStatus };
		
		return new CursorLoader(activity, 
				ProviderUris.connectionsUri, 
				ProjectionColumns.connectionColumns,
				"connection_status=?",
				selectionArgs, null);
	}
	
	public static User getConnection(Context context,int connectionId) {
		
		User connection = null;
		
		String[] selectionArgs = new String[]{Integer.toString(connectionId)};
		
		Cursor cursor = context.getContentResolver().
						query(ProviderUris.connectionsUri, ProjectionColumns.connectionColumns
						, "_id=?", selectionArgs, null);
		
		// Returns null when no connection has this _id.
		if(cursor != null && cursor.moveToFirst()) {
			connection = CursorMapper.connectionFromCursor(cursor);
		}
		cursor.close();
		
		return connection;
	}
	
	public static ArrayList<User> getConnectionsByStatus(Context context,String connectionStatus) {
		
		ArrayList<User> connectionList = new ArrayList<>();
		
		String[] selectionArgs = new String[]{ connectionStatus };
		
		Cursor cursor = context.getContentResolver().
				query(ProviderUris.connectionsUri, ProjectionColumns.connectionColumns
						, "connection_status=?", selectionArgs, null);

		// Yields an empty list, not null, when no connection has the status.
		if(cursor != null){
			while(cursor.moveToNext()) {
				User connection = CursorMapper.connectionFromCursor(cursor);
				connectionList.add(connection);
			}
			cursor.close();
			return connectionList;
		}
		cursor.close();
		return null;
	}
	
	public static void updateConnection(Context context,MyProfile profile,User connection) {
		
		if(!isCurrentProfile(context, profile)) return;
		
		String[] selectionArgs = new String[]{Integer.toString(connection.id)};
		
		context.getContentResolver().
			update(ProviderUris.connectionsUri, 
					ContentValuesMapper.connectionToValues(connection), 
					"_id=?", selectionArgs);
		
	}
	
	public static void addConnection(Context context,MyProfile profile,User connection) {
		
		if(!isCurrentProfile(context, profile)) return;
		
		context.getContentResolver().
							insert(ProviderUris.connectionsUri, 
								ContentValuesMapper.connectionToValues(connection));
	}
	
	/**
	 * Deletes all current profile connections
	 * @return count of the affected rows
	 */
	public static int deleteConnections(Context context) {

		// The provider honours selection for connections, so a null selection removes every row.
		return context.getContentResolver()
				.delete(ProviderUris.connectionsUri, null, null);
	}
	
	public static boolean hasConnection(Context context,int connectionId) {
		
		String[] selectionArgs = new String[] { Integer.toString(connectionId) };

		Cursor cursor = context.getContentResolver().
				query(ProviderUris.connectionsUri, ProjectionColumns.connectionColumns,
						"_id=?",
						selectionArgs, null);

		final boolean isExists = cursor.getCount() > 0;
		cursor.close();
		return isExists;
	}
	
	/** Lessons Dao **/

	/**
	 * Query lessons from database
	 * @param activity calling activity
	 * @param studentId student id
	 * @param tutorId tutor id
	 * @param werdNumber werd number
	 * @return Cursor
     */
	public static Cursor queryLessons(Activity activity, int studentId, int tutorId, int werdNumber) {

		// check if activity is not null
		if(activity == null) return null;

		// check if activity ContentResolver is not null
		if(activity.getContentResolver() == null) return null;

		// The "0" fills from_surahN>?, so only lessons whose werd N has a from_surah above 0 are
		// returned. Example: werdNumber 2 gives "from_surah2>? AND student_id=? AND tutor_id=?",
		// sorted by from_surah2 ascending.
		String[] selectionArgs = new String[] { "0", Integer.toString(studentId), Integer.toString(tutorId) };

		String[] selectedColumns;
        if(werdNumber == 1) {
            selectedColumns = ProjectionColumns.werd1Columns;
        }
        else if(werdNumber == 2){
            selectedColumns = ProjectionColumns.werd2Columns;
        }
        else {
            selectedColumns = ProjectionColumns.werd3Columns;
        }
		return  activity.getContentResolver().
					query(ProviderUris.fullLessonsUri, selectedColumns,
							"from_surah"+werdNumber+">? AND "+
									"student_id=? AND "+
									"tutor_id=?",
																selectionArgs,
																"from_surah"+werdNumber);
	}

    /**
     * Saves lessons with their werds
     * @param context Context
     * @param profile profile of the current user
     * @param lessons List of lessons
     */
    public static void saveLessons(Context context, MyProfile profile, List<FullLesson> lessons){

        if(!isCurrentProfile(context, profile)) return;

        for(FullLesson lesson : lessons)
        {
            // insert lesson first
            ContentValues lessonValues = new ContentValues();
            lessonValues.put("_id", lesson.lessonId);
            lessonValues.put("created_at", lesson.createdAt);
            lessonValues.put("student_id", lesson.studentId);
            lessonValues.put("tutor_id", lesson.tutorId);
            lessonValues.put("read_at", lesson.readAt);

            // try to insert
            // The provider returns "lesson_id/<id>", with -1 on failure. Because lesson inserts
            // replace on conflict, an existing _id counts as success and its werds are inserted
            // again.
            boolean success = !context.getContentResolver().insert(ProviderUris.lessonIdUri, lessonValues).toString().split("/")[1].contains("-1");

            // if success insert werd
            if(success){

                // Werd 1
                ContentValues werdValue = ContentValuesMapper.werdToValues(lesson, 1);
                // A null from werdToValues skips that werd type.
                if (werdValue != null)
                    context.getContentResolver().insert(ProviderUris.werdUri, werdValue);

                // Werd 2
                werdValue = ContentValuesMapper.werdToValues(lesson, 2);
                if (werdValue != null)
                    context.getContentResolver().insert(ProviderUris.werdUri, werdValue);

                // Werd 3
                werdValue = ContentValuesMapper.werdToValues(lesson, 3);
                if (werdValue != null)
                    context.getContentResolver().insert(ProviderUris.werdUri, werdValue);

                // Werd 4
                werdValue = ContentValuesMapper.werdToValues(lesson, 4);
                if (werdValue != null)
                    context.getContentResolver().insert(ProviderUris.werdUri, werdValue);

                // Werd 5
                werdValue = ContentValuesMapper.werdToValues(lesson, 5);
                if (werdValue != null)
                    context.getContentResolver().insert(ProviderUris.werdUri, werdValue);
            }
        }
    }

	/**
	 * Updates read_at only
	 * @param context Context object
	 * @param profile MyProfile object
	 * @param lessonId lesson's id
	 * @param readAt new read_at value
	 */
	public static void updateLesson(Context context, MyProfile profile, String lessonId, String readAt) {

		if(!isCurrentProfile(context, profile)) return;

		String[] selectionArgs = new String[]{lessonId};

		context.getContentResolver().
									update(ProviderUris.lessonIdUri, ContentValuesMapper.readAtValues(readAt),
											"_id=?", selectionArgs);

	}

	/**
	 * delete all lessons
	 * @param context
	 */
	public static void clearLessons(Context context) {
		// Both deletes pass a null selection, so each empties its whole table.
		context.getContentResolver().delete(ProviderUris.lessonIdUri, null, null);
		context.getContentResolver().delete(ProviderUris.werdUri, null, null);
	}

	/**
	 * Gets the highest stored lesson id of a student
	 * @param context Context object
	 * @param connectionId student id
	 * @return latest lesson id
	 */
	public static int getLatestLessonId(Context context, int connectionId) {

		final int returnValue;

		String[] selectionArgs = new String[]{Integer.toString(connectionId)};

		// Sorting by _id DESC makes the first row the highest lesson id. Returns 0 when the
		// student has none.
		Cursor cursor = context.getContentResolver().
				query(ProviderUris.lessonIdUri, null, "student_id=?",
						selectionArgs, "_id DESC");

		if(cursor != null && cursor.moveToFirst()) {
			returnValue = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		else returnValue = 0;

		cursor.close();
		return returnValue;
	}

	/** Dao Chat Rooms **/

	/**
	 * Inserts data to ChatRoomData table
	 * @param context Context
	 * @param profile MyProfile
	 * @param chatRoom ChatRoom
	 */
	public static void saveChatRoom(Context context, MyProfile profile, ChatRoom chatRoom){

		if(!isCurrentProfile(context, profile)) return;

		ContentValues values = ContentValuesMapper.chatRoomToValues(chatRoom);
		
		context.getContentResolver().insert(ProviderUris.chatRoomsUri, values);

	}

	/**
	 * check if chat room exists
	 * @param context
	 * @param chatId Id of the chat room
	 * @return True if it is found
     */
	public static boolean hasChatRoom(Context context, int chatId){
		
		String[] selectedColumns = ProjectionColumns.chatRoomColumns;

		String selection = new StringBuilder()
			.append("_id").append("=?")
			.toString();
		String[] selectionArgs = new String[]{Integer.toString(chatId)};
		
		Cursor cursor = context.getContentResolver().
				query(ProviderUris.chatRoomsUri, 
					selectedColumns, 
					selection, selectionArgs, null);
		
		final boolean isExists = cursor.getCount() > 0;
		
		cursor.close();
		
		return isExists;
	}

	/**
	 * count the found records of a given message Id
	 * @param context Context
	 * @param messageId message Id
	 * @return true if it exists
     */
	private static boolean hasChatMessage(Context context, int messageId){

		String[] selectedColumns = ProjectionColumns.chatMessageColumns;

		// Checks the message_id column, not the local _id.
		String selection = new StringBuilder()
				.append("message_id").append("=?")
				.toString();
		String[] selectionArgs = new String[]{Integer.toString(messageId)};

		Cursor cursor = context.getContentResolver().
				query(ProviderUris.chatMessagesUri,
						selectedColumns,
						selection, selectionArgs, null);

		final boolean isExists = cursor.getCount() > 0;

		cursor.close();

		return isExists;
	}

	/**
	 * count of the messages with is_read = 0 not sent by the given user (i.e messages not read yet)
	 * @param context
	 * @param excludingUserId sender whose messages are not counted
	 * @return message count
     */
	public static int countUnreadMessages(Context context, int excludingUserId){

		String[] selectedColumns = ProjectionColumns.chatMessageColumns;

		// Builds "sender_id!=?  AND is_read =0". Counting uses the cursor size, so every matching
		// row is loaded.
		String selection = new StringBuilder()
				.append("sender_id").append("!=? ")
				.append(" AND ")
				.append("is_read").append(" =0")
				.toString();
		String[] selectionArgs = new String[]{Integer.toString(excludingUserId)};

		Cursor cursor = context.getContentResolver().
				query(ProviderUris.chatMessagesUri,
						selectedColumns,
						selection, selectionArgs, null);

		// selectedCount = number of selected row
		final int selectedCount = cursor.getCount();
		cursor.close();

		return selectedCount;
	}

	/**
	 * count of the messages with is_read = 0 within a chat room not sent by the given user (i.e messages not read yet)
	 * @param context
	 * @param chatId Id of the chat room
	 * @param excludingUserId sender whose messages are not counted
	 * @return message count
     */
	public static int countUnreadInChat(Context context, int chatId, int excludingUserId){

		String[] selectedColumns = ProjectionColumns.chatMessageColumns;

		String selection = new StringBuilder()
				.append("chat_id").append("=?")
				.append(" AND ")
				.append("sender_id").append("!=? ")
				.append(" AND ")
				.append("is_read").append(" =0")
				.toString();
		String[] selectionArgs = new String[]{
				Integer.toString(chatId),
				Integer.toString(excludingUserId)
		};

		Cursor cursor = context.getContentResolver().
				query(ProviderUris.chatMessagesUri,
						selectedColumns,
						selection, selectionArgs, null);

		// selectedCount = number of selected row
		final int selectedCount = cursor.getCount();
		cursor.close();

		return selectedCount;
	}

	/**
	 * Inserts a message into database
	 * @param context Context
	 * @param profile MyProfile
	 * @param chatMessage ChatMessage
     * @return row ID of inserted row
     */
	public static int insertChatMessage(Context context, MyProfile profile, ChatMessage chatMessage){

		// Returns -1 when the profile is not current or message_id is already stored, so a message
		// is saved at most once.
		if (!isCurrentProfile(context, profile)) return -1;

		if (hasChatMessage(context, chatMessage.messageId)) return -1;

		// Mutates the caller's object, so status 2 is also visible to the caller after the call.
		chatMessage.status = 2;
		ContentValues values = ContentValuesMapper.chatMessageToValues(chatMessage);

		String rowURI = context.getContentResolver().insert(ProviderUris.chatMessagesUri, values).toString();
		// Parses the id from "chat_messages/<id>". A failed insert also yields -1.
		return Integer.parseInt(rowURI.split("/")[1]);
	}

	/**
	 * update message record on database
	 * @param context
	 * @param profile
	 * @param chatMessage
	 * @param rowId row to update
     */
	public static void updateChatMessage(Context context, MyProfile profile, ChatMessage chatMessage, int rowId) {

		if(!isCurrentProfile(context, profile)) return;

		// Matches the local _id, as returned by insertChatMessage, not message_id.
		String[] selectionArgs = new String[]{Integer.toString(rowId)};

		context.getContentResolver().
				update(ProviderUris.chatMessagesUri,
						ContentValuesMapper.chatMessageToValues(chatMessage),
						"_id=?", selectionArgs);

	}

	/**
	 * delete all chat data
	 * @param context Context
	 */
	private static void clearChatData(Context context) {
		// Both deletes pass a null selection, so each empties its whole table.
		context.getContentResolver().delete(ProviderUris.chatMessagesUri, null, null);
		context.getContentResolver().delete(ProviderUris.chatRoomsUri, null, null);
	}
}
