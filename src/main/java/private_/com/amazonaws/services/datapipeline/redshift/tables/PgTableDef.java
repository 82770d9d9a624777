/*
 * Holds one column's description as read from pg_table_def; the fields are package-private and
 * nothing in this class assigns them.
 */
package private_.com.amazonaws.services.datapipeline.redshift.tables;

/**
 * A row of pg_table_def: one column of a table.
 */
public class PgTableDef {
    String column;
    String type;
    boolean distkey;
    /** Position in the sort key, 0 when the column is not part of it. */
    int sortkey;
    boolean notnull;

    public String getColumn() {
        return column;
    }

    public String getType() {
        return type;
    }

    public boolean getDistKey() {
        return distkey;
    }

    /**
     * Only membership is exposed: any non-zero position, such as 1 or 2, gives true.
     */
    public boolean getSortKey() {
        return sortkey != 0;
    }

    public boolean getNotNull() {
        return notnull;
    }
}
