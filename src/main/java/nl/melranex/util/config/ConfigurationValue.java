/*
 * Typed accessors over a single configuration entry; each conversion reports failure as
 * InvalidEntry, and Getter lets such a conversion be passed with a default to
 * Configuration.getValue.
 */
package nl.melranex.util.config;

import java.util.function.Function;

import nl.melranex.util.config.ConfigurationException.InvalidEntry;

public interface ConfigurationValue {
	
	public String getString();
	
	public boolean getBoolean() throws InvalidEntry;
	
	public int getInt() throws InvalidEntry;
	
	public <T extends Enum<T>> T getEnum(Class<T> enumClass) throws InvalidEntry;
	
	public <T> T getStringLike(Function<String, T> ofString, String desc) throws InvalidEntry;

	public static interface Getter<T> {
		public T get(ConfigurationValue value) throws InvalidEntry;
	}
	
}
