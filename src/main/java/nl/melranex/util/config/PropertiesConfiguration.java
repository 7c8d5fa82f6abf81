/*
 * Serves configuration values from a java.util.Properties table, either supplied or loaded from a
 * file in a given charset; each string found is wrapped with its key for typed conversion.
 */
package nl.melranex.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Optional;
import java.util.Properties;

public class PropertiesConfiguration implements Configuration {

	private final Properties properties;

	public PropertiesConfiguration(Properties properties) {
		this.properties = properties;
	}

	public PropertiesConfiguration(File file, Charset charset) throws IOException {
		this.properties = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(file), charset)) {
			properties.load(reader);
		} catch (RuntimeException e) {
			throw new IOException("Properties.load threw a RuntimeException", e);
		}
	}

	@Override
	public Optional<ConfigurationValue> getValue(String name) {
		// Absent keys give null here, which becomes an empty Optional.
		String value = properties.getProperty(name);
		return Optional.ofNullable(value).map(v -> new StringConversionConfigurationValue(name, v));
	}
	
	

}
