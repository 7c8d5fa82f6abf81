/*
 * Tests the configuration classes through the Configuration interface: command-line arguments
 * merged with a properties file, cascading and prefixed lookups, typed conversions with their
 * error messages, and defaults. Lookups give an optional value or throw MissingEntry. Converting
 * bad text throws InvalidEntry with a message naming the type, the key and the text.
 */
package nl.melranex.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.melranex.util.config.ConfigurationException.InvalidEntry;
import nl.melranex.util.config.ConfigurationException.MissingEntry;

public class ConfigurationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds a PropertiesConfiguration from alternating keys and values; an odd count would index
	 * past the end of the array.
	 */
	private static Configuration properties(String... keysAndValues) {
		Properties properties = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new PropertiesConfiguration(properties);
	}

	@Test
	public void commandLineArgumentsAndConfigFileRankByPosition() throws Exception {
		File file = folder.newFile("app.properties");
		// The file is UTF-8 with a non-ASCII letter and an escaped space in a key, and the checks
		// expect both to come through.
		Files.write(file.toPath(), "port=8080\nhost=fïle\nmax\\ size=9\n".getBytes(StandardCharsets.UTF_8));
		String config = "--config=" + file.getPath();
		// Later entries win: --port=2 overrides the file's 8080, and the file's host overrides the
		// earlier --host=early. The test also expects --max-size=10 to answer the key "max size",
		// outranking the file's 9.
		Configuration conf = new SimpleCommandLineConfiguration(
				new String[] { "--port=1", "--host=early", config, "--port=2", "--max-size=10" }, "config");

		assertEquals("2", conf.getRequiredValue("port").getString());
		assertEquals("fïle", conf.getRequiredValue("host").getString());
		assertEquals(10, conf.getRequiredValue("max size").getInt());
		assertFalse(conf.getValue("absent").isPresent());
		// Without the "config" argument, --config=FILE is not read as a file, so port is absent.
		assertFalse(new SimpleCommandLineConfiguration(new String[] { config }).getValue("port").isPresent());
	}

	@Test
	public void cascadingTakesFirstValueAndLastReportsMissing() throws Exception {
		Configuration first = properties("a", "first");
		Configuration base = properties("p.a", "second", "p.b", "prefixed");
		// Lookups try first, then the prefixed base; for "b" the prefixed configuration asks base
		// for "p.b".
		Configuration conf = new CascadingConfiguration(first, new PrefixedConfiguration("p.", base));

		assertEquals("first", conf.getRequiredValue("a").getString());
		assertEquals("prefixed", conf.getRequiredValue("b").getString());
		assertEquals("prefixed", conf.getValue("b").get().getString());
		assertFalse(conf.getValue("c").isPresent());
		try {
			conf.getRequiredValue("c");
			fail("found c");
		} catch (MissingEntry e) {
			// The message comes from the last configuration in the cascade with its prefix
			// applied, hence p.c rather than c.
			assertEquals("No value for p.c", e.getMessage());
		}
	}

	@Test
	public void typedValuesConvertOrThrowInvalidEntry() throws Exception {
		Configuration conf = properties("n", "42", "flag", "TRUE", "off", "false", "unit", "SECONDS",
				"amount", "1.5", "bad", "x");
		assertEquals(42, conf.getRequiredValue("n").getInt());
		// "TRUE" gives true, so boolean conversion ignores case.
		assertTrue(conf.getRequiredValue("flag").getBoolean());
		assertFalse(conf.getRequiredValue("off").getBoolean());
		assertEquals(TimeUnit.SECONDS, conf.getRequiredValue("unit").getEnum(TimeUnit.class));
		// getStringLike takes a parser and a type label, and the label reappears in the error
		// message.
		assertEquals(new BigDecimal("1.5"), conf.getRequiredValue("amount").getStringLike(BigDecimal::new, "decimal"));

		ConfigurationValue bad = conf.getRequiredValue("bad");
		String[] messages = new String[4];
		// Each conversion is tried on its own so one throw does not skip the others; a message
		// left null would fail its assertEquals.
		try { bad.getInt(); } catch (InvalidEntry e) { messages[0] = e.getMessage(); }
		try { bad.getBoolean(); } catch (InvalidEntry e) { messages[1] = e.getMessage(); }
		try { bad.getEnum(TimeUnit.class); } catch (InvalidEntry e) { messages[2] = e.getMessage(); }
		try { bad.getStringLike(BigDecimal::new, "decimal"); } catch (InvalidEntry e) { messages[3] = e.getMessage(); }
		assertEquals("Invalid integer for bad: x", messages[0]);
		assertEquals("Invalid boolean for bad: x", messages[1]);
		assertEquals("Invalid TimeUnit value for bad: x", messages[2]);
		assertEquals("Invalid decimal for bad: x", messages[3]);
	}

	@Test
	public void defaultOnlyWhenAbsentAndMissingEntryWhenRequired() throws Exception {
		Configuration conf = properties("n", "7", "bad", "x");
		// The default 3 is used only when the key is absent; a present but unparsable value throws
		// instead.
		assertEquals(Integer.valueOf(7), conf.getValue("n", ConfigurationValue::getInt, 3));
		assertEquals(Integer.valueOf(3), conf.getValue("absent", ConfigurationValue::getInt, 3));
		try {
			conf.getValue("bad", ConfigurationValue::getInt, 3);
			fail("default used for bad text");
		} catch (InvalidEntry expected) {
		}
		try {
			conf.getRequiredValue("absent");
			fail("found absent");
		} catch (MissingEntry e) {
			assertEquals("No value for absent", e.getMessage());
		}
	}
}
