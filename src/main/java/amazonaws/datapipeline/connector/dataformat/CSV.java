/*
 * CSV format whose defaults are a comma between columns, a double quote for both quoting and
 * escaping, and a newline between records. Each getter falls back to its default only when the
 * injected property is null. getRecordFormat resolves all four strings through getCharacter into a
 * CSV RecordFormat.
 */
package amazonaws.datapipeline.connector.dataformat;

import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.Property;
import amazonaws.datapipeline.dataFormat.RecordFormat;

import private_.com.amazonaws.services.datapipeline.type.DataFormatType;
import com.google.common.base.Objects;
import com.google.inject.Inject;

@DataPipelineObject(id = "CSV")
public class CSV extends ValueSeparatedFormat {
    private static final String DEFAULT_COLUMN_SEPARATOR = ",";
    private static final String DEFAULT_QUOTE_CHARACTER = "\"";
    private static final String DEFAULT_ESCAPE_CHARACTER = "\"";
    private static final String DEFAULT_RECORD_SEPARATOR = "\n";

    @Property
    String quoteCharacter;

    @Inject
    public CSV() {
    }

    @Override
    public boolean isSameAs(AbstractDataFormat other) {
        // Only the effective escape character is compared beyond the base check, so a null escape
        // property and an explicit double quote are treated as the same, and differing separators
        // or quote characters are ignored.
        if (super.isSameAs(other)) {
            CSV otherCSVFormat = (CSV) other;
            return Objects.equal(this.getEscapeChar(), otherCSVFormat.getEscapeChar());
        } else {
            return false;
        }
    }

    @Override
    public DataFormatType getDataFormatType() {
        return DataFormatType.CSV;
    }

    @Override
    public String getEscapeChar() {
        return Objects.firstNonNull(escapeChar, DEFAULT_ESCAPE_CHARACTER);
    }

    /**
     * Returns the raw property, null when unset, so callers can tell an explicit setting from the
     * default.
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

    public String getQuoteCharacter() {
        return Objects.firstNonNull(quoteCharacter, DEFAULT_QUOTE_CHARACTER);
    }

    @Override
    public RecordFormat getRecordFormat(boolean isGzipCompressed) {
        // With every property unset, the codes passed are 44, 10, 34 and 34: column, record,
        // escape and quote.
        RecordFormat recordFormat = new RecordFormat(RecordFormat.FormatType.CSV,
                getCharacter(getColumnSeparator()), getCharacter(getRecordSeparator()),
                getCharacter(getEscapeChar()), getCharacter(getQuoteCharacter()));

        // The compressed flag is set only when it is true; otherwise RecordFormat keeps its own
        // initial value.
        if (isGzipCompressed) {
            recordFormat.setCompressed(isGzipCompressed);
        }

        return recordFormat;
    }
}
