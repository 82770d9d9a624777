// Stand-in for the cloud SDK's JSON unmarshalling context. The result unmarshallers that take it
// read nothing from it.
package private_.com.amazonaws.transform;

public class JsonUnmarshallerContext {
}
