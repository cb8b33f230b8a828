/*
 * Describes the activity_log table: its name, its column names and the SQL that creates it.
 */
package se.mitarix.sms.model;

import se.mitarix.sms.model.annotations.Table;

@Table("activity_log")
public class ActivityLog {
    
    public static final String TABLE = "activity_log";
    public static final String SESSION_ID = "session_id";
    public static final String TIMESTAMP = "timestamp";
    public static final String ACTIVITY = "activity";
    public static final String ACTION = "action";
    public static final String VIEW_VERSION = "view_version";
    
    public static final String[] COLUMNS = new String[] { SESSION_ID, TIMESTAMP,
    	ACTIVITY, ACTION, VIEW_VERSION};
    
    public static String getCreateTable() {
        // The primary key (session_id, timestamp) uses on conflict replace, so a second row with
        // the same session and timestamp overwrites the first instead of failing.
        return "create table " + TABLE + " (" +
    		SESSION_ID + " integer," +
    		TIMESTAMP + " integer," +
    		ACTIVITY + " text," +
    		ACTION + " text," +
    		VIEW_VERSION + " integer," +
    		"constraint idx primary key (" + SESSION_ID + ", " + TIMESTAMP + ") on conflict replace" +
    	");";
    }
}
