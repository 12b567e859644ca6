/*
 * Turns a GMT timestamp string into a local-time display string for a given zone, using the
 * device's default zone when none is passed.
 */
package mywx.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeZoneUtils {
	
	// Lookup by location is not implemented; always returns null.
	public static TimeZone getTimeZoneByLocation(Context context, UserLocation loc){
		return null;
	}
	
	public static String formatMapTimeStampToLocal(String orginaltime, TimeZone zone, UserLocation loc){
		try{
			String myFormatString = "yyyy-MM-dd'T'HH:mm:ss";//对应下面序列化的日期值
			SimpleDateFormat df = new SimpleDateFormat(myFormatString); 
			// The input is read as GMT, so a timestamp not in this pattern throws ParseException,
			// which the catch turns into a null result.
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date = df.parse(orginaltime);
			
				SimpleDateFormat dfout = new SimpleDateFormat("h:mm aa, E, MMM dd");
				if(zone == null)
					dfout.setTimeZone(Calendar.getInstance().getTimeZone());
				else
					dfout.setTimeZone(zone);
				// The zone's long display name is appended after the formatted time, so callers
				// get one finished display string.
				return dfout.format(date) + " " + dfout.getTimeZone().getDisplayName();
			

		}catch(Exception e){
			android.util.Log.d("TimeZone", "[[formatMapTimeStampToLocal]] e = " + e.getMessage());
			return null;
		}
	}
}
