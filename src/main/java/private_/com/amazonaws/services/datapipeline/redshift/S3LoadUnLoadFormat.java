/*
 * Holds the format, compression, S3 location, insert mode and extra options for a Redshift COPY or
 * UNLOAD, and renders the format, compression and option parts of that SQL. Values are gathered by
 * the mutable Builder and checked once, in the private constructor that build() calls, so an
 * instance that breaks a check is never created. The getters and the Sql methods only read the
 * final fields. The format and option fragments either start with a space or are empty, so callers
 * can concatenate them directly.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

import java.util.Collections;
import java.util.List;

import private_.com.amazonaws.services.datapipeline.dataFormat.CompressionFormat;
import private_.com.amazonaws.services.datapipeline.dataFormat.FormatType;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import com.google.common.base.Preconditions;

/**
 * Builder for data conversion, data format and compression format parameters
 * for Copy and UnLoad commands
 * 
 */
public class S3LoadUnLoadFormat {

    private final FormatType formatType;
    private final String quoteCharacter;
    private final String delimiter;
    private final String escapeCharacter;
    private final CompressionFormat compressionFormat;
    private final S3Path s3Path;
    private final InsertMode insertMode;
    private final List<String> commandOptions;
    private final boolean isManifestPathUsed;

    private S3LoadUnLoadFormat(FormatType formatType, String quoteCharacter, String delimiter,
            String escapeCharacter, CompressionFormat compressionFormat, S3Path s3Path,
            InsertMode insertMode, List<String> commandOptions, boolean isManifestPathUsed) {

        // The S3 path is the only value with no default; build() fails with
        // IllegalArgumentException if it was never set.
        Preconditions.checkArgument(s3Path != null, "S3 path must be specified");
        // Command options exclude CSV and TSV, so for example options together with TSV fail here,
        // while options with NONE pass.
        Preconditions.checkArgument(commandOptions.size() == 0
                || formatType != FormatType.CSV && formatType != FormatType.TSV,
                "CSV or TSV format cannot be used with commandOptions");
        // The delimiter for TSV, and both quote and delimiter for CSV, are required because the
        // format SQL methods write them into the statement.
        if(formatType == FormatType.TSV) {
            Preconditions.checkArgument(delimiter != null, "TSV format requires Delimiter to be set");
        }
        if(formatType == FormatType.CSV) {
            Preconditions.checkArgument(quoteCharacter != null && delimiter != null, "CSV format requires QuoteCharacter and Delimiter to be set");
        }
        // Compression and command options exclude each other; with the builder defaults (NONE and
        // an empty list) both this check and the one above pass.
        if (compressionFormat != CompressionFormat.NONE) {
            Preconditions.checkArgument(commandOptions.size() == 0,
                    "Compression format cannot be specified if command options are specified");
        }
        // With format NONE and no options, the format falls back to CSV with quote " and delimiter
        // ",", and any supplied quote or delimiter is ignored, so an all-default builder yields '
        // CSV QUOTE '"' DELIMITER ','' for COPY. With options present, NONE stays NONE and no
        // format clause is emitted.
        if (formatType != FormatType.NONE || commandOptions.size() != 0) {
            this.formatType = formatType;
            this.quoteCharacter = quoteCharacter;
            this.delimiter = delimiter;
        } else {
            this.formatType = FormatType.CSV;
            this.quoteCharacter = "\"";
            this.delimiter = ",";
        }
        this.escapeCharacter = escapeCharacter;
        this.compressionFormat = compressionFormat;
        this.s3Path = s3Path;
        this.insertMode = insertMode;
        this.commandOptions = commandOptions;
        this.isManifestPathUsed = isManifestPathUsed;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * NONE here is what triggers the CSV fallback in the constructor unless command options
         * are set.
         */
        private FormatType formatType = FormatType.NONE;
        private String quoteCharacter;
        private String delimiter;
        private String escapeCharacter;
        private CompressionFormat compressionFormat = CompressionFormat.NONE;
        private S3Path s3Path;
        private InsertMode insertMode = InsertMode.TRUNCATE;
        /**
         * Starts as an empty list rather than null, so the size checks in the constructor always
         * have a list to read.
         */
        private List<String> commandOptions = Collections.emptyList();
        private boolean isManifestPathUsed;

        private Builder() {
        }

        /**
         * specify quote character to be used for CSV format
         */
        public Builder withQuoteCharacter(String quoteCharacter) {
            this.quoteCharacter = quoteCharacter;
            return this;
        }

        /**
         * specify delimiting character for both concatenating as well as
         * splitting the fields in a record
         */
        public Builder withDelimiter(String delimiter) {
            this.delimiter = delimiter;
            return this;
        }

        /**
         * specify compression format
         */
        public Builder withCompressionFormat(CompressionFormat compressionFormat) {
            this.compressionFormat = compressionFormat;
            return this;
        }

        /**
         * the path should be s3://bucket_name/key-name-prefix
         */
        public Builder withS3Path(S3Path s3Path) {
            this.s3Path = s3Path;
            return this;
        }

        public Builder withInsertMode(InsertMode insertMode) {
            this.insertMode = insertMode;
            return this;
        }
        
        /**
         * specify list of command options to be specified in the copy command
         */
        public Builder withCommandOptions(List<String> commandOptions) {
            // A null argument is ignored and the previous list, empty by default, is kept.
            if (commandOptions != null)
                this.commandOptions = commandOptions;
            return this;
        }

        /**
         * @param formatType CSV, TSV or NONE
         */
        public Builder withFormatType(FormatType formatType) {
            this.formatType = formatType;
            return this;
        }
        
        public Builder withEscapeCharacter(String escapeCharacter) {
        	this.escapeCharacter = escapeCharacter;
        	return this;
        }
        
        /**
         * @param isManifestPathUsed : Indicates if the manifest file path at the S3 path is used as is 
         */
        public Builder withManifestPathUsed(boolean isManifestPathUsed) {
            this.isManifestPathUsed = isManifestPathUsed;
            return this;
        }        

        /**
         * All validation happens here; the Builder keeps its values, and the command option list
         * reference is passed on without copying.
         */
        public S3LoadUnLoadFormat build() {
            return new S3LoadUnLoadFormat(formatType, quoteCharacter, delimiter, escapeCharacter, 
                    compressionFormat, s3Path, insertMode, commandOptions, isManifestPathUsed);
        }
    }

