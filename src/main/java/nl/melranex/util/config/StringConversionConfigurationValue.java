/*
 * Holds one raw string with the key it came from and converts it on demand, turning each parse
 * failure into an InvalidEntry that names the key and value.
 */
package nl.melranex.util.config;

import java.util.Locale;
import java.util.function.Function;

import nl.melranex.util.config.ConfigurationException.InvalidEntry;

public class StringConversionConfigurationValue implements ConfigurationValue {
	
	private final String key;
	private final String value;
	
	public StringConversionConfigurationValue(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	public String getString() {
		return value;
	}

	@Override
	public boolean getBoolean() throws InvalidEntry {
		// Locale.ROOT keeps the comparison independent of the default locale; only true and false
		// in any case are accepted, so "yes" or "1" throw.
		String lowerValue = value.toLowerCase(Locale.ROOT);
		if (lowerValue.equals("false")) {
			return false;
		} else if (lowerValue.equals("true")) {
			return true;
		} else {
			throw new InvalidEntry(key, value, "boolean");
		}
	}
	
	@Override
	public int getInt() throws InvalidEntry {
		try {
			// Out-of-range text such as "3000000000" fails just like non-numeric text.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new InvalidEntry(key, value, "integer");
		}
	}
	
	@Override
	public <T> T getStringLike(Function<String, T> ofString, String desc) throws InvalidEntry {
		// Any exception from the converter, checked or not, becomes an InvalidEntry labelled with
		// desc; the cause is not attached.
		try {
			return ofString.apply(value);
		} catch (Exception e) {
			throw new InvalidEntry(key, value, desc);
		}
	}

	@Override
	public <T extends Enum<T>> T getEnum(Class<T> enumClass) throws InvalidEntry {
		try {
			// Matching is exact and case-sensitive against constant names, so "red" fails for a
			// constant RED.
			return Enum.valueOf(enumClass, value);
		} catch (IllegalArgumentException e) {
			throw new InvalidEntry(key, value, enumClass.getSimpleName() + " value");
		}
	}
}
