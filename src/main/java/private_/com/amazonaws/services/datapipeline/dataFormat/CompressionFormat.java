/*
 * Maps the pipeline's compression keyword to a format and gives the text that a COPY or UNLOAD
 * statement appends.
 */
package private_.com.amazonaws.services.datapipeline.dataFormat;

/**
 * Compression of loaded or unloaded files, with the keyword the warehouse's COPY and UNLOAD take.
 */
public enum CompressionFormat {
    /**
     * GZIP's keyword carries its own leading space, so it can be appended straight after the rest
     * of a statement.
     */
    NONE(""), GZIP(" GZIP");

    private final String redshiftKeyword;

    private CompressionFormat(String redshiftKeyword) {
        this.redshiftKeyword = redshiftKeyword;
    }

    public String getRedshiftKeyword() {
        return redshiftKeyword;
    }

    /**
     * "gzip" or "gz" in any letter case gives GZIP, as for S3DataNode; anything else, null
     * included, gives NONE.
     */
    public static CompressionFormat getCompressionFormatFromDataPipelineKeyword(String compression) {
        if ("gzip".equalsIgnoreCase(compression) || "gz".equalsIgnoreCase(compression)) {
            return GZIP;
        }
        return NONE;
    }
}
