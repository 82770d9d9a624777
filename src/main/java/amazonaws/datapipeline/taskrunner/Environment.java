package amazonaws.datapipeline.taskrunner;

/**
 * An injectable wrapper for System.getenv().
 */
public class Environment {
	/**
	 * Returns null when the variable is not set, as System.getenv does.
	 */
	public String getVar(String var) { return System.getenv(var); }
}
