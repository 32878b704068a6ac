/*
 * Small static text helpers: one cuts labels to 15 characters, and three overloads route image
 * URLs through a fixed thumbnail proxy, optionally adding size parameters.
 */
package com.obmeza.android.ui.activities.util;

public final class StringsUtil {

	public static String truncaTexto(String texto) {
		// Keeps only the first 15 characters, so a 20-character string returns characters 0 to 14;
		// shorter strings come back unchanged.
		return texto.length() > 15 ? texto.substring(0, 15) : texto;
	}

	private static final String TIMTHUMB_URL = "http://img.marketplace.example/timthumb/timthumb.php?src=";

	public static String proxyImageURL(String url) {
		// A URL that already contains "timthumb" is returned as is, so it is never wrapped twice.
		if (!url.contains("timthumb")) {
			return TIMTHUMB_URL + url;
		} else {
			return url;
		}
	}

	public static String proxyImageURL(String url, int width, int heigth) {
		if (!url.contains("timthumb")) {
			// Example: url "a.jpg", width 100, heigth 50 gives TIMTHUMB_URL + "a.jpg&h=50&w=100".
			return TIMTHUMB_URL + url + "&h=" + heigth + "&w=" + width;
		} else {
			return url;
		}
	}

	public static String proxyImageURL(String url, int heigth) {
		if (!url.contains("timthumb")) {
			return TIMTHUMB_URL + url + "&h=" + heigth;
		} else {
			return url;
		}
	}
}
