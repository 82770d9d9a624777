/*
 * Holds one load error reason; the field is set from outside this class.
 */
package private_.com.amazonaws.services.datapipeline.redshift.tables;

/**
 * A row of stl_load_errors: why a load failed.
 */
public class StlLoadErrors {
    String errReason;

    public String getErrorReason() {
        return errReason;
    }
}
