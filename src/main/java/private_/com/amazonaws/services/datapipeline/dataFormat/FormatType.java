/*
 * A plain enum without fields or methods, naming three layouts.
 */
package private_.com.amazonaws.services.datapipeline.dataFormat;

/**
 * The text layout of files the warehouse loads or unloads; NONE when no format is given.
 */
public enum FormatType {
    NONE, CSV, TSV
}
