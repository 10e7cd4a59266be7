/*
 * Tests the database helper under Robolectric by opening it through a MainActivity and reading
 * settings and documents back. Each test calls resetStatics before DBHelper.get is reached. The
 * upgrade test calls it again between its two databases so each one is opened afresh. Older
 * databases are written by hand with plain SQLite, and their version number is set before the
 * helper first opens them, so the helper's upgrade path runs on them.
 */
package com.evrodex.driverlicence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database: a new one with its defaults, and the upgrades of older ones. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void newDatabaseHasBothTablesAndTheDefaultSettings() {
        DBHelper db = DBHelper.get(Robolectric.setupActivity(MainActivity.class));
        // A new database stores the password as the md5 of an empty string and has biometrics
        // switched off.
        assertEquals(Utils.md5(""), db.getSetting(DBSettings.APP_PASSWORD_KEY));
        assertEquals(DBSettings.ENABLE_BIOMETRICS_DISABLED, db.getSetting(DBSettings.ENABLE_BIOMETRICS_KEY));
        assertTrue(db.getDocuments().isEmpty());
    }

    @Test
    public void olderDatabasesAreUpgradedAndOpen() throws Exception {
        // From version 9 the stored password and the document row are not carried over: the
        // defaults come back and the list is empty.
        oldDatabase(9);
        DBHelper db = DBHelper.get(Robolectric.setupActivity(MainActivity.class));
        assertEquals(Utils.md5(""), db.getSetting(DBSettings.APP_PASSWORD_KEY));
        assertEquals(DBSettings.ENABLE_BIOMETRICS_DISABLED, db.getSetting(DBSettings.ENABLE_BIOMETRICS_KEY));
        assertTrue(db.getDocuments().isEmpty());

        TestSupport.resetStatics();
        // From version 10 the password and the row survive, and the missing biometrics setting is
        // added as disabled.
        oldDatabase(10);
        db = DBHelper.get(Robolectric.setupActivity(MainActivity.class));
        assertEquals(Utils.md5("old"), db.getSetting(DBSettings.APP_PASSWORD_KEY));
        assertEquals(DBSettings.ENABLE_BIOMETRICS_DISABLED, db.getSetting(DBSettings.ENABLE_BIOMETRICS_KEY));
        assertEquals("Licence", db.getDocuments().get(0).getTitle());
    }

    /** A database as an older version of the app left it: no biometrics setting yet. */
    private static void oldDatabase(int version) {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting first keeps tables left by an earlier case from being mixed into this file.
        context.deleteDatabase("dog_feeder.sqlite");
        SQLiteDatabase db = context.openOrCreateDatabase("dog_feeder.sqlite", 0, null);
        // This schema has no biometrics row, so whatever value the assertions read for it must
        // come from the helper's upgrade.
        db.execSQL("create table settings(id TEXT primary key, value randomblob(64))");
        db.execSQL("create table documents(id INTEGER PRIMARY KEY, name randomblob(64),"
                + " image_path randomblob(256), thumbnail_path randomblob(256), uploaded_timestamp INTEGER)");
        db.execSQL("insert into settings(id, value) values('app_password', ?)", new Object[]{Utils.md5("old")});
        db.execSQL("insert into documents(name, image_path, thumbnail_path, uploaded_timestamp)"
                + " values('Licence', '/a.jpg', '/a.png', 0)");
        // The version stamp alone decides which upgrade steps the helper runs when it opens the
        // file.
        db.setVersion(version);
        db.close();
    }
}
