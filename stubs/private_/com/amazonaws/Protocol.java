// Stand-in for the cloud SDK's protocol choice of a client configuration.
package private_.com.amazonaws;

public enum Protocol {
    HTTP, HTTPS
}
