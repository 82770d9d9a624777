/*
 * Reports whether the process runs on EC2 and fetches the instance identity through a metadata
 * client. Each constructor asks its client and overwrites the class-wide flag. The identity is
 * cached class-wide with double-checked locking, so once fetched it is shared by every instance.
 */
package amazonaws.datapipeline.ec2;

import private_.com.amazonaws.services.datapipeline.model.InstanceIdentity;

public class Ec2InstanceMetaData {
    private static volatile InstanceIdentity instanceIdentity;
    private static boolean isRunningOnEc2 = false;
    private MetadataServiceClient client;
    
    public Ec2InstanceMetaData() {
        this(new MetadataServiceClient());
    }
    
    public Ec2InstanceMetaData(MetadataServiceClient client) {
        this.client = client;
        Ec2InstanceMetaData.isRunningOnEc2 = client.isRunningOnEc2();
    }

    public boolean isRunningOnEc2() {
        return isRunningOnEc2;
    }
    
    public InstanceIdentity getInstanceIdentity() {
        // Off EC2 the client is not asked, and null is returned.
        if (isRunningOnEc2) {
            if (instanceIdentity == null) {
                synchronized (Ec2InstanceMetaData.class) {
                    if (instanceIdentity == null) {
                        instanceIdentity = client.getInstanceIdentity();
                    }
                }
            }
            return instanceIdentity;
        } else {
            return null;
        }
    }
}
