/*
 * Describes the smsgroup_user table: its column names, COLUMNS list and create statement. A row
 * records one user's membership in one group.
 */
package se.mitarix.sms.model;

import se.mitarix.sms.model.annotations.Table;

@Table("smsgroup_user")
public class User {
    
    public static final String TABLE = "smsgroup_user";
    public static final String ID = "id";
    public static final String GROUP_ID = "group_id";
    public static final String NAME = "name";
    public static final String PHONE_NR = "phone_nr";
    public static final String LOC_LONG = "loc_long";
    public static final String LOC_LAT = "loc_lat";
    public static final String IS_ADMIN = "is_admin";
    public static final String IS_THIS_USER = "is_this_user";
    public static final String CARRIER = "carrier";
    
    /**
     * Order differs from the table's column order, which is harmless because values are matched by
     * name.
     */
    public static final String[] COLUMNS = new String[] { ID, GROUP_ID, NAME, PHONE_NR, LOC_LONG, LOC_LAT, IS_ADMIN, IS_THIS_USER, CARRIER };
    
    public static String getCreateTable() {
        // Key (id, group_id) with replace: the same user id can have one row per group, and a
        // repeated pair overwrites the earlier row.
        return "create table " + TABLE + " (" +
    		ID + " integer," +
    		GROUP_ID + " integer," +
    		NAME + " text," +
    		PHONE_NR + " text," +
    		IS_ADMIN + " boolean," +
    		IS_THIS_USER + " boolean," +
    		LOC_LONG + " text," +
    		LOC_LAT + " text," +
    		CARRIER + " text," +
    		"constraint idx primary key (" + ID + ", " + GROUP_ID + ") on conflict replace" +
    	");";
    }

}
