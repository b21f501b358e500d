/*
 * Defines the SQLite schema for the app database. It holds a key-value table named by
 * DbManager.KEY_VALUE_TABLE, plus tables for users, books, per-user items, saved-list folders and
 * items, searches, libraries, history and scanned books. SQLiteOpenHelper calls onCreate when the
 * database file is first created. It calls onUpgrade when the version given to the constructor is
 * higher than the version stored in the file.
 */
package com.galdalin.user.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    Context mContext;

    /**
     * DbManager builds this helper with its own name and version constants. The version given here
     * decides whether onUpgrade runs.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context, name, factory, version);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The key column has no unique constraint. For this reason DbManager.setDbKeyValue looks a
        // key up first and then chooses between update and insert.
        String CREATE_KEY_VALUE_TABLE = "CREATE TABLE IF NOT EXISTS " + DbManager.KEY_VALUE_TABLE +" (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT);";
        db.execSQL(CREATE_KEY_VALUE_TABLE);

        // Every statement uses IF NOT EXISTS, so onUpgrade can rerun this method on an existing
        // database. Tables that already exist keep their rows and columns, and only missing tables
        // are created.
        db.execSQL("CREATE TABLE IF NOT EXISTS nlb_users(_id INTEGER PRIMARY KEY AUTOINCREMENT"
                +",data TEXT"
                +",user_alias TEXT"
                +",data2 TEXT"
                +",preferredLibrary TEXT "
                +", outstandingAmount NUMBER"
                +", settingSMS INTEGER"
                +",settingEmail INTEGER"
                +",settingDate INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS nlb_books(_id INTEGER PRIMARY KEY AUTOINCREMENT"
            +",bookId TEXT"
                +",isbn TEXT"
                +",coverUrl TEXT"
                +",title TEXT"
                +",author TEXT"
                +",publisher TEXT"
                +",summary TEXT"
                +",totalCopies INTEGER"
                +",availableCopies INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS nlb_users_data(_id INTEGER PRIMARY KEY AUTOINCREMENT"
                +",user_id INTEGER"
                +",itemNumber TEXT"
                +",bookId TEXT"
                +",title TEXT"
                +",borrowDate TEXT"
                +",returnDate TEXT"
                +",expiryDate TEXT"
                +",itemFee NUMBER"
                +",itemFeeType TEXT"
                +",transDesc TEXT"
                +",renewable INTEGER"
                +",payable INTEGER"
                +",type TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS savedlistFolder(_id INTEGER PRIMARY KEY AUTOINCREMENT"
                +",name TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS savedlistItem(_id INTEGER PRIMARY KEY AUTOINCREMENT"
                +",folder INTEGER"
                +", itemNumber TEXT"
                +",bookId TEXT"
                +", title TEXT"
                +",author TEXT"
                +",coverUrl TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS searches(_id INTEGER PRIMARY KEY AUTOINCREMENT"
                +",userid INTEGER"
                +",searchText TEXT"
                +",libraryId TEXT"
                +",libraryName TEXT"
                +",lastupdate INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS libraries(_id INTEGER PRIMARY KEY AUTOINCREMENT"
                +",libraryId TEXT"
                +",name TEXT"
                +",address TEXT"
                +",operate_hours TEXT"
                +",how_to TEXT"
                +",telephone TEXT"
                +",fax TEXT"
                +",thumbImage TEXT"
                +",libraryCapability INTEGER"
                +",lat TEXT"
                +",lon TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS history(_id INTEGER PRIMARY KEY AUTOINCREMENT"
                +",userid INTEGER"
                +",text TEXT"
                +",type INTEGER"
                +",link_id INTEGER"
                +",timestamp INTEGER);");

        // This is the only table that onUpgrade drops and recreates. Column changes to any other
        // table do not reach a database that already contains that table.
        db.execSQL("CREATE TABLE IF NOT EXISTS books(_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ",bookId TEXT"
                + ",isbn TEXT"
                + ",itemNumber TEXT"
                + ",coverUrl TEXT"
                + ",title TEXT"
                + ",author TEXT"
                + ",publisher TEXT"
                + ",type INTEGER"
                + ",scannedText TEXT "
                + ", mediaDesc TEXT);");
    }

    /**
     * An upgrade from version 1 drops the books table, so onCreate rebuilds it with the current
     * columns. For any other old version, only missing tables are added.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion==1){
            db.execSQL("DROP TABLE IF EXISTS books");
        }
        onCreate(db);
    }
}
