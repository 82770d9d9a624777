package private_.com.amazonaws.services.datapipeline.options;

import java.util.List;

import com.google.common.collect.Lists;

/**
 * Option with a list of associated arguments
 *
 */
public class OptionWithArgList extends OptionWithArgBase implements Option {

	public List<String> value = Lists.newArrayList();

	/**
	 * Create the option given a short form, and a description.
	 */
	public OptionWithArgList(String arg, String desc) {
		super(arg, desc);
	}

	/**
	 * Each occurrence of the option appends to the list, so repeated arguments accumulate in
	 * order.
	 */
	@Override
	protected void setValue(final String value) {
		this.value.add(value);
	}

	/**
	 * Defined once at least one argument has been given.
	 */
	@Override
	public boolean defined() {
		return !value.isEmpty();
	}

	public List<String> getValue() {
		return value;
	}
}
