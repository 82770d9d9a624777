/*
 * Declares run and cancel only; each implementation decides how cancel reaches a running run.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

/**
 * Work that runs on its own thread and can be stopped from another one.
 */
public interface CancelableTask {

    void run();

    void cancel();
}
