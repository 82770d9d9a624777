// Stand-in for the cloud SDK's region lookup. The region of the instance the program runs on
// would come from instance metadata; no instance stands behind this machine, so there is none.
package private_.com.amazonaws.regions;

public final class Regions {
    private Regions() {
    }

    public static Region getCurrentRegion() {
        return null;
    }
}
