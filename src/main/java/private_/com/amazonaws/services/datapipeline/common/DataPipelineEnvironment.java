/*
 * Takes the command-line arguments and ignores them; constructing it has no effect.
 */
package private_.com.amazonaws.services.datapipeline.common;

/**
 * Made once at start with the command line. The program needs nothing set up before its options
 * are read, so it keeps nothing.
 */
public class DataPipelineEnvironment {

	public DataPipelineEnvironment(String[] args) {
	}
}
