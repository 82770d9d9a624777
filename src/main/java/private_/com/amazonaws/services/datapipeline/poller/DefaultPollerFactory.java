/*
 * Makes each poller by asking a Guice Injector for an instance of the configured Poller class, so
 * pollers receive their dependencies through the injector.
 */
package private_.com.amazonaws.services.datapipeline.poller;

import com.google.inject.Injector;

/**
 * Default implementation of a Poller factory.
 *
 */
public class DefaultPollerFactory implements PollerFactory {

  private Class<? extends Poller> pollerClass;
  private Injector injector;

  public DefaultPollerFactory(Injector injector, Class<? extends Poller> pollerClass) {
    this.pollerClass = pollerClass;
    this.injector = injector;
  }

  /* (non-Javadoc)
   * @see private_.com.amazonaws.services.datapipeline.poller.PollerFactory#newPoller()
   */
  @Override
  public Poller newPoller() {
    // A fresh or shared poller comes back depending on how the class is scoped in the injector.
    return injector.getInstance(pollerClass);
  }
}
