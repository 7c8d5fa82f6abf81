/*
 * Wraps another configuration so every lookup prepends a fixed prefix to the name, for example
 * prefix "db." turns "port" into "db.port".
 */
package nl.melranex.util.config;

import java.util.Optional;

import nl.melranex.util.config.ConfigurationException.MissingEntry;

public class PrefixedConfiguration implements Configuration {

	private final Configuration base;
	private final String prefix;

	public PrefixedConfiguration(String prefix, Configuration base) {
		this.base = base;
		this.prefix = prefix;
	}

	@Override
	public Optional<ConfigurationValue> getValue(String name) {
		return base.getValue(prefix + name);
	}

	@Override
	public ConfigurationValue getRequiredValue(String name) throws MissingEntry {
		// Delegates instead of using the default, so the base decides how a missing entry is
		// reported, using the full prefixed name.
		return base.getRequiredValue(prefix + name);
	}

}
