/*
 * Looks up a name across an ordered list of configurations and returns the first one that has it,
 * so earlier configurations override later ones.
 */
package nl.melranex.util.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import nl.melranex.util.config.ConfigurationException.MissingEntry;

public class CascadingConfiguration implements Configuration {

	private final List<Configuration> configs;
	
	public CascadingConfiguration(Configuration config1, Configuration... configs) {
		this.configs = new ArrayList<>(configs.length + 1);
		this.configs.add(config1);
		for (Configuration config : configs) {
			this.configs.add(config);
		}
	}
	
	@Override
	public Optional<ConfigurationValue> getValue(String name) {
		for (Configuration config : configs) {
			Optional<ConfigurationValue> value = config.getValue(name);
			if (value.isPresent()) {
				return value;
			}
		}
		return Optional.empty();
	}

	@Override
	public ConfigurationValue getRequiredValue(String name) throws MissingEntry {
		// Only all but the last are asked with getValue; the constructor always adds at least one
		// entry, so with a single configuration the sublist is empty and the lookup goes straight
		// to that one's getRequiredValue.
		for (Configuration config : configs.subList(0, configs.size() - 1)) {
			Optional<ConfigurationValue> value = config.getValue(name);
			if (value.isPresent()) {
				return value.get();
			}
		}
		// The last configuration decides how a missing entry is reported.
		return configs.get(configs.size() -1).getRequiredValue(name);
	}
	
	

}
