/*
 * Describes the news table: its column names, COLUMNS list and create statement, keyed by an
 * integer id.
 */
package se.mitarix.sms.model;

import se.mitarix.sms.model.annotations.Table;

@Table("news")
public class News {
    
    public static final String TABLE = "news";
    public static final String ID = "id";
    public static final String DATE = "date";
    public static final String SUBJECT = "subject";
    public static final String MESSAGE = "message";
    
    public static final String[] COLUMNS = new String[] { ID, DATE, SUBJECT, MESSAGE };
    
    public static String getCreateTable() {
        // id has no conflict clause, so a duplicate id is rejected by a plain insert.
        return "create table " + TABLE + " (" +
            ID + " integer primary key," +
            DATE + " text," +
            SUBJECT + " text," +
            MESSAGE + " text" +
        ");";
    }
}
