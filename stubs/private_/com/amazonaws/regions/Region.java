// Stand-in for the cloud SDK's region: a region named by its string (for example "us-east-1").
package private_.com.amazonaws.regions;

public final class Region {
    private final String name;

    private Region(String name) {
        this.name = name;
    }

    public static Region getRegion(String name) {
        return new Region(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Region && name.equals(((Region) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
