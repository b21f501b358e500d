/*
 * Holds one shared connection to the app database and provides a string key-value store on top of
 * it, with JSON helpers that use Gson. init must run first. It opens the database through
 * DatabaseHelper and, while the app version has not yet been read, compares the stored version
 * with the installed one, clearing cached library data when they differ. Until a database is open,
 * reads return null and writes do nothing. closeDatabase drops both the connection and the
 * singleton, so the next getInstance returns a new manager that needs init again.
 */
package com.galdalin.user.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Controls the database connection.
 */
public class DbManager {
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;

    /**
     * Public and reset to null by closeDatabase. getInstance creates it lazily without any
     * locking.
     */
    public static DbManager mDbManager = null;

    public static final String KEY_VALUE_TABLE = "Key_Value";
    public static final String DATABASE_NAME = "trunkey.db";
    public static final int DATABASE_VERSION = 1;

    /**
     * Static, so its value survives closeDatabase. "0.0.0" marks a version not yet read, and while
     * it holds, the version check in init runs.
     */
    public static String APP_VERSION = "0.0.0";


    private DbManager() {

    }

    public static DbManager getInstance() {
        if (mDbManager == null) {
            mDbManager = new DbManager();
        }
        return mDbManager;
    }

    public static SQLiteDatabase getInstanceDb() {
        return getInstance().mDb;
    }

    public void setRegistrationID(String registrationID) {
        setDbKeyValue("push_reg", registrationID);
    }

    public String getRegistrationID() {
        return getDbKeyValue("push_reg");
    }

    public SQLiteDatabase getDb() {
        return mDb;
    }

    /**
     *
     * @param context - application context
     */
    public void init(Context context) {
        if (context != null) {
            if (context.getApplicationContext() != null) {
                // The application context is preferred so that the helper does not hold a
                // shorter-lived context such as an activity.
                openDatabase(context.getApplicationContext());
            } else {
                openDatabase(context);
            }

            // If app version is still 0.0.0, means still didnt get actual version, get actual version
            if("0.0.0".equals(APP_VERSION)) {
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    // If this lookup fails, APP_VERSION stays "0.0.0" and the check below compares
                    // against that value. The next call to init tries the lookup again.
                    APP_VERSION = pInfo.versionName;
                } catch (Exception ex) {

                }

                boolean previousVersionEqualCurrentVersion = false;
                try {
                    String previousVersion = getDbKeyValue("current_version");
                    if (previousVersion != null) {
                        // The comparison ignores case. A missing stored version, as on a first
                        // run, counts as different, so the clean-up below also runs on a fresh
                        // install.
                        if (previousVersion.compareToIgnoreCase(APP_VERSION) == 0) {
                            previousVersionEqualCurrentVersion = true;
                        }
                    }
                } catch (Exception ex) {

                }

                // If previous saved version is not same as current version, clear the
                // last update keys and the cached libraries
                if (!previousVersionEqualCurrentVersion) {
                    try {
                        // A literal null selects the String overload of setDbKeyValue, which
                        // deletes the key instead of storing JSON.
                        setDbKeyValue("library_lastUpdate", null);
                        mDb.delete("libraries", "", null);
                        setDbKeyValue("newarrival_lastUpdate", null);
                        // The version is saved last. If an earlier step throws, the catch skips
                        // this write, and the clean-up runs again on the next launch.
                        setDbKeyValue("current_version", APP_VERSION);
                    } catch (Exception ex) {

                    }
                }
            }
        }
    }

    public void closeDatabase() {
        if (mDb != null) {
            try {
                mDb.close();
            } catch (Exception ex) {

            }
            mDb = null;
        }
        if (mDbHelper != null) {
            try {
                mDbHelper.close();
            } catch (Exception ex) {
            }
            mDbHelper = null;
        }
        // Clearing the singleton means the store cannot be used again until a new instance is
        // created and init is called.
        mDbManager = null;
    }

    /**
     *
     * @param context - application context
     */
    public void openDatabase(Context context) {
        if (mDb == null || !mDb.isOpen()) {
            // A new helper replaces any previous one. If opening fails, mDb stays null, and the
            // key-value methods then return null or do nothing.
            mDbHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
            try {
                // Get a writable database connection
                mDb = mDbHelper.getWritableDatabase();
            } catch (SQLiteException ex) {
                // There was a problem getting the database
                ex.printStackTrace();
            } catch (OutOfMemoryError oom) {
                System.gc();
            }
        }
    }

    /**
     *
     * @param key - key value
     * @param type - type of value
     */
    public <T> T getDbKeyObject(String key, Type type) {
        // A missing key gives null here, and Gson's fromJson returns null for null input, so a
        // missing key produces a null object.
        String serializedData = getDbKeyValue(key);

        Gson gson = new Gson();
        return gson.fromJson(serializedData, type);
    }

    /**
     *
     * @param key - key value
     * @param o - object to save
     */
    public void setDbKeyValue(String key, Object o) {
        Gson gson = new Gson();
        // A null object becomes the JSON text "null", which is stored. The String overload behaves
        // differently: there, null deletes the key.
        String json = gson.toJson(o);
        setDbKeyValue(key, json);
    }

    /**
     *
     * @param key - key value
     * @param value - value to save, or null to delete the key
     */
    public void setDbKeyValue(String key, String value) {
        if (mDb != null) {
            Cursor c = null;
            try {
                // A null value removes every row with this key instead of storing anything.
                if (value == null) {
                    mDb.delete(KEY_VALUE_TABLE, "key=?", new String[]{String.valueOf(key)});
                } else {
                    // This lookup decides between update and insert, because the table does not
                    // enforce unique keys. Without it, each save would add another row for the
                    // same key.
                    c = mDb.rawQuery("SELECT value FROM " + KEY_VALUE_TABLE + " WHERE key=? LIMIT 1", new String[]{String.valueOf(key)});
                    ContentValues values = new ContentValues();
                    values.put("key", key);
                    values.put("value", value);
                    if (c != null && c.getCount() > 0) {
                        mDb.update(KEY_VALUE_TABLE, values, "key=?", new String[]{String.valueOf(key)});
                    } else {
                        mDb.insert(KEY_VALUE_TABLE, null, values);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError oom) {
                System.gc();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

        }
    }

    /**
     *
     * @param key - key value
     */
    public long getLongDbKeyValue(String key) {
        long result = -1;
        try {
            String value = getDbKeyValue(key);
            // A missing key gives null, and Long.parseLong(null) throws, so both absent and
            // non-numeric values return -1. A stored "-1" cannot be told apart from a missing key.
            result = Long.parseLong(value);
        } catch (Exception ex) {

        }
        return result;
    }
    /**
     *
     * @param key - key value
     */
    public int getIntDbKeyValue(String key) {
        int result = -1;
        try {
            String value = getDbKeyValue(key);
            // Uses the same fallback as the long version. For example, "42" gives 42, while a
            // missing key or "4.2" gives -1.
            result = Integer.parseInt(value);
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     *
     * @param key - key value
     */
    public String getDbKeyValue(String key) {
        String value = null;
        if (mDb != null) {
            Cursor c = null;
            try {
                // LIMIT 1 keeps only the first matching row when the same key has been stored more
                // than once.
                String sql = "SELECT value FROM " + KEY_VALUE_TABLE + " WHERE key=? LIMIT 1";
                String[] args = new String[] { key };
                c = mDb.rawQuery(sql, args);

                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    value = c.getString(c.getColumnIndexOrThrow("value"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError oom) {
                System.gc();
            } finally {
                if (c != null) {
                    c.close();
                }
            }

        }
        return value;
    }
}
