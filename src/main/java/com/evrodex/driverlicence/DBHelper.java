/*
 * Stores documents and app settings in one SQLite database through a process-wide singleton.
 * Callers get it with get, which builds the helper on the first call; SQLiteOpenHelper then runs
 * onCreate or onUpgrade when the database is first opened. Settings are string key-value rows
 * addressed by id. Document rows are turned back into Document objects by getDocument, and
 * Document.save and Document.delete write through insertDocument, updateDocument and
 * deleteDocument.
 */
package com.evrodex.driverlicence;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "dog_feeder.sqlite";
    private static final String TABLE_DOCUMENTS = "documents";
    private static final String TABLE_SETTINGS = "settings";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, and onUpgrade's
     * branches are keyed to versions below 10 and below 11.
     */
    private static final int VERSION = 11;
    private static DBHelper dbInstance;
    private static Context mAppContext;

    /**
     * synchronized so concurrent first calls cannot build two helpers; every later call ignores
     * its context and returns the first instance.
     */
    public static synchronized DBHelper get(Context context) {
        if (dbInstance == null) {
            dbInstance = new DBHelper(context);
        }

        return dbInstance;
    }

    private DBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        // The first caller's context is kept for the life of the process. getDocument hands it to
        // each Document as its activity.
        mAppContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A failing statement is only logged, so the database can be left without some tables or
        // default rows.
        try {
            String CREATE_SETTINGS_TABLE_TERM = "create table " + TABLE_SETTINGS +
                    "(id TEXT primary key," +
                    "value randomblob(64))";
            db.execSQL(CREATE_SETTINGS_TABLE_TERM);

            String CREATE_DOCUMENTS_TABLE_TERM = "create table " + TABLE_DOCUMENTS +
                    "(id INTEGER PRIMARY KEY," +
                    "name randomblob(64)," +
                    "image_path randomblob(256)," +
                    "thumbnail_path randomblob(256)," +
                    "uploaded_timestamp INTEGER)";

            db.execSQL(CREATE_DOCUMENTS_TABLE_TERM);

            // insert default settings
            db.execSQL("insert into " + TABLE_SETTINGS + "(id, value) values('" + DBSettings.APP_PASSWORD_KEY + "', " + "'" + Utils.md5("") + "')");
            // Biometrics starts as ENABLE_BIOMETRICS_DISABLED, the same row that onUpgrade adds
            // for version 10 databases.
            db.execSQL("insert into " + TABLE_SETTINGS + "(id, value) values('" + DBSettings.ENABLE_BIOMETRICS_KEY + "', " + "'" + DBSettings.ENABLE_BIOMETRICS_DISABLED + "')");


        } catch (SQLException e) {
            Log.d(Enums.CONSOLE_TAG, e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

        // Example: a version 9 database drops both tables, losing every stored document and
        // setting, then is rebuilt by onCreate; a version 10 database keeps its data and only
        // gains the biometrics row.
        if (oldVer<10) {
            try {
                String DROP_SETTINGS_TABLE = "DROP TABLE IF EXISTS " + TABLE_SETTINGS;

                db.execSQL(DROP_SETTINGS_TABLE);

                String DROP_DOCUMENTS_TABLE = "DROP TABLE IF EXISTS " + TABLE_DOCUMENTS;

                db.execSQL(DROP_DOCUMENTS_TABLE);
            }
            catch (SQLException e) {
                Utils.log(e.getMessage());
            }

            // Runs even when a drop failed, because the catch above only logs.
            onCreate(db);
        } else if (oldVer<11) {
            // insert default biometrics setting (below version 10, onCreate has seeded it)
            db.execSQL("insert into " + TABLE_SETTINGS + "(id, value) values('" + DBSettings.ENABLE_BIOMETRICS_KEY + "', " + "'" + DBSettings.ENABLE_BIOMETRICS_DISABLED + "')");
        }
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example when a row with that id
     * already exists, since id is the primary key.
     */
    public long insertSetting(String setting, String value) {

        Log.d(Enums.CONSOLE_TAG, "Insert sql term executed");

        ContentValues cv = new ContentValues();
        cv.put("id", setting);
        cv.put("value", value);

        return getWritableDatabase().insert(TABLE_SETTINGS, null, cv);
    }

    /**
     * Returns the number of rows changed: 1 for an existing key and 0 when no row has that id, so
     * a missing setting is not created here.
     */
    public int updateSetting(String setting, String value) {

        ContentValues cv = new ContentValues();
        cv.put("value", value);

        return getWritableDatabase().update(TABLE_SETTINGS, cv,
                "id = ?", new String[]{String.valueOf(setting)});
    }

    /**
     * Returns the value column of the matching row, or null when there is none; the cursor is
     * closed on both paths.
     */
    public String getSetting(String setting) {

        String SELECT_SETTING_TERM = "SELECT * FROM " + TABLE_SETTINGS + " WHERE id = ?";

        Cursor cursor = getReadableDatabase().rawQuery(SELECT_SETTING_TERM, new String[]{String.valueOf(setting)});

        if (cursor.moveToFirst()) {
            String value = cursor.getString(cursor.getColumnIndex("value"));
            cursor.close();
            return value;
        }
        cursor.close();

        return null;
    }

    /**
     * Reads the ids in name order, ignoring case, and loads each document through getDocument, one
     * query per row.
     */
    public ArrayList<Document> getDocuments() {

        ArrayList<Document> docList = new ArrayList<>();
        // 1. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();

        String SELECT_DOCUMENT_TERM = "SELECT * FROM " + TABLE_DOCUMENTS + " order by name COLLATE NOCASE";

        // 2. build query
        Cursor cursor = db.rawQuery(SELECT_DOCUMENT_TERM, null);


        if (cursor.moveToFirst()) {
            do {
               int id = cursor.getInt(cursor.getColumnIndex("id"));
               docList.add(this.getDocument(id));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return docList;
    }

    /**
     * Returns null when no row has this id. The Document is bound to the context kept by the
     * constructor, and both stored paths are parsed back into URIs.
     */
    public Document getDocument(int id) {

        SQLiteDatabase db = this.getReadableDatabase();
        String SELECT_DOCUMENT_TERM = "SELECT * FROM " + TABLE_DOCUMENTS + " WHERE id = '" + id + "'";

        Cursor cursor = db.rawQuery(SELECT_DOCUMENT_TERM, null);

        if (cursor.moveToFirst()) {
            Document document = new Document((Activity) mAppContext);
            document.setId(cursor.getInt(cursor.getColumnIndex("id")));
            document.setName(cursor.getString(cursor.getColumnIndex("name")));
            document.setImageUri(Uri.parse(cursor.getString(cursor.getColumnIndex("image_path"))));
            document.setThumbnailUri(Uri.parse(cursor.getString(cursor.getColumnIndex("thumbnail_path"))));
            document.setUploadedTimestamp(cursor.getLong(cursor.getColumnIndex("uploaded_timestamp")));
            cursor.close();
            return document;
        }
        cursor.close();
        return null;
    }

    /**
     * Writes the document as a new row. The id column is left out so SQLite assigns it, and the
     * new row id is returned.
     */
    public long insertDocument(Document document) {

        Log.d(Enums.CONSOLE_TAG, "Insert sql course executed");

        ContentValues cv = new ContentValues();
        cv.put("name", document.getTitle());
        cv.put("image_path", document.getImagePath());
        cv.put("thumbnail_path", document.getThumbnailPath());
        // The timestamp is taken as set; Document.save stamps it before calling this for a new
        // document.
        cv.put("uploaded_timestamp", document.getUploadedTimestamp());

        return getWritableDatabase().insert(TABLE_DOCUMENTS, null, cv);
    }

    /**
     * Overwrites all four columns of the row whose id matches document.getId(). It returns the
     * number of rows changed, which is 0 when the document was never inserted.
     */
    public int updateDocument(Document document) {

        Log.d(Enums.CONSOLE_TAG, "Update sql term executed");

        ContentValues cv = new ContentValues();
        cv.put("name", document.getTitle());
        cv.put("image_path", document.getImagePath());
        cv.put("thumbnail_path", document.getThumbnailPath());
        cv.put("uploaded_timestamp", document.getUploadedTimestamp());


        return getWritableDatabase().update(TABLE_DOCUMENTS, cv, "id='" + document.getId() + "'", null);
    }

    /**
     * Removes only the row; Document.delete removes the image and thumbnail files before calling
     * this.
     */
    public void deleteDocument(Document document) {
        Log.d(Enums.CONSOLE_TAG, "delete document executed");

        getWritableDatabase().delete(TABLE_DOCUMENTS,
                "id = ?",
                new String[]{String.valueOf(document.getId())});
    }

}
