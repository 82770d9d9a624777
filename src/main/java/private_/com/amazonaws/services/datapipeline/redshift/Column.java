/*
 * Holds one column's definition as used in table SQL. Only the primary flag changes after
 * construction, through setPrimary.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

/**
 * A column of a warehouse table: name, SQL type and its key flags.
 */
public class Column {

    /**
     * Package-private, so classes in this package can read and set these fields directly, without
     * the getters.
     */
    String name;
    String type;
    boolean isPrimary;
    boolean isDist;
    boolean isSort;
    boolean isNotNull;

    public Column(String name, String type, boolean isPrimary, boolean isDist, boolean isSort, boolean isNotNull) {
        this.name = name;
        this.type = type;
        this.isPrimary = isPrimary;
        this.isDist = isDist;
        this.isSort = isSort;
        this.isNotNull = isNotNull;
    }

    public String getName() {
        return name;
    }

    /**
     * The name in double quotes, as it goes into generated SQL.
     */
    public String getQuotedName() {
        // Quotes are added around the name as given, e.g. line_no gives "line_no".
        return "\"" + name + "\"";
    }

    public String getType() {
        return type;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public void setPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    public boolean isDist() {
        return isDist;
    }

    public boolean isSort() {
        return isSort;
    }

    public boolean isNotNull() {
        return isNotNull;
    }

    @Override
    public String toString() {
        // e.g. name id and type INTEGER give "id" INTEGER, the form of a column in a table
        // definition.
        return getQuotedName() + " " + type;
    }
}
