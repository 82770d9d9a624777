/*
 * Resolves settings for a Hive job. Table properties passed in win outright. Otherwise the
 * constructor looks up the parent directory of the path in the job's path-to-partition map and
 * takes that partition's table properties. If any step of that lookup finds nothing, properties
 * stays null and getString falls back to the job Configuration. getRecordFormat builds a
 * RecordFormat from the "recordFormat" value on top of that lookup.
 */
package amazonaws.datapipeline.dataFormat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.plan.MapredWork;
import org.apache.hadoop.hive.ql.plan.PartitionDesc;
import org.apache.log4j.Logger;

public class HiveTableProperties {

    private static Logger logger = Logger.getLogger(HiveTableProperties.class);

    private Configuration jobConf;
    private Path path;
    private MapredWork work;
    private Properties properties;

    public HiveTableProperties(Configuration jobConf, Path path, Properties tableProperties) {

        this.jobConf = jobConf;
        this.path = path;

        work = Utilities.getMapRedWork(jobConf);

        if (tableProperties != null) {
           properties = tableProperties;
           return;
        }

        if (work == null) {
            logger.info("Could not obtain work description");
            return;
        }

        LinkedHashMap<String, PartitionDesc> partInfoMap = work.getPathToPartitionInfo();

        for (Map.Entry<String,PartitionDesc> e : partInfoMap.entrySet()) {
            if (partInfoMap == null) {
                logger.info(" partMapEntry: "+e.getKey()+" -> "+e.getValue());
                return;
            }
        }

        for (Map.Entry<String,PartitionDesc> e : partInfoMap.entrySet()) {
            logger.info(" partMapEntry: "+e.getKey()+" -> "+e.getValue());
        }

        // The key is the parent directory's string form, so it must match the map key exactly,
        // scheme and all.
        String pathString = path.getParent().toString();
        logger.info(" pathString="+pathString);
        PartitionDesc partitionInfo = partInfoMap.get(pathString);

        if (partitionInfo == null) {
            logger.info("No partitionInfo");
            return;
        }

        properties = partitionInfo.getTableDesc().getProperties();
        if (properties == null) {
            logger.info("No properties");
        }
    }

    public String getString(String name) {
        if (properties != null) {
            logger.info("Fetching property "+name+" from properties");
            return properties.getProperty(name);
        } else {
            logger.info("Fetching property "+name+" from job configuration");
            return jobConf.get(name);
        }
    }

    /**
     * The value is the JSON written by RecordFormatSerializer. If no value is found, the shared
     * CSV preset object itself is returned rather than a copy.
     */
    public RecordFormat getRecordFormat() {
        String recordFormatString = getString("recordFormat");
        if (recordFormatString != null) {
            return RecordFormatSerializer.deserialize(recordFormatString);
        } else {
            logger.info("No configuration found, using CSV");
            return RecordFormat.CSV;
        }
    }
}
