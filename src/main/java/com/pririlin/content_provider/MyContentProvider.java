/*
 * Exposes the app's SQLite tables through one content provider authority, mapping each URI path to
 * a table or a read-only join. A static UriMatcher turns the URI into a code, and query, insert,
 * update and delete each switch on that code. Each then opens the database from the shared
 * DatabaseHelper, runs the operation, and ties the cursor to, or notifies a change on, the same
 * URI so loaders refresh. The joined paths fulllessons and full_chat_rooms serve only reads, while
 * writes go to their child paths.
 */
package com.pririlin.content_provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.pririlin.data.DatabaseHelper;

public class MyContentProvider extends ContentProvider {

    private final String logTag = MyContentProvider.class.getSimpleName();

	private DatabaseHelper dbHelper;
	/**
	 * Built once per process and shared by every call; paths are exact with no # or * wildcards,
	 * so a URI with an extra segment such as .../lesson_id/5 matches nothing and the methods
	 * throw.
	 */
	private static final UriMatcher uriMatcher;
	
	static
	{
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.pririlin.provider","myprofile", 10);
		uriMatcher.addURI("com.pririlin.provider","connections", 20);

		uriMatcher.addURI("com.pririlin.provider","fulllessons", 30);
		uriMatcher.addURI("com.pririlin.provider","fulllessons/lesson_id", 31);
		uriMatcher.addURI("com.pririlin.provider","fulllessons/werd", 32);

		uriMatcher.addURI("com.pririlin.provider","full_chat_rooms", 40);
		uriMatcher.addURI("com.pririlin.provider","full_chat_rooms/chat_rooms", 41);
		uriMatcher.addURI("com.pririlin.provider","full_chat_rooms/chat_messages", 42);
	}

	@Override
	public boolean onCreate() {
		// Only the helper is created here; the database itself is opened by the first
		// getWritableDatabase call in a query or write method.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(final Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String groupBy = null, having = null;
		
		// match returns one of the codes below or NO_MATCH (-1), which falls to default and
		// throws.
		switch(uriMatcher.match(uri))
		{
			case 10:
				queryBuilder.setTables("myProfile");
				break;
				
			case 20:
				queryBuilder.setTables("connection");
				break;
				
			// Because werd appears five times, callers must qualify shared column names, such as
			// lesson._id or w2.lesson_id, or SQLite rejects them as ambiguous.
			case 30:
				// each lesson joined with its five werd rows (lesson_type 1..5)
				queryBuilder.setTables("lesson LEFT JOIN werd AS w1 ON (lesson._id = w1.lesson_id AND w1.lesson_type=1)"
						+ " LEFT JOIN werd AS w2 ON (lesson._id = w2.lesson_id AND w2.lesson_type=2)"
						+ " LEFT JOIN werd AS w3 ON (lesson._id = w3.lesson_id AND w3.lesson_type=3)"
						+ " LEFT JOIN werd AS w4 ON (lesson._id = w4.lesson_id AND w4.lesson_type=4)"
						+ " LEFT JOIN werd AS w5 ON (lesson._id = w5.lesson_id AND w5.lesson_type=5)");
				break;
				
			case 31:
				queryBuilder.setTables("lesson");
				break;
			
			case 32:
				queryBuilder.setTables("werd");
				break;
				
			// The INNER JOINs drop rooms with no messages. Grouping by the room keeps one row per
			// room when several messages share the latest sent_at: the one stored last.
			case 40:
				// each chat room joined with its latest message
				queryBuilder.setTables("chat_rooms INNER JOIN chat_messages ON (chat_rooms._id = chat_messages.chat_id)"
						+ " INNER JOIN ( SELECT chat_id, MAX( sent_at ) last_date FROM chat_messages GROUP BY chat_id )last_messages "
						+ " ON ( chat_messages.chat_id = last_messages.chat_id AND chat_messages.sent_at = last_messages.last_date)");
				groupBy = "chat_rooms._id";
				// Example: room 7 has messages with _id 12 and 15, both at the latest sent_at;
				// both pass the joins, the room 7 group has MAX(_id) = 15, so the row returned
				// carries message 15.
				having = "chat_messages._id = MAX(chat_messages._id)";
				break;
				
			case 41:
				queryBuilder.setTables("chat_rooms");
				break;
				
			case 42:
				queryBuilder.setTables("chat_messages");
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI: "+uri);
		}
		
		// Reads also use the writable handle.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The caller's selection becomes the WHERE clause; groupBy and having stay null for every
		// code but 40.
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder);

