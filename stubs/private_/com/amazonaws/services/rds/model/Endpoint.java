// Stand-in for the cloud SDK's relational database instance endpoint.
package private_.com.amazonaws.services.rds.model;

public class Endpoint {
    private final String address;
    private final Integer port;

    public Endpoint(String address, Integer port) {
        this.address = address;
        this.port = port;
    }

    public String getAddress() { return address; }
    public Integer getPort() { return port; }
}
