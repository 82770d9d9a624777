/*
 * Holds the properties of an EmrCluster pipeline object as string fields marked @Property,
 * including numeric values such as the instance count. The class has no setters, and each getter
 * returns its field as stored.
 */
package amazonaws.datapipeline.cluster;

import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.Property;
import amazonaws.datapipeline.connector.ReadOnly;

@DataPipelineObject(id="EmrCluster")
public class EmrCluster {

    @ReadOnly
    @Property
    private String resourceId;

    @Property
    private String installHive;

    @Property
    private String pigVersion;

    @Property
    private String coreInstanceType;

    /**
     * The count is kept as text and is neither parsed nor checked for range in this class.
     */
    @Property
    private String coreInstanceCount;

    @Property
    private String masterInstanceType;

    @Property
    private String region;

    @Property
    private String hadoopSchedulerType;

    @Property
    private String emrLogUri;

    /**
     * logUri is a separate property from emrLogUri, and each has its own getter.
     */
    @Property
    private String logUri;


    public String getResourceId() { return this.resourceId; }

    public String getCoreInstanceType() {
        return this.coreInstanceType;
    }

    public String getMasterInstanceType() {
        return this.masterInstanceType;
    }

    public String getCoreInstanceCount() {
        return this.coreInstanceCount;
    }

    public String getInstallHive() {
        return this.installHive;
    }

    public String getPigVersion() {
        return this.pigVersion;
    }

    public String getRegion() {
        return this.region;
    }

    public String getHadoopSchedulerType() {
        return this.hadoopSchedulerType;
    }

    public String getEmrLogUri() {
        return this.emrLogUri;
    }

    public String getLogUri() {
        return this.logUri;
    }
}
