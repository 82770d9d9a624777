/*
 * Receives named counts, each with a unit, for the current metrics scope.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

import javax.measure.unit.Unit;

/**
 * Values recorded in a metrics scope.
 */
public interface Metrics {

	public void addCount(String name, double value, Unit<?> unit);
}
