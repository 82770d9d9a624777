/*
 * Unchecked, so it passes through build without throws clauses, and ObjectBuilder rethrows it
 * unwrapped from property setting.
 */
package amazonaws.datapipeline.objects;

/**
 * Thrown when no class is registered for a pipeline object's type.
 */
public class ObjectImplementationNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ObjectImplementationNotFoundException(String message) {
        super(message);
    }
}
