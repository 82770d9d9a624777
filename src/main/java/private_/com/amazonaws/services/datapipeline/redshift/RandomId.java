/*
 * Makes a random identifier once per instance and returns it as text.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

import java.util.UUID;

/**
 * A random id of 32 hex digits, fixed when created.
 */
public class RandomId {
    /**
     * Removing the four dashes from the 36-character UUID text leaves 32 hex digits; toString
     * always returns this same value.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "");

    @Override
    public String toString() {
        return id;
    }
}
