/*
 * Describes the place table: its column names, COLUMNS list and create statement. Each row is one
 * labelled position for a user in a group.
 */
package se.mitarix.sms.model;

import se.mitarix.sms.model.annotations.Table;

@Table("place")
public class Place {
    
    public static final String TABLE = "place";
    public static final String ID = "id";
    public static final String GROUP_ID = "group_id";
    public static final String USER_ID = "user_id";
    public static final String TIMESTAMP = "timestamp";
    public static final String LABEL = "label";
    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lon";
    
    public static final String[] COLUMNS = new String[] { ID, GROUP_ID, USER_ID, TIMESTAMP, LABEL, LATITUDE, LONGITUDE };
    
    public static String getCreateTable() {
        // The key is the text id alone, with replace; latitude and longitude are stored as text,
        // so callers must parse them to numbers.
        return "create table " + TABLE + " (" +
    		ID + " text," +
    		GROUP_ID + " integer," +
    		USER_ID + " integer," +
    		TIMESTAMP + " integer," +
    		LABEL + " text," +
    		LATITUDE + " text," +
    		LONGITUDE + " text," +
    		"constraint idx primary key (" + ID + ") on conflict replace" +
    	");";
    }

}
