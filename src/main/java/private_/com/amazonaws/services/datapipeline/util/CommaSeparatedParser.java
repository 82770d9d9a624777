/*
 * Splits one string on unescaped commas into an array, honoring backslash escapes.
 */
package private_.com.amazonaws.services.datapipeline.util;

import java.util.List;

import com.google.common.collect.Lists;

/**
 * Splits a comma separated list. A backslash makes the next character literal, so "a\,b,c" gives
 * ["a,b", "c"] and "a\\,b" gives ["a\", "b"]. Empty values are kept.
 */
public class CommaSeparatedParser {
    private CommaSeparatedParser() {
    }

    public static String[] parse(String input) {
        List<String> values = Lists.newArrayList();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A backslash as the very last character escapes nothing and stays in the value, so
            // the input a,b\ gives a and b\.
            if (c == '\\' && i + 1 < input.length()) {
                value.append(input.charAt(++i));
            } else if (c == ',') {
                values.add(value.toString());
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        // The last value is added after the loop, so an empty input gives one empty value and "a,"
        // gives a followed by an empty value.
        values.add(value.toString());
        return values.toArray(new String[values.size()]);
    }
}
