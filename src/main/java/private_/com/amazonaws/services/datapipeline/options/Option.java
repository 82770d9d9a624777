package private_.com.amazonaws.services.datapipeline.options;

/**
 * A command-line option such as "--region": whether it was given, and how it takes its value from
 * the arguments. Its toString is its line in the usage text.
 */
public interface Option {

	/**
	 * True once the option has been given on the command line.
	 */
	public boolean defined();

	/**
	 * Reads this option at args[index], either as "--name value" or as "--name=value".
	 *
	 * @return the number of arguments taken, 0 when args[index] is not this option
	 * @throws IllegalArgumentException when the option is given without a value
	 */
	public int parse(String[] args, int index);
}
