// Stand-in for the cloud SDK's relational database instance description.
package private_.com.amazonaws.services.rds.model;

public class DBInstance {
    private final String engine;
    private final String dBName;
    private final Endpoint endpoint;

    public DBInstance(String engine, String dBName, Endpoint endpoint) {
        this.engine = engine;
        this.dBName = dBName;
        this.endpoint = endpoint;
    }

    public String getEngine() { return engine; }
    public String getDBName() { return dBName; }
    public Endpoint getEndpoint() { return endpoint; }
}
