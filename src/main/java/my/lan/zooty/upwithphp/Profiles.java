/*
 * Keeps named upload profiles in an SQLite table and copies them to and from the app's default
 * preferences. saveProfile stores the four preference values as one row keyed by profile name,
 * loadProfile writes a row back into the preferences, and getAllProfiles lists the names for
 * display. Each method opens the database itself and closes it before returning, so callers can
 * create a new helper for each use.
 */
package my.lan.zooty.upwithphp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Profiles extends SQLiteOpenHelper {
	/**
	 * Column order matters: loadProfile and getAllProfiles read SELECT * results by position, 0 to
	 * 3 in this order. ProfileName is the primary key, so each name appears at most once.
	 */
	private static final String PROFILE_TABLE_CREATE =
            "CREATE TABLE profile (ProfileName  TEXT PRIMARY KEY,"
            + " UploadURL    TEXT,"
            + " DowncaseName INT,"
            + " FormData     TEXT );";
    private static final String PROFILE_TABLE_NAME = "profile";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "profiles";
    private static final String TAG = "Profiles";

    Profiles(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(PROFILE_TABLE_CREATE);
        } catch (SQLException e) {
            // The error is only logged and not rethrown, so opening the database still returns
            // normally.
            Log.e(TAG, "error creating profiles database: ", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveProfile(SharedPreferences prefs) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("ProfileName", prefs.getString(UpWithPhpActivity.PREF_PROFILE_NAME_KEY, ""));
			values.put("UploadURL", prefs.getString(UpWithPhpActivity.PREF_UPLOAD_HOST_EDIT_KEY, ""));
			// The boolean is stored in the INT column as 1 or 0, which loadProfile turns back into
			// a boolean with getInt != 0.
			values.put("DowncaseName", prefs.getBoolean(UpWithPhpActivity.PREF_DOWNCASE_FILE_NAME_KEY, true));
			values.put("FormData", prefs.getString(UpWithPhpActivity.PREF_FORM_DATA_KEY, ""));
			// CONFLICT_REPLACE makes a save under an existing name overwrite that row instead of
			// failing, so repeated saves keep one row per name. An unset name is stored under the
			// empty string.
			db.insertWithOnConflict(PROFILE_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			db.close();
		}
		catch (SQLException e) {
			Log.e(TAG, "error writing profile: ", e);
		}
    }

    public void removeProfile(String profile_name) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(PROFILE_TABLE_NAME, "ProfileName=?", new String[] {profile_name});
		db.close();
    }

    public void loadProfile(SharedPreferences prefs, String profile_name) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	Cursor cursor = db.rawQuery("SELECT * FROM profile WHERE ProfileName = ?;", new String[] {String.valueOf(profile_name)});
		// If no row has that name, the preferences are left untouched.
		if (cursor.moveToFirst()) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(UpWithPhpActivity.PREF_PROFILE_NAME_KEY, cursor.getString(0));
			ed.putString(UpWithPhpActivity.PREF_UPLOAD_HOST_EDIT_KEY, cursor.getString(1));
			ed.putBoolean(UpWithPhpActivity.PREF_DOWNCASE_FILE_NAME_KEY, cursor.getInt(2) != 0);
			ed.putString(UpWithPhpActivity.PREF_FORM_DATA_KEY, cursor.getString(3));
			// commit updates the preferences before returning, so the caller can read the loaded
			// values straight away.
			ed.commit();
		}
		cursor.close();
		db.close();
    }

    public List<String> getAllProfiles() {
        List<String> rval = new ArrayList<String>();
        SQLiteDatabase db = this.getWritableDatabase();
        final String Query = "SELECT * FROM profile ORDER BY ProfileName ASC";
        Cursor cursor = db.rawQuery(Query, null);
        if (cursor.moveToFirst()) {
            do {
                // Column 0 is ProfileName. The list is sorted by name and is empty when the table
                // has no rows.
                rval.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return rval;
    }
}
