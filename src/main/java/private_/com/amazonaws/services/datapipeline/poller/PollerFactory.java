package private_.com.amazonaws.services.datapipeline.poller;

/**
 * Used to handle the creation of new Pollers by a {@link PollManager}. This gives clients the ability
 * to create custom pollers and use them in a PollManager.
 *
 * @see DefaultPollerFactory
 */
public interface PollerFactory {

  /**
   * Called by PollManager whenever a poller is needed and none is waiting to be reused.
   */
  public abstract Poller newPoller();

}
