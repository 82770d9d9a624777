// Stand-in for the pipeline service's instance identity (the host's signed identity document) sent with a poll;
// the stand-in does not check it.
package private_.com.amazonaws.services.datapipeline.model;

public class InstanceIdentity {
    public InstanceIdentity withDocument(String document) { return this; }
    public InstanceIdentity withSignature(String signature) { return this; }
}
