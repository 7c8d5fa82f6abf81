/*
 * Defines named lookup of configuration values, with default methods built on the one abstract
 * getValue that turn an absent value into a fallback or a MissingEntry.
 */
package nl.melranex.util.config;

import java.util.Optional;

import nl.melranex.util.config.ConfigurationException.InvalidEntry;
import nl.melranex.util.config.ConfigurationException.MissingEntry;
import nl.melranex.util.config.ConfigurationValue.Getter;

public interface Configuration {

	public Optional<ConfigurationValue> getValue(String name);
	
	/**
	 * The getter runs only when a value is present, so a badly formed value throws InvalidEntry
	 * while an absent one quietly yields def.
	 */
	public default <T> T getValue(String name, Getter<T> getter, T def) throws InvalidEntry {
		Optional<ConfigurationValue> opt = getValue(name);
		if (opt.isPresent()) {
			return getter.get(opt.get());
		} else {
			return def;
		}
	}
	
	public default ConfigurationValue getRequiredValue(String name) throws MissingEntry {
		return getValue(name).orElseThrow(() -> new MissingEntry(name));
	}
	
}
