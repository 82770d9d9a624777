package private_.com.amazonaws.services.datapipeline.options;

/**
 * Base of the options that take one argument each time they are given. Subclasses decide how the
 * argument is kept.
 */
public abstract class OptionWithArgBase implements Option {

	private final String name;
	private final String description;
	private final boolean required;

	public OptionWithArgBase(String arg, String desc) {
		this(arg, desc, false);
	}

	public OptionWithArgBase(String arg, String desc, boolean required) {
		this.name = arg;
		this.description = desc;
		this.required = required;
	}

	protected abstract void setValue(String value);

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isRequired() {
		return required;
	}

	@Override
	public int parse(String[] args, int index) {
		String arg = args[index];
		if (arg.startsWith(name + "=")) {
			setValue(arg.substring(name.length() + 1));
			return 1;
		}
		if (!arg.equals(name)) {
			return 0;
		}
		if (index + 1 >= args.length) {
			throw new IllegalArgumentException("Missing value for option " + name);
		}
		setValue(args[index + 1]);
		return 2;
	}

	@Override
	public String toString() {
		return name + " : " + description + (required ? " (required)" : "");
	}
}
