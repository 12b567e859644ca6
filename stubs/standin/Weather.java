/*
 * The stand-in news server's weather model: a plain, repeatable forecast for any place, made from its name and
 * the day, so that the weather the app shows depends on the city it asks for.
 */
package standin;

public final class Weather {

	private static final String[] SKIES = { "Sunny", "Cloudy", "Rain", "Snow", "Storms" };

	/** The high temperature in Fahrenheit, 40..89, for a place and a day counted from today. */
	public static int high(String place, int day) {
		return 40 + Math.floorMod(place.toLowerCase().hashCode() + day * 7, 50);
	}

	public static int low(String place, int day) {
		return high(place, day) - 12 - day % 3;
	}

	public static String sky(String place, int day) {
		return SKIES[Math.floorMod(place.toLowerCase().hashCode() / 7 + day, SKIES.length)];
	}

	private Weather() {
	}
}
