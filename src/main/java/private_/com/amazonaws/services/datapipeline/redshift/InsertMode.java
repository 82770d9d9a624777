package private_.com.amazonaws.services.datapipeline.redshift;

/**
 * How rows from the staging table reach the target table (and, for an unload, whether the output
 * directory is emptied first).
 */
public enum InsertMode {
    /** Adds only the rows whose primary key is not in the table yet. */
    KEEP_EXISTING,
    /** Updates the rows whose primary key is in the table and adds the others. */
    OVERWRITE_EXISTING,
    /** Replaces the whole table (or empties the output directory) before writing. */
    TRUNCATE,
    /** Adds every row. */
    APPEND
}
