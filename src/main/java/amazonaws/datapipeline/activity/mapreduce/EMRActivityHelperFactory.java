package amazonaws.datapipeline.activity.mapreduce;

import org.apache.hadoop.util.VersionInfo;

import com.google.inject.Inject;
import com.google.inject.Injector;

/**
 * Gives the helper for the Hadoop version on this host.
 */
public class EMRActivityHelperFactory {

    @Inject
    private Injector injector;

    public EMRActivityHelper getInstance() {
        if (VersionInfo.getVersion().startsWith("1.")) {
            return injector.getInstance(HadoopOneHelper.class);
        }
        return injector.getInstance(HadoopTwoHelper.class);
    }
}
