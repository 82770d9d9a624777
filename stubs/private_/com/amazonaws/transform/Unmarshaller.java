// Stand-in for the cloud SDK's unmarshaller: turns an input of type R into a result of type T.
package private_.com.amazonaws.transform;

public interface Unmarshaller<T, R> {
    T unmarshall(R in) throws Exception;
}
