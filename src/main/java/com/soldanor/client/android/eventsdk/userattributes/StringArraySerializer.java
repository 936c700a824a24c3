package com.soldanor.client.android.eventsdk.userattributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes an attribute's values as one comma-separated string and reads them back. A comma or
 * backslash inside a value is escaped with a backslash, so such a value comes back whole.
 */
final class StringArraySerializer {

	StringArraySerializer() {
	}

	/** The values joined with commas; a null value is written as "". */
	String serialize(String... values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			if (values[i] != null) {
				sb.append(values[i].replace("\\", "\\\\").replace(",", "\\,"));
			}
		}
		return sb.toString();
	}

	/** The values of a {@link #serialize(String...)}d string; "" gives no values. */
	static String[] deserialize(String serialized) {
		List<String> values = new ArrayList<String>();
		if (serialized.length() == 0) {
			return new String[0];
		}
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < serialized.length(); i++) {
			char c = serialized.charAt(i);
			if (c == '\\' && i + 1 < serialized.length()) {
				current.append(serialized.charAt(++i));
			} else if (c == ',') {
				values.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		values.add(current.toString());
		return values.toArray(new String[values.size()]);
	}
}
