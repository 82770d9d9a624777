/*
 * Immutable pairing of a column name and its type; the constructor accepts a null type.
 */
package private_.com.amazonaws.services.datapipeline.type;

/**
 * A column's name and type.
 */
public class ColumnDefinition {
    private final String name;
    private final DataType type;

    public ColumnDefinition(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }
}
