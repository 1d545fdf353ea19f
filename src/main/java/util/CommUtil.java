package util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommUtil {

	/**
	 * Now as yyyyMMddHHmmss, the fixed-width text form that RESERVE_DT and the result times use.
	 */
	public static String getTimeInfo() {
		// Uses this JVM's default time zone; always 14 digits.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	public static String getString(String str) {
		return str == null ? "" : str;
	}
}