		// The cursor watches this URI and its descendants, so a change notified on
		// fulllessons/werd also makes a fulllessons cursor re-query.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String concatPath="";
		long insertedId=0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Codes 30 and 40 are absent, so inserting through a joined path throws.
        switch(uriMatcher.match(uri))
		{
			case 10:
				// Clearing first keeps at most one profile row, so readers taking the first row
				// get the newest profile.
				db.delete("myProfile", null, null); // delete previous profiles
				insertedId = db.insert("myProfile", null, values);
				concatPath = "myprofile";
				break;

			case 20:
				insertedId = db.insert("connection", null, values);
				concatPath = "connections";
				break;

			case 31:
				// CONFLICT_REPLACE removes a row with the same _id or other unique key before
				// inserting, so re-saving a lesson overwrites it instead of yielding -1.
				insertedId = db.insertWithOnConflict("lesson", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				concatPath = "lesson_id";
				break;

			case 32:
				insertedId = db.insert("werd", null, values);
				concatPath = "werd";
				break;
				
			case 41:
				insertedId = db.insert("chat_rooms", null, values);
				concatPath = "chat_rooms";
				break;
				
			case 42:
				insertedId = db.insert("chat_messages", null, values);
			    concatPath = "chat_messages";
                break;

			default:
				throw new IllegalArgumentException("Unknown URI: "+uri);
		}
		
		// Observers are notified even when db.insert returned -1.
		getContext().getContentResolver().notifyChange(uri, null);
		
		// The result is a relative path, not a content URI, for example "lesson_id/42", or
		// "werd/-1" when the insert failed. PririlinProviderDao splits it on "/" and reads index 1.
		return Uri.parse(concatPath+"/"+insertedId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		int affectedRows=0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Code 32 is not handled here, so updating werd rows throws.
		switch(uriMatcher.match(uri))
		{
			case 10:
				affectedRows = db.update("myProfile", 
							values, selection, selectionArgs);
                break;
				
			case 20:
				affectedRows = db.update("connection", 
						values, selection, selectionArgs);
				break;
				
			case 31:
				affectedRows = db.update("lesson", 
								values, selection, selectionArgs);
                break;
				
			case 41:
				affectedRows = db.update("chat_rooms", 
						values, selection, selectionArgs);
				break;
				
			case 42:
				affectedRows = db.update("chat_messages", 
						values, selection, selectionArgs);
            break;
				
			default:
				throw new IllegalArgumentException("Unknown URI: "+uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		
		return affectedRows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int affectedRows = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// A null selection removes every row of the chosen table.
		switch(uriMatcher.match(uri))
		{
			case 10:
				affectedRows = db.delete("myProfile", selection, selectionArgs);
				break;
				
			case 20:
				affectedRows = db.delete("connection",selection, selectionArgs);
                break;
				
			case 31:
				affectedRows = db.delete("lesson", selection, selectionArgs);
				break;

			case 32:
				affectedRows = db.delete("werd", selection, selectionArgs);
				break;
				
			case 41:
				affectedRows = db.delete("chat_rooms", selection, selectionArgs);
				break;
				
			case 42:
				affectedRows = db.delete("chat_messages", selection, selectionArgs);
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI: "+uri);
		}

		// The notification goes out even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);

		return affectedRows;
	}
	
}
