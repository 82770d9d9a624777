/*
 * Parses column declaration strings into column definitions kept in input order.
 */
package private_.com.amazonaws.services.datapipeline.type;

import java.util.List;

import com.google.common.collect.Lists;

/**
 * Columns declared as "name type" strings, e.g. "id INT". The type is everything after the first
 * run of white space; a column given by name alone has a null type.
 */
public class Schema {
    private final List<ColumnDefinition> columnDefinitions = Lists.newArrayList();

    public Schema(List<String> columns) {
        for (String column : columns) {
            // The limit of 2 keeps spaces inside the type: "  id   varchar(10) not null " gives
            // name id and type "varchar(10) not null", and an empty string gives a column named ""
            // with no type.
            String[] parts = column.trim().split("\\s+", 2);
            DataType type = parts.length > 1 ? new CustomType(parts[1]) : null;
            columnDefinitions.add(new ColumnDefinition(parts[0], type));
        }
    }

    public List<ColumnDefinition> getColumnDefinitions() {
        return columnDefinitions;
    }
}
