/*
 * Describes the smsgroup table: its name, the constants for its column names, the COLUMNS list
 * used to pick values from JSON, and the create statement. The table is keyed by an integer id and
 * stores most group flags as boolean columns.
 */
package se.mitarix.sms.model;

import se.mitarix.sms.model.annotations.Table;

@Table("smsgroup")
public class Group {
    
    public static final String TABLE = "smsgroup";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String SERVICE_NR = "service_nr";
    public static final String TYPE = "type";
    public static final String CREATED_AT = "created_at";
    public static final String IS_ADMIN = "isadmin";
    public static final String INVITE_BY_ALL = "invite_by_all";
    public static final String PUBLIC = "public";
    public static final String END_AT = "end_at";
    public static final String REPLY_TO = "reply_to";
    public static final String NOTIFICATIONS_TO = "notifications_to";
    public static final String SHOW_NUMBERS_TO_ALL = "show_numbers_to_all";
    public static final String MUTED = "muted";
    public static final String SHOW_LOCATION = "show_location";
    /**
     * SETTINGS is not among COLUMNS and has no column in the table built below.
     */
    public static final String SETTINGS = "settings";
    
    /**
     * Passed to ConnectionAdapter.getValuesFromJsonObject to choose which JSON keys become row
     * values.
     */
    public static final String[] COLUMNS = new String[] { ID, NAME, SERVICE_NR, TYPE, CREATED_AT, IS_ADMIN, INVITE_BY_ALL,
        PUBLIC, END_AT, REPLY_TO, NOTIFICATIONS_TO, SHOW_NUMBERS_TO_ALL, MUTED, SHOW_LOCATION };
    
    public static String getCreateTable() {
        // id is a plain integer primary key with no conflict clause, so inserting a duplicate id
        // fails unless the caller uses a replace insert. SQLite has no real boolean type and
        // stores these columns with numeric affinity; created_at and end_at are kept as text.
        return "create table " + TABLE + " (" +
            ID + " integer primary key," +
            NAME + " text," +
            SERVICE_NR + " text," +
            TYPE + " text," +
            CREATED_AT + " text," +
            IS_ADMIN + " boolean," +
            INVITE_BY_ALL + " boolean," +
            PUBLIC + " boolean," +
            END_AT + " text," +
            REPLY_TO + " boolean," +
            NOTIFICATIONS_TO + " boolean," +
            SHOW_NUMBERS_TO_ALL + " boolean," +
            MUTED + " boolean," +
            SHOW_LOCATION + " boolean" +
        ");";
    }

}
