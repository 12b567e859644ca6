/*
 * Keeps lightning flash reports for each UserLocation, read from an XML DOM document. Update turns
 * every "flash" element's lat, lon and count attributes into a LightningSummary and stores it
 * under the location, replacing any earlier summary for it. Layout shows or hides the
 * "lightningdisplay" view based on whether a summary exists and whether its total count is above
 * zero. getLightningLocations flattens all stored reports into map points. After clear, Layout
 * hides the display until Update runs again.
 */
package mywx.data.utils;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import mywx.utils.UserLocation;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Lightning
{
    /**
     * Keyed by UserLocation, so lookups depend on that class's equals and hashCode.
     */
    private Hashtable<UserLocation, LightningSummary> obs;

    static final String[] elements;
    /**
     * Update reads this array by position: index 0 is latitude, 1 is longitude and 2 is the flash
     * count.
     */
    static final String[] attributes;

    class LightningReport
    {
        double lat;
        double lon;
        int count;

        public LightningReport(double lat, double lon, int count)
        {
            this.lat = lat;
            this.lon = lon;
            this.count = count;
        }
    }

    class LightningSummary extends ArrayList<LightningReport>
    {
        private static final long serialVersionUID = 1L;

        /**
         * Sum of the count fields, not the number of reports; for example, reports with counts 3
         * and 4 give 7.
         */
        private int totalReports;

        public LightningSummary()
        {
            this.totalReports = 0;
        }

        /**
         * Views are found by resource name at run time, and a view that is not found is skipped by
         * the null checks.
         */
        public void Layout(View v)
        {
            View display = v.findViewById(v.getResources().getIdentifier("lightningdisplay", "id", v.getContext().getPackageName()));

            if (display != null)
            {
                // The display is hidden when the counts sum to zero, even if reports are present.
                display.setVisibility((totalReports > 0) ? View.VISIBLE : View.GONE);
            }

            TextView tv = (TextView) v.findViewById(v.getResources().getIdentifier("lightningstatus", "id", v.getContext().getPackageName()));

            if(tv != null)
            {
                String reported = v.getContext().getString(v.getResources().getIdentifier("lightningreported", "string", v.getContext().getPackageName()));
                tv.setText(reported);
            }
        }

        public void addReport(LightningReport lightningReport)
        {
            this.add(lightningReport);
            this.totalReports += lightningReport.count;
        }
    }

    /**
     * The cast to Document happens outside the try block, so a wrong type is thrown to the caller.
     * A missing attribute or a non-numeric value is caught and logged, and the old summary for loc
     * stays because put runs only after the loop.
     */
    public void Update(UserLocation loc, Object o)
    {
        Document doc = (Document)o;

        try
        {
            LightningSummary ls = new LightningSummary();

            NodeList nl = doc.getElementsByTagName(elements[0]);

            for (int i = 0; i < nl.getLength(); i++)
            {
                final Node n = nl.item(i);
    
                final NamedNodeMap nnm = n.getAttributes();
    
                Hashtable<String, String> ht = new Hashtable<String, String>();
    
                // Copies the three named attributes into a map before parsing; getNamedItem
                // returns null for a missing one, and the dereference then throws.
                for (int j=0; j < attributes.length; j++)
                {
                    String s = nnm.getNamedItem(attributes[j]).getNodeValue();
                    ht.put(attributes[j], s);
                }
    
                ls.addReport(new LightningReport(Double.parseDouble(ht.get(attributes[0])), Double.parseDouble(ht.get(attributes[1])), Integer.parseInt(ht.get(attributes[2]))));
            }
    
            // A document with no flash elements still stores an empty summary, so containLocation
            // becomes true while the total stays 0.
            obs.put(loc, ls);
        }
        catch(Exception e)
        {
            Log.e("exception", e.toString());
        }
    }

    public boolean containLocation(UserLocation loc)
    {
        return obs.containsKey(loc);
    }

    public Lightning()
    {
        this.obs = new Hashtable<UserLocation, LightningSummary>();
    }

    /**
     * A null loc leaves the view untouched. When loc has a summary, its own Layout runs after the
     * visibility set here and hides the display again if the total is zero.
     */
    public void Layout(View v, UserLocation loc)
    {
        if(loc != null)
        {
            if (this.obs.containsKey(loc))
            {
                v.findViewById(v.getResources().getIdentifier("lightningdisplay", "id", v.getContext().getPackageName())).setVisibility(View.VISIBLE);

                this.obs.get(loc).Layout(v);
            }
            else
            {
                v.findViewById(v.getResources().getIdentifier("lightningdisplay", "id", v.getContext().getPackageName())).setVisibility(View.GONE);
            }
        }
    }

    public ArrayList<GeoPoint> getLightningLocations()
    {
        final ArrayList<GeoPoint> pts = new ArrayList<GeoPoint>();

        Iterator<LightningSummary> e = this.obs.values().iterator();
        while(e.hasNext())
        {
            LightningSummary s = e.next();
            for (int i=0; i < s.size(); i++)
            {
                // GeoPoint takes microdegrees, so degrees are multiplied by 1e6 and truncated;
                // 38.1234567 becomes 38123456. Hashtable iteration order is not defined, so point
                // order is not stable.
                pts.add(new GeoPoint((int)(s.get(i).lat*1e6), (int)(s.get(i).lon*1e6)));
            }
        }

        return pts;
    }

    public void clear()
    {
        this.obs.clear();
    }

    static
    {
        elements = new String[]
                   {
                           "flash"
                   };

        attributes = new String[]
                     {
                             "lat",
                             "lon",
                             "count"
                     };
    }
}
