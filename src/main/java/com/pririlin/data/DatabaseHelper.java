/*
 * Defines the local SQLite schema of six tables and migrates or rebuilds it when the stored
 * version changes. SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade
 * when the stored version is lower than DATABASE_VERSION. The column names here are the keys
 * ContentValuesMapper writes and CursorMapper reads.
 */
package com.pririlin.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Manages the app's local database
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes installed databases run onUpgrade, which keeps data only for a
     * stored version of 10.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String DATABASE_NAME = "pririlin";

    public DatabaseHelper(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {

        // Every myProfile column except loves_count and verified is NOT NULL, so an insert must
        // supply each of them or it fails. Those two fall back to 0.
        final String CREATE_PROFILE_TABLE = "CREATE TABLE myProfile(" +
                "_id INTEGER PRIMARY KEY," +
                "email TEXT NOT NULL,"  +
                "first_name TEXT NOT NULL," +
                "last_name TEXT NOT NULL," +
                "user_type INTEGER NOT NULL," +
                "picture TEXT NOT NULL,"  +
                "bio TEXT NOT NULL,"  +
                "my_tutors TEXT NOT NULL,"  +
                "gender TEXT NOT NULL,"  +
                "city TEXT NOT NULL,"  +
                "country TEXT NOT NULL,"  +
                "organization TEXT NOT NULL,"  +
                "organization_logo TEXT NOT NULL,"  +
                "phone_number TEXT NOT NULL,"  +
                "accepts_new INTEGER NOT NULL,"  +
                "loves_count INTEGER DEFAULT 0,"  +
                "verified INTEGER DEFAULT 0,"  +
                "api_key TEXT NOT NULL,"  +
                "last_synced DATETIME NOT NULL" +
                ")";

        final String CREATE_CONNECTION_TABLE = "CREATE TABLE connection(" +
                "_id INTEGER PRIMARY KEY," +
                "first_name TEXT NOT NULL," +
                "last_name TEXT NOT NULL," +
                "picture TEXT NOT NULL,"  +
                "bio TEXT NOT NULL,"  +
                "my_tutors TEXT NOT NULL,"  +
                "city TEXT NOT NULL,"  +
                "country TEXT NOT NULL,"  +
                "organization_logo TEXT NOT NULL,"  +
                "connection_status INTEGER NOT NULL"  +
                ")";

        // Holds no werd ranges; werd rows point back here through lesson_id. read_at is the only
        // lesson column that may be NULL.
        final String CREATE_LESSON_TABLE = "CREATE TABLE lesson(" +
                "_id INTEGER PRIMARY KEY," +
                "created_at DATETIME NOT NULL,"  +
                "student_id INTEGER NOT NULL,"  +
                "tutor_id INTEGER NOT NULL,"  +
                "read_at DATETIME" +
                ")";

        // lesson_type takes the values 1 to 5 used by werdToValues. grade and remarks are NOT
        // NULL, so inserting a werd without either is rejected.
        final String CREATE_WERD_TABLE = "CREATE TABLE werd(" +
                "_id INTEGER PRIMARY KEY," +
                "lesson_id INTEGER NOT NULL,"  +
                "lesson_type INTEGER NOT NULL,"  +
                "from_surah INTEGER NOT NULL,"  +
                "from_ayah INTEGER NOT NULL,"  +
                "to_surah INTEGER NOT NULL,"  +
                "to_ayah INTEGER NOT NULL,"  +
                "grade TEXT NOT NULL,"  +
                "like_count INTEGER NOT NULL DEFAULT '0',"  +
                "remarks TEXT NOT NULL" +
                ")";

        final String CREATE_CHAT_ROOM_TABLE = "CREATE TABLE chat_rooms(" +
                "_id INTEGER PRIMARY KEY," +
                "users_id TEXT NOT NULL" +
                ")";

        // is_read and status accept NULL, unlike the other message columns.
        final String CREATE_CHAT_MESSAGE_TABLE = "CREATE TABLE chat_messages(" +
                "_id INTEGER PRIMARY KEY," +
                "message_id INTEGER NOT NULL,"  +
                "chat_id INTEGER NOT NULL,"  +
                "sender_id INTEGER NOT NULL,"  +
                "message TEXT NOT NULL,"  +
                "sent_at DATETIME NOT NULL,"  +
                "is_read INTEGER," +
                "status INTEGER" +
                ")";

        db.execSQL(CREATE_PROFILE_TABLE);
        db.execSQL(CREATE_CONNECTION_TABLE);
        db.execSQL(CREATE_LESSON_TABLE);
        db.execSQL(CREATE_WERD_TABLE);
        db.execSQL(CREATE_CHAT_ROOM_TABLE);
        db.execSQL(CREATE_CHAT_MESSAGE_TABLE);

    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if(newVersion > oldVersion) {
            // From version 10 the only step is adding myProfile.verified, which keeps existing
            // rows. Its DEFAULT 0 matches the definition in onCreate, so upgraded and newly
            // created databases agree.
            if(oldVersion == 10){
                db.execSQL("ALTER TABLE myProfile" +
                        " ADD COLUMN verified" +
                        " INTEGER DEFAULT 0");
            }else {
                // Any other older version drops all six tables and recreates them through
                // onCreate, losing every local row. IF EXISTS lets this run even if a table was
                // never created. For example, raising DATABASE_VERSION to 12 sends a version-11
                // database down this path.
                db.execSQL("DROP TABLE IF EXISTS myProfile");
                db.execSQL("DROP TABLE IF EXISTS connection");
                db.execSQL("DROP TABLE IF EXISTS lesson");
                db.execSQL("DROP TABLE IF EXISTS werd");
                db.execSQL("DROP TABLE IF EXISTS chat_rooms");
                db.execSQL("DROP TABLE IF EXISTS chat_messages");
                onCreate(db);
            }
        }
    }
}
