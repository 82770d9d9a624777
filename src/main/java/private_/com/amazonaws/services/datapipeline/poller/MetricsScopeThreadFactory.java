package private_.com.amazonaws.services.datapipeline.poller;

import java.util.concurrent.ThreadFactory;

import private_.com.amazonaws.services.datapipeline.retrier.MetricsScope;

/**
 * Builds a thread with a metrics scope common to all the threads in this
 * thread service. Each thread places the metrics scope around the run method
 * before invoking the real runnable
 */
public class MetricsScopeThreadFactory implements ThreadFactory {

  MetricsScope metricsScope;
  String name = "Unknown";

  /**
   * Internal class wraps the actual runnable with the metrics scope. The
   * scope is exited at the end of the run.
   */
  public class MetricScopeRunnable implements Runnable {
    Runnable child;
    String name;

    public MetricScopeRunnable(Runnable child, String name) {
      this.child = child;
      this.name = name;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
      // The scope is entered on the new thread and exited in finally, so it is exited even when
      // the child throws.
      metricsScope.enter(name);
      try {
        child.run();
      }
      finally {
        metricsScope.exit(true);
      }
    }
  }


  /**
   * Constructor for this thread fatcory which wraps all invoked runnables
   * with a metrics scope.
   *
   * @param metricsScope the scope of the metrics
   * @param name the name for the threads with this factory
   */
  public MetricsScopeThreadFactory(MetricsScope metricsScope, String name) {
    this.metricsScope = metricsScope;
    this.name = name;
  }


  /* (non-Javadoc)
   * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
   */
  @Override
  public Thread newThread(Runnable child) {
    // Every thread made through this overload gets the same factory name.
    return newThread(child, name);
  }


  /**
   * As newThread, except return an already started thread.
   */
  public Thread startThread(Runnable child, String name) {
    Thread thread = newThread(child, name);
    thread.start();
    return thread;
  }


  /**
   * Return an unstarted daemon thread given a runnable and name.
   */
  public Thread newThread(Runnable child, String name) {
    Thread thread = new Thread(new MetricScopeRunnable(child, name));
    thread.setName(name);
    // Daemon threads do not keep the JVM alive after the main threads end.
    thread.setDaemon(true);
    return thread;
  }
}
