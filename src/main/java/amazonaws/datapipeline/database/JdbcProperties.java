/*
 * Parses "key=value" strings into a list of read-only entries for ConnectionFactory to copy into
 * JDBC connection properties. Entries keep their input order, and duplicates are kept.
 */
package amazonaws.datapipeline.database;

import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;

public class JdbcProperties {
	List<Map.Entry<String, String>> properties = Lists.newArrayList();

	public static class StringEntry implements Map.Entry<String, String> {
		String key;
		String value;
		
		StringEntry(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public String getKey() {
			return key;
		}

		@Override
		public String getValue() {
			return value;
		}

		@Override
		public String setValue(String value) {
			throw new RuntimeException("Not supported");
		}
	};
	
	/**
	 * A null list gives no entries, while a null element fails in splitKeyValue.
	 */
	public JdbcProperties(List<String> keyValues) {
		if (keyValues != null) {
			for (String keyValue : keyValues) {
				properties.add(splitKeyValue(keyValue));
			}
		}
	}

	/**
	 * Splits at the first '=', so "a=b=c" gives key "a" and value "b=c", and "=x" gives an empty
	 * key. A string without '=' throws.
	 */
	private Map.Entry<String,String> splitKeyValue(String keyValue) {
		int index = keyValue.indexOf("=");
		if (index == -1) {
			throw new RuntimeException("Expected property to contain an '=' but it was '" + keyValue + "'");
		}
		
		return new StringEntry(keyValue.substring(0, index), keyValue.substring(index + 1));
	}

	public List<Map.Entry<String, String>> getProperties() {
		return properties;
	}
	
	
}