    /**
     * CSV format quote character
     */
    public String getQuoteCharacter() {
        return quoteCharacter;
    }

    /**
     * Word concatenation and word splitting character
     */
    public String getDelimiter() {
        return delimiter;
    }

    /**
     * compression format
     */
    public CompressionFormat getCompressionFormat() {
        return compressionFormat;
    }

    /**
     * S3 folder Path
     */
    public S3Path getS3Path() {
        return s3Path;
    }

    public InsertMode getInsertMode() {
        return insertMode;
    }

    /**
     * user defined command options
     */
    public List<String> getCommandOptions() {
        return commandOptions;
    }
    
    /**
     * @return CSV, TSV or NONE
     */
    public FormatType getFormatType() {
        return formatType;
    }

    /**
     * @return the escapeCharacter
     */
    public String getEscapeCharacter() {
        return escapeCharacter;
    }

    public boolean isManifestPathUsed() {
        return isManifestPathUsed;
    }
    
    /**
     * Generate format sql using quoteCharacter and delimiter values
     */
    public String getFormatSqlForCopy() {
        // CSV gives ' CSV QUOTE '<quote>' DELIMITER '<delimiter>'', TSV gives ' ESCAPE DELIMITER
        // '<delimiter>'', and NONE gives an empty string.
        StringBuilder buffer = new StringBuilder();
        if (formatType == FormatType.CSV) {
            buffer.append(String.format(" CSV"));
            buffer.append(String.format(" QUOTE '%s'", quoteCharacter));
            buffer.append(String.format(" DELIMITER '%s'", delimiter));
        }
        else if (formatType == FormatType.TSV) {
            buffer.append(String.format(" ESCAPE"));
            buffer.append(String.format(" DELIMITER '%s'", delimiter));
        }
        else if (formatType != FormatType.NONE) {
            throw new RuntimeException("Unsupported format type " + formatType);
        }
        return buffer.toString();
    }
    
    /**
     * Generate format sql using the delimiter value
     */
    public String getFormatSqlForUnLoad() {
        // For CSV, UNLOAD quotes values through ADDQUOTES rather than the quote character;
        // delimiter ',' gives ' DELIMITER ',' ADDQUOTES ' with a trailing space.
        StringBuilder buffer = new StringBuilder();
        if (formatType == FormatType.CSV) {
            buffer.append(String.format(" DELIMITER '%s'", delimiter));
            buffer.append(String.format(" ADDQUOTES "));
        }
        else if (formatType == FormatType.TSV) {
            buffer.append(String.format(" ESCAPE"));
            buffer.append(String.format(" DELIMITER '%s'", delimiter));
        }
        else if (formatType != FormatType.NONE) {
            throw new RuntimeException("Unsupported format type " + formatType);
        }
        return buffer.toString();
    }

    /**
     * Generate compression sql
     */
    public String getCompressionFormatSql() {
        return compressionFormat.getRedshiftKeyword();
    }

    /**
     * Generate command options sql from user specified command options
     */
    public String getCommandOptionsSql() {
        // Each option is prefixed with one space, so ["IGNOREHEADER 1", "TRUNCATECOLUMNS"] gives '
        // IGNOREHEADER 1 TRUNCATECOLUMNS', and an empty list gives an empty string.
        StringBuilder buffer = new StringBuilder();
        for (String option : commandOptions) {
            buffer.append(" " + option);
        }
        return buffer.toString();
    }
}
