package amazonaws.datapipeline.database;

/**
 * Exception thrown when a database description cannot be found
 */
public class DatabaseNotFoundException extends RuntimeException {
	/**
	 * Unchecked; thrown when an RDS lookup yields anything but exactly one instance.
	 */
	public DatabaseNotFoundException(String message) {
		super(message);
	}
}
