/*
 * Keeps one shared SQLite connection to the app database and builds, drops and rebuilds its tables
 * from a fixed list of model classes. getConnection and getInstance lazily create the single
 * instance, which opens a writable database through DatabaseHelper; closeConnection tears it down
 * so the next call opens a fresh one. Table SQL comes from each model's static getCreateTable, and
 * table names come from each model's @Table annotation. A full rebuild touches every class in
 * dbClasses, while cleanUserData rebuilds every one of those except Country.
 */
package se.mitarix.sms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mitarix.smsgruppe.SMSGroup;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import se.mitarix.sms.model.Country;
import se.mitarix.sms.model.Group;
import se.mitarix.sms.model.Message;
import se.mitarix.sms.model.News;
import se.mitarix.sms.model.Place;
import se.mitarix.sms.model.User;
import se.mitarix.sms.model.annotations.Table;

public class ConnectionAdapter {
    private static final String DATABASE_NAME = "smsgroup_data";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which drops
     * every table in dbClasses and recreates them empty.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String TAG = "ConnectionAdapter";
    
    /**
     * The one live adapter, shared by getConnection and getInstance; null until first use and
     * again after closeConnection.
     */
    private static ConnectionAdapter instance;
    private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	
	/**
	 * Every table this adapter creates on first open and recreates on upgrade or reCreateDatabase.
	 */
	private static Class[] dbClasses = new Class[] { Group.class, Message.class, User.class, News.class, Place.class, Country.class };
	/**
	 * Tables dropped and recreated by cleanUserData; rows in the country table survive it.
	 */
	private static Class[] userDataDbClasses = new Class[] { Group.class, Message.class, User.class, News.class, Place.class }; //Country class is not affected by user data
	
	/**
	 * Get connection object.
	 */
	public static synchronized SQLiteDatabase getConnection() {
        // Both accessors are synchronized on the class, so two threads cannot each build an
        // adapter on first use.
        if (instance == null) {
            instance = new ConnectionAdapter();
        }
        return instance.mDb;
	}
	
	/**
	 * Get connection manager.
	 */
	public static synchronized ConnectionAdapter getInstance() {
        if (instance == null) {
            instance = new ConnectionAdapter();
        }
        return instance;
    }
	
	private ConnectionAdapter() {
        Log.d(TAG, "Creating ConnectionAdapter");
		mDbHelper = new DatabaseHelper(SMSGroup.getAppContext());
        // Creates the database file on first run (onCreate) or upgrades it when the stored version
        // differs (onUpgrade) before returning.
        mDb = mDbHelper.getWritableDatabase();
    }	
	
	/**
	 * Close connection.
	 */
	public static void closeConnection() {
	    Log.d(TAG, "Closing SQLite connection");
		// A second call after closing finds null and does nothing; the next getConnection or
		// getInstance opens a new connection.
		if (instance != null) {
    		instance.mDbHelper.close();
    		instance.mDbHelper = null;
    		instance.mDb.close();
    		instance.mDb = null;
    		instance = null;
		}
	}

    /**
     * Delete all tables and create them again.
     */
    public void reCreateDatabase() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Droping and recreating db");
        }
        // Passing the same old and new version still runs the full drop-and-create in onUpgrade,
        // so every table in dbClasses ends up empty.
        mDbHelper.onUpgrade(mDb, DATABASE_VERSION, DATABASE_VERSION);
    }
    
    /**
     * Clean all user specific data from DB tables.
     */
    public void cleanUserData() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Cleaning user data");
        }
        mDbHelper.clearUserData(mDb);
    }
    
    /**
     * Database helper.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db, dbClasses);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
            }
            // Drops must come first, because the plain "create table" statements fail on a table
            // that already exists.
            dropTables(db);
            onCreate(db);
        }
        
        /**
         * Create tables.
         */
        public boolean createTables(SQLiteDatabase db, Class[] classes) {
            try {
                for (Class c : classes) {
                    // Each class must have a public no-argument getCreateTable; a missing method
                    // or an SQL error stops the loop, leaves earlier tables created and returns
                    // false.
                    Method m = c.getMethod("getCreateTable");
                    // The method is static, so the class passed as receiver is ignored by invoke.
                    db.execSQL((String)m.invoke(c));
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return false;
            }
            return true;
        }
        
        /**
         * Drop specified tables.
         */
        public boolean dropTables(SQLiteDatabase db, Class[] classes) {
            try {
                for (Class c : classes) {
                    // Classes without @Table are skipped silently; the lookup works only because
                    // Table is kept at runtime.
                    Table table = (Table)c.getAnnotation(Table.class);
                    if (table != null) {
                        db.execSQL("DROP TABLE IF EXISTS " + table.value());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return false;
            }
            return true;
        }
        
        private boolean dropTables(SQLiteDatabase db) {
            return dropTables(db, dbClasses);
        }
        
        /**
         * Clear user data.
         */
        public void clearUserData(SQLiteDatabase db) {
            // Drop before create for the same reason as onUpgrade; the return values are not
            // checked here.
            dropTables(db, userDataDbClasses);
            createTables(db, userDataDbClasses);
        }
    }
    
    /**
     * Get single entry ContentValues from json.
     */
    public static ContentValues getValuesFromJsonObject(JSONObject json, String[] columns) throws JSONException {
        // Copies only the listed columns that exist in the JSON, each as a string; for example
        // columns {id, name} with JSON {"id":5,"x":1} give values {id="5"}, and name is left out.
        ContentValues values = new ContentValues();
        for (String col : columns) {
            if (json.has(col)) {
                values.put(col, json.getString(col));
            }
        }
        return values;
    }
}
