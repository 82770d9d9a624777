/*
 * Adds the separator before every appended item except the first, so joined lists get no leading
 * separator; reset() starts over.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

public class Sep {

    boolean first = true;
    String sep;

    Sep(String sep) {
        this.sep = sep;
    }

    void append(StringBuffer buf) {
        if (first) {
            first = false;
        } else {
            buf.append(sep);
        }
    }

    public void reset() {
        first = true;
    }
}
