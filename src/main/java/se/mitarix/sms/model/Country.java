/*
 * Describes the country table: its column names and its create statement, keyed by country code.
 * It is left untouched by ConnectionAdapter.cleanUserData, so its rows outlive a user's data.
 */
package se.mitarix.sms.model;

import se.mitarix.sms.model.annotations.Table;

@Table("country")
public class Country {
    
    public static final String TABLE = "country";
    public static final String CODE = "code";
    public static final String CCODE = "ccode";
    public static final String VALIDATOR = "validator";
    public static final String FORMATTER = "formatter";
    public static final String COMMAND_NUMBER = "command_nr";
    public static final String ENABLED = "enabled";
    
    public static final String[] COLUMNS = new String[] { CODE, CCODE, VALIDATOR, FORMATTER, COMMAND_NUMBER, ENABLED };
    
    public static String getCreateTable() {
        // code is the primary key with on conflict replace, so inserting a row for an existing
        // code replaces the stored row.
        return "create table " + TABLE + " (" +
            CODE + " text primary key on conflict replace," +
            CCODE + " integer," +
            VALIDATOR + " text," +
            FORMATTER + " text," +
            COMMAND_NUMBER + " text," +
            ENABLED + " integer" +
        ");";
    }

}
