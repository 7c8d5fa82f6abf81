/*
 * Command-line tool that turns CSV files from a fixed directory into SQL scripts. Each file name
 * is split on underscores into a number and a code. Names containing POSTC go through runPostcode
 * and names containing RAYON through runRayon. Each produces a dated script that deletes the
 * existing rows for that number, inserts one row per CSV line, records itself in update_history
 * and commits. A master script then calls all RAYON scripts before all POSTC scripts.
 */
package nl.melranex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RayonConvertToScript {
	public static void main(String[] pArgs) throws IOException {
		File lInput = new File("C:\\Data\\GZM\\postcode tabellen\\68_VFEND_POSTC_24-10-2016_132405.csv");
		File out = new File("C:\\Data\\GZM\\postcode tabellen\\scripts\\");
		SimpleDateFormat lFmt = new SimpleDateFormat("yyyyMMdd");
		String nu = lFmt.format(new Date());
		String prg_num = "68";
		String prg_code = "";
		List<String> lRayons = new ArrayList<String>();
		List<String> lPC = new ArrayList<String>();

		File rayDir = new File("C:\\Data\\GZM\\postcode tabellen\\");
		// Every non-directory entry needs at least two underscore-separated parts, otherwise
		// indexing [1] throws and ends the run.
		for (String lFileName : rayDir.list()) {
			File lFile = new File(rayDir, lFileName);
			if (!lFile.isDirectory()) {
				prg_num = lFileName.split("_")[0];
				prg_code = lFileName.split("_")[1];
				// A name containing both markers is handled as POSTC only, because that test comes
				// first.
				if (lFileName.contains("POSTC")) {
					File lOut = new File(out, nu+"-"+prg_num+"-"+prg_code+"-POSTC.sql");
					System.out.println(lOut.getAbsolutePath());
					runPostcode(prg_num, lFile, lOut);				
					lPC.add(lOut.getName());
				} else if (lFileName.contains("RAYON")) {
					File lOut = new File(out, nu+"-"+prg_num+"-"+prg_code+"-RAYON.sql");
					System.out.println(lOut.getAbsolutePath());
					runRayon(prg_num, lFile, lOut);
					lRayons.add(lOut.getName());
				}
			}
		}
		
		FileOutputStream lMain = new FileOutputStream(new File(out, nu+"-rayons.sql"));
		String regel = "-- Rayons/Postcodes\r\n";
		lMain.write(regel.getBytes());
		// RAYON entries are written before any POSTC entry, each group in the order the directory
		// listing returned the files.
		for (String lFile : lRayons) {
			regel = "@./" + lFile + "\r\n";
			lMain.write(regel.getBytes());
		}
		for (String lFile : lPC) {
			regel = "@./" + lFile + "\r\n";
			lMain.write(regel.getBytes());
		}
		lMain.close();
	}

	private static void runRayon(String pPrgNum, File pInput, File pOutput) {
		// ray_rayon_nr,prog_nr,rayon_omschrijving
		BufferedReader lIn = null;
		FileOutputStream lOut = null;
		try {
			lIn = new BufferedReader(new FileReader(pInput));
			lOut = new FileOutputStream(pOutput);
			// Existing rows for this number are deleted first, so rerunning the script replaces
			// those rows rather than duplicating them.
			String regel = "DELETE FROM ray_rayon WHERE prg_prog_nr=" + pPrgNum + ";\r\n\r\n";
			lOut.write(regel.getBytes());

			regel = "\r\n";
			String lLine = lIn.readLine();
			while (lLine != null) {
				// Each line needs at least three comma-separated fields. Quotes in the third field
				// are doubled for the SQL literal, so a'b becomes 'a''b'.
				String[] lFields = lLine.split(",");
				String lOutLine = "INSERT INTO ray_rayon (ray_rayon_nr, prg_prog_nr, rayon_naam) VALUES (" + lFields[0]
						+ "," + lFields[1] + ",'" + lFields[2].replace("'", "''") + "');\r\n";
				lOut.write(lOutLine.getBytes());
				lLine = lIn.readLine();
			}
			regel = "\r\nINSERT INTO update_history (upd_script, upd_datum)\r\n" + "VALUES ('" + pOutput.getName()
					+ "', SYSDATE);\r\n" + "\r\n" + "COMMIT;";
			lOut.write(regel.getBytes());
			lOut.close();
			lIn.close();
		} catch (IOException eExtra) {
			eExtra.printStackTrace();
		}
	}

	private static void runPostcode(String pPrgNum, File pInput, File pOutput) {
		BufferedReader lIn = null;
		FileOutputStream lOut = null;
		try {
			lIn = new BufferedReader(new FileReader(pInput));
			lOut = new FileOutputStream(pOutput);
			// Postcode rows are deleted by way of their rayon numbers, so only postcodes whose
			// rayon belongs to this number are removed.
			String regel = "DELETE FROM rayon_postcode\r\n" + "WHERE ray_rayon_nr IN (\r\n"
					+ "	SELECT ray_rayon_nr FROM ray_rayon\r\n" + "	WHERE prg_prog_nr = " + pPrgNum + "\r\n"
					+ ");\r\n\r\n";
			lOut.write(regel.getBytes());

			regel = "\r\n";
			String lLine = lIn.readLine();
			while (lLine != null) {
				String[] lFields = lLine.split(",");
				String lOutLine = "INSERT INTO rayon_postcode (ray_rayon_nr, postcode) VALUES (" + lFields[0] + ","
						+ lFields[1] + ");\r\n";
				lOut.write(lOutLine.getBytes());
				lLine = lIn.readLine();
			}
			regel = "\r\nINSERT INTO update_history (upd_script, upd_datum)\r\n" + "VALUES ('" + pOutput.getName()
					+ "', SYSDATE);\r\n" + "\r\n" + "COMMIT;";
			lOut.write(regel.getBytes());
			lOut.close();
			lIn.close();
		} catch (IOException eExtra) {
			eExtra.printStackTrace();
		}
	}

}
