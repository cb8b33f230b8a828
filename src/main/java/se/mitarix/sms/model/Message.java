/*
 * Describes the message table: its column names, the COLUMNS list and the create statement. Rows
 * are keyed by group, user and unix time.
 */
package se.mitarix.sms.model;

import se.mitarix.sms.model.annotations.Table;

@Table("message")
public class Message {
    
    public static final String TABLE = "message";
    public static final String GROUP_ID = "group_id";
    public static final String USER_ID = "user_id";
    public static final String DATE = "date";
    public static final String UNIXTIME = "unixtime";
    public static final String MESSAGE = "msg";
    public static final String IS_THIS_USER = "is_this_user";
    public static final String TYPE = "msg_type";
    public static final String MMS_ID = "mms_id";
    
    /**
     * Order differs from the table's column order, which is harmless because values are matched by
     * name.
     */
    public static final String[] COLUMNS = new String[] { GROUP_ID, USER_ID, IS_THIS_USER, DATE, UNIXTIME, MESSAGE, TYPE, MMS_ID };
    
    public static String getCreateTable() {
        // Key (group_id, user_id, unixtime) with replace: two messages from user 7 in group 3 at
        // unixtime 1000 leave only the later one.
        return "create table " + TABLE + " (" +
    		GROUP_ID + " integer," +
    		USER_ID + " integer," +
    		DATE + " text," +
    		UNIXTIME + " integer," +
    		MESSAGE + " text," +
    		IS_THIS_USER + " integer," +
    		TYPE + " text," +
    		MMS_ID + " integer," +
    		"constraint idx primary key (" + GROUP_ID + ", " + USER_ID + ", " + UNIXTIME + ") on conflict replace" +
    	");";
    }
}
