/*
 * Matches one argument against the option name in its joined and separate forms and passes the
 * value to setValue. It returns how many arguments were used, so the caller can advance past them.
 */
package private_.com.amazonaws.services.datapipeline.options;

/**
 * Base of the options that take one argument each time they are given. Subclasses decide how the
 * argument is kept.
 */
public abstract class OptionWithArgBase implements Option {

	private final String name;
	private final String description;

	public OptionWithArgBase(String arg, String desc) {
		this.name = arg;
		this.description = desc;
	}

	protected abstract void setValue(String value);

	@Override
	public int parse(String[] args, int index) {
		String arg = args[index];
		// The joined form is tried first: "--region=us-east-1" uses one argument, and "--regionX"
		// matches neither form so it returns 0.
		if (arg.startsWith(name + "=")) {
			setValue(arg.substring(name.length() + 1));
			return 1;
		}
		if (!arg.equals(name)) {
			return 0;
		}
		// A name given as the last argument throws instead of reading past the array.
		if (index + 1 >= args.length) {
			throw new IllegalArgumentException("Missing value for option " + name);
		}
		setValue(args[index + 1]);
		return 2;
	}

	@Override
	public String toString() {
		return name + " : " + description;
	}
}
