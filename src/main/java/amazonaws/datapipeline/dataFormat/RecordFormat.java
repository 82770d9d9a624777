/*
 * Describes how records are laid out in bytes. The separators, escape and quote are held as
 * Integer byte codes, with null meaning the format has none. The CSV and TSV presets are the
 * defaults that the factories, readers and writers test against. equals and hashCode compare all
 * seven fields, so a format rebuilt from JSON equals a preset whose fields match. The format is
 * serialized to JSON by RecordFormatSerializer and passed to the readers and writers.
 */
package amazonaws.datapipeline.dataFormat;

import com.google.common.base.Throwables;

public class RecordFormat implements Cloneable {
    public FormatType formatType;
    /**
     * Compared against bytes read from streams, so these should be single-byte codes; null escape
     * or quote is refused by the CSV reader and writer.
     */
    public Integer columnSeparator;
    public Integer recordSeparator;
    public Integer escapeCharacter;
    public Integer quoteCharacter;
    public boolean writeHeader;
    public boolean isCompressed = false;

    public enum FormatType {
        CSV, TSV
    }

    // This assumes comma as column separator, line terminator as record separator and double quote as escape character
    public static RecordFormat CSV = new RecordFormat(FormatType.CSV, ',', '\n', '"', '"');

    // This assumes tab as column separator, line terminator as record separator and \ as escape character
    public static RecordFormat TSV = new RecordFormat(FormatType.TSV, (int) '\t', (int) '\n', (int) '\\', null);

    public RecordFormat() {
    }

    /**
     * The TSV preset reaches this overload because null cannot be passed as a char, so its (int)
     * casts are boxed to Integer.
     */
    public RecordFormat(FormatType formatType, Integer columnSeperator, Integer recordSeperator, Integer escapeCharacter, Integer quoteCharacter) {
        this.formatType = formatType;
        this.columnSeparator = columnSeperator;
        this.recordSeparator = recordSeperator;
        this.escapeCharacter = escapeCharacter;
        this.quoteCharacter = quoteCharacter;
    }

    public RecordFormat(FormatType formatType, char columnSeperator, char recordSeperator, char escapeCharacter, char quoteCharacter) {
        this.formatType = formatType;
        this.columnSeparator = (int) columnSeperator;
        this.recordSeparator = (int) recordSeperator;
        this.escapeCharacter = (int) escapeCharacter;
        this.quoteCharacter = (int) quoteCharacter;
    }

    /**
     * Leaves escape and quote null, so a CsvReader or CsvWriter refuses the result. A TsvWriter
     * given it throws on any field containing a separator.
     */
    public RecordFormat(FormatType formatType, Integer columnSeperator, Integer recordSeperator) {
        this(formatType, columnSeperator, recordSeperator, null, null);
    }

    /**
     * These builder methods change this instance and return it rather than a copy, so calling them
     * on CSV or TSV alters the shared preset; clone it first.
     */
    public RecordFormat withColumnSeparator(char columnSeperator) {
        this.columnSeparator = (int) columnSeperator;
        return this;
    }

    public RecordFormat withRecordSeparator(char recordSeparator) {
        this.recordSeparator = (int) recordSeparator;
        return this;
    }

    public RecordFormat withEscapeCharacter(char escapeCharacter) {
        this.escapeCharacter = (int) escapeCharacter;
        return this;
    }

    public RecordFormat withQuoteCharacter(char quoteCharacter) {
        this.quoteCharacter = (int) quoteCharacter;
        return this;
    }

    public Integer getColumnSeparator() {
        return columnSeparator;
    }

    public void setColumnSeparator(Integer columnSeparator) {
        this.columnSeparator = columnSeparator;
    }

    public void setColumnSeparator(char columnSeparator) {
        this.columnSeparator = (int) columnSeparator;
    }

    public Integer getRecordSeparator() {
        return recordSeparator;
    }

    public void setRecordSeparator(Integer recordSeparator) {
        this.recordSeparator = recordSeparator;
    }

    public void setRecordSeparator(char recordSeparator) {
        this.recordSeparator = (int) recordSeparator;
    }

    public Integer getEscapeCharacter() {
        return escapeCharacter;
    }

    public void setEscapeCharacter(Integer escapeCharacter) {
        this.escapeCharacter = escapeCharacter;
    }

    public void setEscapeCharacter(char escapeCharacter) {
        this.escapeCharacter = (int) escapeCharacter;
    }

    public Integer getQuoteCharacter() {
        return quoteCharacter;
    }

    public void setQuoteCharacter(Integer quoteCharacter) {
        this.quoteCharacter = quoteCharacter;
    }

    public void setQuoteCharacter(char quoteCharacter) {
        this.quoteCharacter = (int) quoteCharacter;
    }

    public FormatType getFormatType() {
        return formatType;
    }

    public void setFormatType(FormatType formatType) {
        this.formatType = formatType;
    }

    public boolean isWriteHeader() {
        return writeHeader;
    }

    public void setWriteHeader(boolean writeHeader) {
        this.writeHeader = writeHeader;
    }

    public boolean isCompressed() {
        return isCompressed;
    }

    public void setCompressed(boolean isCompressed) {
        this.isCompressed = isCompressed;
    }

    /**
     * The booleans add 1231 when true and 1237 when false, and null fields add 0, keeping the hash
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((columnSeparator == null) ? 0 : columnSeparator.hashCode());
        result = prime * result + ((escapeCharacter == null) ? 0 : escapeCharacter.hashCode());
        result = prime * result + ((formatType == null) ? 0 : formatType.hashCode());
        result = prime * result + (isCompressed ? 1231 : 1237);
        result = prime * result + ((quoteCharacter == null) ? 0 : quoteCharacter.hashCode());
        result = prime * result + ((recordSeparator == null) ? 0 : recordSeparator.hashCode());
        result = prime * result + (writeHeader ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RecordFormat other = (RecordFormat) obj;
        if (columnSeparator == null) {
            if (other.columnSeparator != null)
                return false;
        } else if (!columnSeparator.equals(other.columnSeparator))
            return false;
        if (escapeCharacter == null) {
            if (other.escapeCharacter != null)
                return false;
        } else if (!escapeCharacter.equals(other.escapeCharacter))
            return false;
        if (formatType != other.formatType)
            return false;
        if (isCompressed != other.isCompressed)
            return false;
        if (quoteCharacter == null) {
            if (other.quoteCharacter != null)
                return false;
        } else if (!quoteCharacter.equals(other.quoteCharacter))
            return false;
        if (recordSeparator == null) {
            if (other.recordSeparator != null)
                return false;
        } else if (!recordSeparator.equals(other.recordSeparator))
            return false;
        if (writeHeader != other.writeHeader)
            return false;
        return true;
    }

    /**
     * The shallow copy is independent of the original, because every field is an immutable
     * Integer, an enum or a boolean. propagate rethrows any failure unchecked, so the null return
     * is never reached.
     */
    @Override
    public RecordFormat clone() {
        try {
            return (RecordFormat) super.clone();
        } catch (Exception e) {
            Throwables.propagate(e);
            return null;
        }
    }
}
