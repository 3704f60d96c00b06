/*
 * Formats milliseconds as minutes:seconds.millis, e.g. 125678 gives "02:05.678"; minutes are not
 * wrapped at 60.
 */
package cn.soltera.app.android.marshmallow_home.util;

import java.util.Locale;

public class StringUtils {
	public static String milliToText(int millis) {
		int mi = millis % 1000;
		int se = millis / 1000 % 60;
		int mn = millis / 1000 / 60;
		return String.format(Locale.getDefault(), "%02d:%02d.%03d", mn, se, mi);
	}
}
