/*
 * TSV format whose defaults are a tab between columns, a backslash escape and a newline between
 * records, each used when its property is null. getRecordFormat builds a TSV RecordFormat with no
 * quote character and always passes the compression flag.
 */
package amazonaws.datapipeline.connector.dataformat;

import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.dataFormat.RecordFormat;

import private_.com.amazonaws.services.datapipeline.type.DataFormatType;
import com.google.common.base.Objects;
import com.google.inject.Inject;

@DataPipelineObject(id = "TSV")
public class TSV extends ValueSeparatedFormat {
    private static final String DEFAULT_COLUMN_SEPARATOR = "\t";
    private static final String DEFAULT_ESCAPE_CHARACTER = "\\";
    private static final String DEFAULT_RECORD_SEPARATOR = "\n";

    @Inject
    public TSV() {
    }

    @Override
    public boolean isSameAs(AbstractDataFormat other) {
        // Only the effective escape character is compared beyond the base check; differing
        // separators are ignored.
        if (super.isSameAs(other)) {
            TSV otherTSVFormat = (TSV) other;
            return Objects.equal(this.getEscapeChar(), otherTSVFormat.getEscapeChar());
        } else {
            return false;
        }
    }

    @Override
    public DataFormatType getDataFormatType() {
        return DataFormatType.TSV;
    }

    @Override
    public String getEscapeChar() {
        return Objects.firstNonNull(escapeChar, DEFAULT_ESCAPE_CHARACTER);
    }

    /**
     * Raw property, null when unset, in contrast to the defaulted getEscapeChar.
     */
    public String getUserDefinedEscapeChar() {
        return escapeChar;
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
    public RecordFormat getRecordFormat(boolean isGzipCompressed) {
        // With all properties unset, the codes are 9 for columns, 10 for records and 92 for the
        // escape, with a null quote.
        RecordFormat recordFormat = new RecordFormat(RecordFormat.FormatType.TSV,
                getCharacter(getColumnSeparator()), getCharacter(getRecordSeparator()),
                getCharacter(getEscapeChar()), null);

        recordFormat.setCompressed(isGzipCompressed);
        return recordFormat;
    }
}
