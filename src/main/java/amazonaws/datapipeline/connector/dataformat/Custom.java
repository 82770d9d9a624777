/*
 * Custom value-separated format whose defaults are comma columns, a backslash escape and newline
 * records, each used when its property is null. It is written through a TSV RecordFormat with no
 * quote character.
 */
package amazonaws.datapipeline.connector.dataformat;

import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.dataFormat.RecordFormat;

import private_.com.amazonaws.services.datapipeline.type.DataFormatType;
import com.google.common.base.Objects;
import com.google.inject.Inject;

@DataPipelineObject(id = "Custom")
public class Custom extends ValueSeparatedFormat {
    private static final String DEFAULT_COLUMN_SEPARATOR = ",";
    /**
     * Java's "\\" literal is a single backslash, so getCharacter takes the length-1 branch and
     * returns 92.
     */
    private static final String DEFAULT_ESCAPE_CHARACTER = "\\";
    private static final String DEFAULT_RECORD_SEPARATOR = "\n";

    @Inject
    protected Custom() {
    }

    @Override
    public boolean isSameAs(AbstractDataFormat other) {
        // Unlike CSV and TSV, this compares the effective column and record separators and not the
        // escape character. Two Custom formats that differ only in escape character are therefore
        // treated as the same.
        if (super.isSameAs(other)) {
            Custom otherCustomFormat = (Custom) other;
            return Objects.equal(this.getColumnSeparator(), otherCustomFormat.getColumnSeparator()) &&
                   Objects.equal(this.getRecordSeparator(), otherCustomFormat.getRecordSeparator());
        } else {
            return false;
        }
    }

    @Override
    public String getEscapeChar() {
        return Objects.firstNonNull(escapeChar, DEFAULT_ESCAPE_CHARACTER);
    }

    @Override
    public String getColumnSeparator() {
        return Objects.firstNonNull(columnSeparator, DEFAULT_COLUMN_SEPARATOR);
    }

    @Override
    public String getRecordSeparator() {
        return Objects.firstNonNull(recordSeparator, DEFAULT_RECORD_SEPARATOR);
    }

    @Override
    public DataFormatType getDataFormatType() {
        return DataFormatType.Custom;
    }

    @Override
    public RecordFormat getRecordFormat(boolean isGzipCompressed) {
        // Custom formats are written using the TSV record format.
        RecordFormat recordFormat = new RecordFormat(RecordFormat.FormatType.TSV,
                getCharacter(getColumnSeparator()),
                getCharacter(getRecordSeparator()),
                getCharacter(getEscapeChar()), null);

        // The flag is passed on every call, so an explicit false is also recorded.
        recordFormat.setCompressed(isGzipCompressed);
        return recordFormat;
    }
}
