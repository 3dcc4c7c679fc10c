/*
 * oldFile builds a version-2 file that has only _id and puid columns and one row, and assertKept
 * opens it directly with SQLiteDatabase to read the version and count the rows. Each test first
 * closes the helper's open database so the file can be deleted and replaced, then opens it through
 * the helper so the upgrade runs.
 */
package com.ixderex.music.download.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** An upgrade whose copy step fails keeps the old version and the old table's rows. */
public class DatabaseUpgradeTest extends SdkTestCase {

    /** Replaces the database with a version-2 file whose table lacks most of the copied columns. */
    private void oldFile(String name, String table) {
        app.deleteDatabase(name);
        SQLiteDatabase old = app.openOrCreateDatabase(name, 0, null);
        old.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, puid TEXT)");
        old.execSQL("INSERT INTO " + table + " (puid) VALUES ('kept')");
        // Version 2 marks the file as older, so opening it through a helper with a newer version
        // runs its upgrade step.
        old.setVersion(2);
        old.close();
    }

    private void assertKept(String name, String table) {
        SQLiteDatabase db = app.openOrCreateDatabase(name, 0, null);
        try (Cursor c = db.rawQuery("SELECT puid FROM " + table, null)) {
            assertEquals(2, db.getVersion());
            assertEquals(1, c.getCount());
        } finally {
            db.close();
        }
    }

    @Test
    public void aFailedUpgradeKeepsTheDownloadRows() {
        DBHelper.getInstance(app).closeDataBase();
        oldFile("TingMp3DB.db", DBHelper.TABLE_DOWNLOAD);
        // getInstance opens the replaced file, which is the point where the upgrade runs.
        DBHelper.getInstance(app);
        assertKept("TingMp3DB.db", DBHelper.TABLE_DOWNLOAD);
    }

    @Test
    public void aFailedUpgradeKeepsTheStoredUser() {
        com.ixderex.music.login.db.DBHelper.getInstance(app).closeDataBase();
        oldFile("UltimateUserDB.db", com.ixderex.music.login.db.DBHelper.TABLE_USER);
        // getUser is the call that opens the user database here.
        com.ixderex.music.login.LoginManager.getInstance().getUser();
        assertKept("UltimateUserDB.db", com.ixderex.music.login.db.DBHelper.TABLE_USER);
    }
}
