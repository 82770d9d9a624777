package private_.com.amazonaws.services.datapipeline.options;

/**
 * A command-line option: a name such as "--region", a description for the usage text, whether it
 * must be given, and how it takes its value from the arguments.
 */
public interface Option {

	public String getName();

	public String getDescription();

	public boolean isRequired();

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
