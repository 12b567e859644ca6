/*
 * Converts weather readings held as strings between metric and imperial units for display.
 * Temperature and speed change only when the value's system differs from the display system, and
 * come back as whole numbers. Precipitation and pressure are always reformatted with two decimals
 * and a unit suffix chosen by the display flag. Input that does not parse as a number is returned
 * as given, including null.
 */
package mywx.utils;

public class UnitConvert {
	
	public static String Degrees(String value, boolean isMetricValue, boolean isMetricDisplay)
	{
		String retval = value;
		
		if(isMetricValue!=isMetricDisplay)
		{
		
			try
			{
				Float degF = Float.parseFloat(value);
				if(isMetricDisplay)
					degF = (degF - 32) / 1.8f;
				else
					degF = (degF * 1.8f) + 32;

				// Math.round on a float gives an int, so %d fits; 21.6 becomes "22".
				retval = String.format("%d", Math.round(degF));
						
			}
			catch(Exception e)
			{
				// not a number: return the input unchanged
			}
		}
		
	
		return retval;
	}
	
	public static String Speed(String value, boolean isMetricValue, boolean isMetricDisplay)
	{
		String retval = value;
		
		if(isMetricValue!=isMetricDisplay)
		{
		
			try
			{
				Float speed  = Float.parseFloat(value);
				if(isMetricDisplay)
					speed = speed * 1.609344f;
				else
					speed = speed * 0.6213712f;
				
				retval = String.format("%d", Math.round(speed));
				
			}
			catch(Exception e)
			{
				// not a number: return the input unchanged
			}
		}
		return retval;
	}
	
	public static String Precip(String value, boolean isMetricValue, boolean isMetricDisplay)
	{
		String retval = null;
		
		double  precip;
		try
		{
			precip  = Float.parseFloat(value);
		}
		catch(Exception e)
		{
			// not a number: return the input unchanged
			return value;
		}

		if(isMetricValue!=isMetricDisplay)
		{
				if(isMetricDisplay)
					precip = precip * 25.4f;
				else
					precip = precip / 25.4f;
		}

		// This runs even when no conversion happened, so a metric value shown as metric still
		// gains the "mm." suffix.
		if(isMetricDisplay)
			retval =  String.format("%2.2f mm.", precip);
		else
			retval =  String.format("%2.2f in.", precip);

		return retval;
	}
	
	public static String Barom(String value, boolean isMetricValue, boolean isMetricDisplay)
	{
		String retval = null;
		
		double  barom;
		try
		{
			barom  = Float.parseFloat(value);
		}
		catch(Exception e)
		{
			// not a number: return the input unchanged
			return value;
		}

		if(isMetricValue!=isMetricDisplay)
		{
				if(isMetricDisplay)
					barom = barom * 33.863754f;
				else
					barom = barom / 33.863754f;
		}
		
		if(isMetricDisplay)
			retval =  String.format("%2.2f mb.", barom);
		else
			retval =  String.format("%2.2f in.", barom);

		return retval;
	}
}
