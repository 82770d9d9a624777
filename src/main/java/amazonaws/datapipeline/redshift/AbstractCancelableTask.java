/*
 * Base for the Redshift copy tasks. It holds the RedshiftLoader that subclasses use in run, and
 * its cancel cancels that loader, so every subclass is stopped the same way.
 */
package amazonaws.datapipeline.redshift;

import private_.com.amazonaws.services.datapipeline.redshift.CancelableTask;
import private_.com.amazonaws.services.datapipeline.redshift.RedshiftLoader;

public class AbstractCancelableTask implements CancelableTask {

    protected RedshiftLoader loader;

    protected AbstractCancelableTask(RedshiftLoader loader) {
        this.loader = loader;
    }

    /**
     * Does nothing here; subclasses supply the copy work.
     */
    @Override
    public void run() {
        // Do nothing, should be overridden and run custom logic   
    }

    @Override
    public void cancel() {
       loader.cancel();   
    }

}
