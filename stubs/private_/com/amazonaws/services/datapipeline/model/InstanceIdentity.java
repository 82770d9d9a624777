// Stand-in for the pipeline service's instance identity (the host's signed identity document) sent with a poll.
package private_.com.amazonaws.services.datapipeline.model;

public class InstanceIdentity {
    private String document;
    private String signature;

    public String getDocument() { return document; }
    public String getSignature() { return signature; }

    public InstanceIdentity withDocument(String document) { this.document = document; return this; }
    public InstanceIdentity withSignature(String signature) { this.signature = signature; return this; }
}
