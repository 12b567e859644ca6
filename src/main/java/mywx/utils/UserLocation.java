/*
 * Holds a labelled place whose latitude and longitude are kept as strings.
 */
package mywx.utils;

public class UserLocation {
	public String lat,lon,label;
	public UserLocation(String label, String lat, String lon)
	{
		this.label = label;
		this.lat= lat;
		this.lon = lon;
	}
}
