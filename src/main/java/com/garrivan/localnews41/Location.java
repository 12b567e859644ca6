/*
 * Plain mutable holder for a city, state and zip code, tagged with its kind.
 */
package com.garrivan.localnews41;

public class Location {

    // MARK: Type
    
    public enum LocationType {
        NONE,
        CITYSTATE,
        GEO,
        ZIPCODE
    }
        
    // MARK: Fields
    
	public String city;
	public String state;
	public String zipcode;
	public LocationType type;

}
