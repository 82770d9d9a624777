// Stand-in for the cloud SDK's string helpers.
package private_.com.amazonaws.util;

public class StringUtils {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
