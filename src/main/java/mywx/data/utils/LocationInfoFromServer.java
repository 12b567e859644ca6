/*
 * Holds one location's server fields; labelId starts at -1, and toString prints only the id, label
 * and coordinates.
 */
package mywx.data.utils;

public class LocationInfoFromServer {
	
	public int labelId = -1;
	public String label;
	public double latitude;
	public double longtitude;
	public int displayOrder;
	public int isDefault;
	public int isAlertConfigured;
	
	@Override
	public String toString() {
		return "[[LocationInfoFromServer]] labelId = " + labelId + "  label = " + label + "  latitude = " + latitude + "  longtitude = " + longtitude;
	}

}
