/*
 * Reads configuration from command-line arguments of the form --name=value, where an optional
 * configured option such as --config=path instead loads a properties file at that position. The
 * constructor resolves those files once into an array parallel to the arguments; getValue then
 * scans arguments from last to first, asking a file's configuration or matching the option text,
 * so the last matching argument wins.
 */
package nl.melranex.util.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class SimpleCommandLineConfiguration implements Configuration {
	
	private final String[] args;
	private final Configuration[] confs;
	
	public SimpleCommandLineConfiguration(String[] args) throws IOException {
		this(args, Optional.empty());
	}
	
	public SimpleCommandLineConfiguration(String[] args, String configOption) throws IOException {
		this(args, Optional.of(configOption));
	}

	private SimpleCommandLineConfiguration(String[] args, Optional<String> configOption) throws IOException {
		this.args = args;
		// Same length as args; a non-null slot marks an argument that named a properties file, and
		// that argument is then never matched as a plain option.
		this.confs = new Configuration[args.length];
		if (configOption.isPresent()) {
			String argWeSeek = mkOption(configOption.get());
			for (int i = 0; i < confs.length; i++) {
				if (args[i].startsWith(argWeSeek)) {
					String configFile = args[i].substring(argWeSeek.length());
					confs[i] = new PropertiesConfiguration(new File(configFile), StandardCharsets.UTF_8);
				}
			}
		}
	}

	private String mkOption(String key) {
		// Runs of whitespace become dashes, so key "log level" matches arguments starting with
		// "--log-level=".
		return "--" + key.replaceAll("\\s+", "-") + "=";
	}

	@Override
	public Optional<ConfigurationValue> getValue(String key) {
		String argWeSeek = mkOption(key);
		// Later arguments take precedence over earlier ones.
		for (int i = args.length - 1; i >= 0; i--) {
			if (confs[i] != null) {
				// A file lacking the key does not end the search; earlier arguments are still
				// tried.
				Optional<ConfigurationValue> value = confs[i].getValue(key);
				if (value.isPresent()) {
					return value;
				}
			} else if (args[i].startsWith(argWeSeek)) {
				return Optional.of(new StringConversionConfigurationValue(key, args[i].substring(argWeSeek.length())));
			}
		}
		return Optional.empty();
	}	
}
