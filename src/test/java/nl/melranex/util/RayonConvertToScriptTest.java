/*
 * Runs RayonConvertToScript.main end to end on a few input files and checks the SQL scripts it
 * writes. The test expects one script per matching CSV, named with an eight-digit day and the
 * file's first three underscore-separated fields joined by hyphens. It also expects a master
 * script that includes them, with the rayon script first.
 */
package nl.melranex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.Test;

/**
 * Runs the program in surefire's working directory under target/, where its fixed folder names
 * are relative folders side by side.
 */
public class RayonConvertToScriptTest {

	private static final File IN = new File("C:\\Data\\GZM\\postcode tabellen\\");
	private static final File OUT = new File("C:\\Data\\GZM\\postcode tabellen\\scripts\\");

	private static void delete(File dir) throws IOException {
		if (dir.exists()) {
			try (Stream<Path> paths = Files.walk(dir.toPath())) {
				// Deepest paths come first in reverse order, so each folder is already empty when
				// its delete runs.
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	private static void write(String name, String text) throws IOException {
		Files.write(new File(IN, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(OUT, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesRayonPostcodeAndMasterScripts() throws Exception {
		Assume.assumeTrue("the fixed folders are absolute on Windows", File.separatorChar == '/');
		// Confirms that the working directory is a build folder, since the next lines delete
		// whatever IN and OUT name.
		assertTrue(new File("").getAbsolutePath().contains("target"));
		delete(IN);
		delete(OUT);
		assertTrue(IN.mkdir() && OUT.mkdir());
		// The inputs are a rayon and a postcode CSV for program 68 and a postcode CSV whose name
		// has a fourth field. There is also a text file with neither kind and a folder named like
		// a rayon file; only the three CSVs should give scripts.
		write("68_VFEND_RAYON_24-10-2016.csv", "1,68,Noord\n2,68,'s-Hertogenbosch\n");
		write("68_VFEND_POSTC_24-10-2016.csv", "1,1011\n2,5211\n");
		write("12_ABC_POSTC_x.csv", "3,9999\n");
		write("12_ABC_notes.txt", "neither word");
		assertTrue(new File(IN, "68_OLD_RAYON").mkdir());

		RayonConvertToScript.main(new String[0]);

		// The test cannot know the day, so it takes it from the master script's name as the text
		// before the first hyphen.
		String master = Arrays.stream(OUT.list()).filter(n -> n.endsWith("-rayons.sql")).findFirst().get();
		String day = master.substring(0, master.indexOf('-'));
		assertTrue(day.matches("\\d{8}"));
		assertEquals(new HashSet<>(Arrays.asList(master, day + "-68-VFEND-RAYON.sql", day + "-68-VFEND-POSTC.sql",
				day + "-12-ABC-POSTC.sql")), new HashSet<>(Arrays.asList(OUT.list())));

		String rayon = read(day + "-68-VFEND-RAYON.sql");
		assertTrue(rayon.startsWith("DELETE FROM ray_rayon WHERE prg_prog_nr=68;\r\n"));
		// The apostrophe in 's-Hertogenbosch is doubled and the name is quoted, while the numbers
		// go in unquoted.
		assertTrue(rayon.contains("INSERT INTO ray_rayon (ray_rayon_nr, prg_prog_nr, rayon_naam) VALUES (1,68,'Noord');\r\n"
				+ "INSERT INTO ray_rayon (ray_rayon_nr, prg_prog_nr, rayon_naam) VALUES (2,68,'''s-Hertogenbosch');\r\n"));
		// The script ends by recording its own file name with SYSDATE, then a blank line and
		// COMMIT with no trailing line break.
		assertTrue(rayon.endsWith("VALUES ('" + day + "-68-VFEND-RAYON.sql', SYSDATE);\r\n\r\nCOMMIT;"));
		String postcode = read(day + "-68-VFEND-POSTC.sql");
		assertTrue(postcode.contains("WHERE prg_prog_nr = 68\r\n"));
		assertTrue(postcode.contains("INSERT INTO rayon_postcode (ray_rayon_nr, postcode) VALUES (2,5211);\r\n"));

		// A heading line, then one @./ include per script, split on CRLF; the two postcode
		// includes may come in either order.
		String[] lines = read(master).split("\r\n");
		assertEquals(4, lines.length);
		assertEquals("-- Rayons/Postcodes", lines[0]);
		assertEquals("@./" + day + "-68-VFEND-RAYON.sql", lines[1]);
		assertEquals(new HashSet<>(Arrays.asList("@./" + day + "-68-VFEND-POSTC.sql", "@./" + day + "-12-ABC-POSTC.sql")),
				new HashSet<>(Arrays.asList(lines[2], lines[3])));
	}
}
