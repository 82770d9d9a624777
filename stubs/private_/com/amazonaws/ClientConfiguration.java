// Stand-in for the cloud SDK's client configuration: holds the protocol and proxy settings the task
// runner gives its clients. Timeouts, retry count and connection limit are accepted and not kept.
package private_.com.amazonaws;

public class ClientConfiguration {
    private Protocol protocol = Protocol.HTTPS;
    private String proxyHost;
    private int proxyPort = -1;
    private String proxyUsername;
    private String proxyPassword;
    private String proxyDomain;
    private String proxyWorkstation;

    /**
     * Unlike the SDK's class, which returns these values again through getters such as
     * getSocketTimeout, nothing here can read them back.
     */
    public ClientConfiguration withSocketTimeout(int socketTimeout) {
        return this;
    }

    public ClientConfiguration withMaxErrorRetry(int maxErrorRetry) {
        return this;
    }

    public ClientConfiguration withMaxConnections(int maxConnections) {
        return this;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getProxyDomain() {
        return proxyDomain;
    }

    public void setProxyDomain(String proxyDomain) {
        this.proxyDomain = proxyDomain;
    }

    public String getProxyWorkstation() {
        return proxyWorkstation;
    }

    public void setProxyWorkstation(String proxyWorkstation) {
        this.proxyWorkstation = proxyWorkstation;
    }
}
