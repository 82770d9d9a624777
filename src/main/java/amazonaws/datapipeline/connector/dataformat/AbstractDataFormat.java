/*
 * Base class for the data format objects. It holds the injected column list that every subclass
 * shares and turns it into column definitions through Schema. isSameAs compares formats by exact
 * class and column list, and subclasses call it first before comparing their own fields.
 * getCharacter converts separator strings into the character codes that subclasses pass to
 * RecordFormat.
 */
package amazonaws.datapipeline.connector.dataformat;

import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.Property;
import amazonaws.datapipeline.dataFormat.RecordFormat;

import java.util.List;

import private_.com.amazonaws.services.datapipeline.type.ColumnDefinition;
import private_.com.amazonaws.services.datapipeline.type.Schema;
import com.google.inject.Inject;

@DataPipelineObject(id = "DataFormat")
public abstract class AbstractDataFormat implements DataFormat {
    @Property
    protected List<String> column;

    @Inject
    protected AbstractDataFormat() {
    }

    @Override
    public List<ColumnDefinition> getColumns() {
        // An unset column property gives null rather than an empty list, so callers must handle a
        // null result.
        if (column != null) {
            return new Schema(column).getColumnDefinitions();
        }
        return null;
    }

    public boolean isSameAs(AbstractDataFormat other) {
        // This requires the identical runtime class, so a CSV and a TSV with equal columns never
        // match, and the casts subclasses make after this check cannot fail.
        if (other == null || !other.getClass().equals(this.getClass())) {
            return false;
        }
        // A null list matches only another null list; an empty list and null are different.
        if (this.column != null) {
            return column.equals(other.column);
        } else {
            return other.column == null;
        }
    }

    public List<String> getColumn() {
        return column;
    }

    public void setColumn(List<String> column) {
        this.column = column;
    }

    /**
     * Builds the RecordFormat used to write data in this format, marking it compressed when asked.
     */
    public abstract RecordFormat getRecordFormat(boolean isGzipCompressed);

    /**
     * Converts a column or record separator, either a single character or a
     * backslash escape such as "\t", to its character code.
     */
    protected Integer getCharacter(String separator) {
        // Java's "\t" literal is one tab character, so it takes the length-1 branch and returns 9,
        // while a property typed as backslash followed by t has length 2 and is resolved by the
        // escape switch below.
        if (separator.length() == 0) {
            throw new RuntimeException("It is invalid to have column or record seperator that is empty");
        } else if (separator.length() == 1) {
            return (int) separator.charAt(0);
        } else {
            if (separator.length() == 2) {
                if (separator.charAt(0) != '\\') {
                    throw new RuntimeException("Unable to evaluate seperator '" + separator + "'");
                } else {
                    // Only the letters f, t, n and r are recognised. Any other letter, such as
                    // backslash followed by x, leaves the switch and reaches the final throw.
                    switch (separator.charAt(1)) {
                    case 'f':
                        return 12;
                    case 't':
                        return 9;
                    case 'n':
                        return 10;
                    case 'r':
                        return 13;
                    }
                }
            }
        }
        // Reached for strings of three or more characters and for unrecognised two-character
        // escapes.
        throw new RuntimeException("Unable to evaluate seperator '" + separator + "'");
    }
}
