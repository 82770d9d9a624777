package amazonaws.datapipeline.preconditions;

import amazonaws.datapipeline.connector.Property;
import amazonaws.datapipeline.objects.AbstractTask;
import amazonaws.datapipeline.taskrunner.TaskRunContext;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.ReadableDuration;

import private_.com.amazonaws.services.datapipeline.exceptions.Exceptions;
import private_.com.amazonaws.services.datapipeline.model.TaskStatus;

/**
 * Runs evaluate repeatedly until it returns true or the retry window ends. The window is the
 * shorter of maximumRetryPeriod and defaultMaximumRetryPeriod.
 */
public abstract class AbstractPrecondition extends AbstractTask implements Precondition {

	/**
	 * Default period after which we give up on waiting for a precondition to
	 * become true. A shorter maximumRetryPeriod overrides this default.
	 */
	private Duration defaultMaximumRetryPeriod = Duration.standardMinutes(45);

	/**
	 * Default period after which we execute the precondition again, used when
	 * no retry delay is configured.
	 */
	protected Duration defaultRetryDelay = Duration.standardMinutes(2);

	/**
	 * The period within which the preconditions need to succeed. If they do not
	 * succeed within this deadline, the precondition has failed.
	 */
	@Property
	protected Period maximumRetryPeriod;

	@Override
	public TaskStatus run(TaskRunContext context) {
		/*
		 * We want to keep executing the precondition until it says true or we go
		 * over a certain deadline.
		 */
		DateTime preconditionEvaluationStopTime = now().plus(getMaxRetryTime());
		// The stop time is fixed once at the start, so slow evaluations use up the same window as
		// the sleeps between them.
		return executePrecondition(context, preconditionEvaluationStopTime);
	}

	/**
	 * The time after which this precondition expires. After waiting beyond
	 * this period, the precondition is considered false. The time is relative
	 * to the start of the task.
	 *
	 * @return the maximum time for which the precondition is re-evaluated.
	 */
	private ReadableDuration getMaxRetryTime() {

		if (maximumRetryPeriod != null) {
			// A Period such as P1M has no fixed length, so it is measured from the current UTC
			// time.
			Duration providedMaxRetry = maximumRetryPeriod.toDurationFrom(new DateTime(DateTimeZone.UTC));
			// Only a shorter configured period wins. For example, PT10M gives 10 minutes, while
			// PT2H falls back to the 45-minute default.
			if (providedMaxRetry.isShorterThan(defaultMaximumRetryPeriod)) {
				return providedMaxRetry;
			}
		}
		return defaultMaximumRetryPeriod;
	}

	/**
	 * Current time.
	 * 
	 * @return current time in UTC.
	 */
	private DateTime now() {
		return new DateTime(DateTimeZone.UTC);
	}

	/**
	 * Manages precondition evaluation. If the precondition has not been
	 * satisfied until the precondition time-out time, we stop trying to satisfy
	 * it and assume precondition has failed.
	 *
	 * @param context
	 *            the store information of task running context
	 * @param preconditionEvaluationStopTime
	 *            the time after which we stop trying to evaluate the precondition.
	 */
	private TaskStatus executePrecondition(TaskRunContext context, DateTime preconditionEvaluationStopTime) {

		// evaluate always runs at least once, even if the stop time has already passed.
		while (!evaluate(context)) {
			// Runs only after a false result, so cancellation is not noticed during an evaluation
			// or during the sleep.
			verifyNotCanceled();
			Duration delayDuration = getPreconditionRetryDelay();
			// Gives up before sleeping if the next attempt would start after the stop time. For
			// example, with 45 minutes and a 2-minute delay, a failure at minute 44 returns FALSE
			// instead of sleeping until minute 46.
			if (preconditionEvaluationStopTime.isBefore(now().plus(delayDuration))) {
				return TaskStatus.FALSE;
			}
			delay(delayDuration);
		}
		return TaskStatus.FINISHED;
	}

	/**
	 * Computes time delay in between two precondition evaluation executions.
	 * A configured retry delay overrides the default delay.
	 *
	 * @return {@link Duration} for which we wait between two executions of a
	 *         precondition.
	 */
	protected Duration getPreconditionRetryDelay() {
		Period configuredDelay = getRetryDelay();
		if (configuredDelay != null) {
			// Anchored at the current time for the same reason as maximumRetryPeriod.
			return configuredDelay.toDurationFrom(now());
		}
		return defaultRetryDelay;
	}

	/**
	 * Puts the calling thread to sleep for the given duration. Not very
	 * accurate.
	 *
	 * @param delayDuration
	 *            the {@link Duration} for which thread needs to sleep
	 */
	private void delay(Duration delayDuration) {
		try {
			Thread.sleep(delayDuration.getMillis());
		} catch (InterruptedException e) {
			// An interrupt is not swallowed: it is passed on instead of continuing the retry loop.
			Exceptions.throwRuntimeException(e);
		}
	}

	public void setMaximumRetryPeriod(Period maximumRetryPeriod) {
		this.maximumRetryPeriod = maximumRetryPeriod;
	}

	public void setDefaultRetryDelay(Duration defaultRetryDelay) {
		this.defaultRetryDelay = defaultRetryDelay;
	}

	public void setDefaultMaximimRetryPeriod(Duration defaultMaximimRetryPeriod) {
		this.defaultMaximumRetryPeriod = defaultMaximimRetryPeriod;
	}

}
