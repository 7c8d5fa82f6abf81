/*
 * Checked exceptions for configuration errors: MissingEntry reports a key with no value,
 * InvalidEntry a present key whose value could not be converted.
 */
package nl.melranex.util.config;

public class ConfigurationException extends Exception {

	public ConfigurationException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ConfigurationException(String msg) {
		super(msg);
	}
	
	public static class MissingEntry extends ConfigurationException {
		public MissingEntry(String key) {
			super("No value for " + key);
		}
	}

	public static class InvalidEntry extends ConfigurationException {
		public InvalidEntry(String key, String value) {
			this(key, value, "value", null);
		}
		
		public InvalidEntry(String key, String value, Throwable cause) {
			this(key, value, "value", cause);
		}
		
		public InvalidEntry(String key, String value, String desc) {
			this(key, value, desc, null);
		}
		
		/**
		 * All InvalidEntry constructors end here; desc defaults to "value", so
		 * InvalidEntry("port", "x") gives the message "Invalid value for port: x".
		 */
		public InvalidEntry(String key, String value, String desc, Throwable cause) {
			super("Invalid " + desc + " for " + key + ": " + value, cause);
		}
	}
	

	
}
