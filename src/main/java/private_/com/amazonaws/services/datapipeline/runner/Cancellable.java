/*
 * Marks work as canceled through a single call that returns nothing.
 */
package private_.com.amazonaws.services.datapipeline.runner;

/**
 * Work that can be told to stop.
 */
public interface Cancellable {

	public void setCanceled();
}
