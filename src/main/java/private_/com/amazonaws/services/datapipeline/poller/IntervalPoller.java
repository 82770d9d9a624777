package private_.com.amazonaws.services.datapipeline.poller;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import private_.com.amazonaws.services.datapipeline.util.Sleeper;

/**
 * This wraps another runnable, polling it no more than every n milliseconds.
 * If the call to poll returns with enough time before the next poll interval,
 * this abstract poller will reuse the poller.
 *
 */
public abstract class IntervalPoller implements Poller {

  /**
   * Starts at construction time, so the first poll also waits out the interval measured from then.
   */
  DateTime lastPollTime = new DateTime();

  boolean wasFastPoll = false;

  /* (non-Javadoc)
   * @see private_.com.amazonaws.services.datapipeline.poller.Poller#poll()
   */
  @Override
  public Runnable poll() {
    // Sleeping comes first so that polls start no closer together than getPollInterval.
    waitForNextPollTime();

    DateTime before = new DateTime();
    Runnable result = actualPoll();
    DateTime after = new DateTime();
    Duration fastPollTime = getFastPollTime();
    // Fast only when work came back within getFastPollTime. A null fast poll time means no poll
    // counts as fast.
    wasFastPoll = (result != null) && (fastPollTime != null) && new Duration(before, after).isShorterThan(fastPollTime); 

    return result;
  }

  /**
   * Make and return the network poll that checks for work.
   *
   * @return Runnable that does the work or null no work was retrieved
   */
  public abstract Runnable actualPoll();

  public abstract Duration getPollInterval();

  public abstract Duration getFastPollTime();


  /**
   * This method will wait for the next poll time to arrive. For example, if
   * there is a 3000 millis poll interval and 500 millis since last poll, it
   * would sleep for 2500 millis and return.
   */
  public void waitForNextPollTime() {
    // Sleep if necessary
    if (lastPollTime != null) {
      Duration timeSinceLastPoll = new Duration(lastPollTime, new DateTime());
      Duration pollInterval = getPollInterval();
      // The interval runs from one poll's start to the next, so it includes polling and the work
      // that was run. With a 3000 ms interval, a 1000 ms poll and 1500 ms of work, only 500 ms is
      // slept.
      if (timeSinceLastPoll.isShorterThan(pollInterval)) {
        new Sleeper().sleep(pollInterval.minus(timeSinceLastPoll));
      }
    }
    // Set last poll time to now
    lastPollTime = new DateTime();
  }


  @Override
  public boolean wasFastPoll() {
    return wasFastPoll;
  }

}
