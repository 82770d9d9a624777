/*
 * Chooses the helper from the Hadoop version reported at run time: a version starting with "1."
 * gets the Hadoop 1 helper, and every other version gets the Hadoop 2 helper.
 */
package amazonaws.datapipeline.activity.mapreduce;

import org.apache.hadoop.util.VersionInfo;

import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Gives the helper for the Hadoop version on this host.
 */
public class EMRActivityHelperFactory {

    @Inject
    private Provider<HadoopOneHelper> hadoopOneHelper;

    @Inject
    private Provider<HadoopTwoHelper> hadoopTwoHelper;

    public EMRActivityHelper getInstance() {
        if (VersionInfo.getVersion().startsWith("1.")) {
            return hadoopOneHelper.get();
        }
        return hadoopTwoHelper.get();
    }
}
