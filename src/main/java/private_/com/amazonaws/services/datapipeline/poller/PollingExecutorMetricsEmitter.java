package private_.com.amazonaws.services.datapipeline.poller;

import javax.measure.unit.Unit;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

import private_.com.amazonaws.services.datapipeline.retrier.Metrics;
import private_.com.amazonaws.services.datapipeline.retrier.MetricsScope;

/**
 * This class emits metrics for a polling executor. The executor must
 * not be null. It will go as long as the executor isn't closed.
 *
 */
public class PollingExecutorMetricsEmitter implements Runnable {

	public static Logger logger = Logger.getLogger(PollingExecutorMetricsEmitter.class);

	private PollManager executor;
	private String groupName;
	private MetricsScope metricsScope;

	PollingExecutorMetricsEmitter(String groupName, PollManager executor, MetricsScope metricsScope) {
		this.groupName = groupName;
		this.executor = executor;
		this.metricsScope = metricsScope;
	}


	@Override
	public void run() {
		logger.info("Starting metrics emitter");
		// Emits about every 30 seconds until the executor is closed. An exception is logged and
		// the loop continues after the same wait.
		while (!executor.closed) {
			try {
				emitMetrics();
			}
			catch (Exception e) {
				logger.error("Exception raised in metrics emmitter", e);
			}
			executor.sleeper.sleep(Duration.standardSeconds(30));
		}
	}


	private void emitMetrics() {
		// The scope is exited in finally, so it is exited even when adding a count fails.
		metricsScope.enter("PollingExecutor");
		try {
			Metrics metrics = metricsScope.get();
			// Both values are fractions from 0 to 1, recorded with Unit.ONE.
			metrics.addCount(groupName + "-ActiveWorkers", executor.getActiveWorkers(), Unit.ONE);
			metrics.addCount(groupName + "-ActivePollers", executor.getActivePollers(), Unit.ONE);
		} finally {
			metricsScope.exit(true);
		}
	}



}
