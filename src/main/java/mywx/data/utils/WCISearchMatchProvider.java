/*
 * Answers a location search by fetching matches over the network and blocking the caller until the
 * result arrives. getMatches clears the shared result list, starts a FetchRequest with this object
 * as client, and waits on its own monitor. onFetchSuccess parses the returned XML with XMLHandler
 * into that list, and either callback then sets mFetched and wakes the waiter. The callbacks must
 * run on a thread other than the caller's, or the wait never ends.
 */
package mywx.data.utils;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import mywx.mobile.ChooseLocationActivity;
import mywx.utils.FetchAgent;
import mywx.utils.FetchRequest;
import mywx.utils.UserLocation;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WCISearchMatchProvider implements ChooseLocationActivity.ISearchMatchProvider, FetchRequest.FetchClient {
	
	WCISearchMatchProvider(FetchAgent aSyncTask) {
		this.mASyncTask = aSyncTask;
	}
	
	/**
	 * SAX handler that turns each match element into a UserLocation keyed by its label, so a
	 * repeated label keeps only the last match.
	 */
	private class XMLHandler extends DefaultHandler {
		public XMLHandler(){
			mMessages = new HashMap<String, UserLocation>();
		}
		
		private String label;
		private String latitude;
		private String longtitude;
		
		//output 0.00 format data
		private DecimalFormat decfmt = new DecimalFormat("##0.00");
		
		private HashMap<String, UserLocation> mMessages;
		
		// external entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
		
		public void endElement(String namespaceURI,String localName,String qName)throws SAXException{
            super.endElement(namespaceURI,localName,qName);
            if(localName.equals("match")){
                    mMessages.put(label, new UserLocation(label,latitude, longtitude));                                
            }
    	}
		
		
		/**
		 * Reads label, lat and lon from the attributes of a match element, and endElement then
		 * stores them, so these fields always hold the match being read.
		 */
		public void startElement(String namespaceURI,String localName,String qName,Attributes atts)throws SAXException{
            super.startElement(namespaceURI,localName,qName,atts);
            if(localName.equals("match")){
                    label=atts.getValue("label");
                    latitude=atts.getValue("lat");
                    longtitude=atts.getValue("lon");
                    //limit data format to 0.00 (only two decnumials)
                    if(latitude!=null)
                    {
                    	// Rounds to two decimal places, for example 40.7128 becomes 40.71.
                    	latitude=decfmt.format(Double.valueOf(latitude));
                    }
                    if(longtitude!=null)
                    {
                    	longtitude=decfmt.format(Double.valueOf(longtitude));
                    }
            }
            else if(localName.equals("location-match")){
            	//previous search will not be cleared 
            	//I manually clear the results
            	mMessages.clear(); 
            }
    	}
		
		public  HashMap<String, UserLocation> getMessage(){
            return mMessages;
    	}
	
	}
	
	private FetchAgent mASyncTask;
	private ArrayList<UserLocation> searchResultsItems = new ArrayList<UserLocation>();
	/**
	 * Set to false before each request and to true by either callback; read and written under this
	 * object's monitor.
	 */
	private boolean mFetched;
	
	@Override
	public ArrayList<UserLocation> getMatches(Context c, String sMatch, int maxResults){
		
		try {
			//clear previous results
			searchResultsItems.clear();
			
			//escape space and some other special characters
			String urlEncoded=URLEncoder.encode(sMatch, "UTF-8");
			
			// The encoded text, for example New+York for New York, goes into the token parameter.
			String uri = "http://search.forecast-host.example/locationsearch/?token=" + urlEncoded; 
			// Reset before the request starts, so a callback that arrives quickly is not lost.
			mFetched = false;
			mASyncTask.execute(new FetchRequest(uri, FetchRequest.LOCAL_XML_RESPONSE, 
					                          0, null, this));
			synchronized(this){
				// A loop rather than a single wait, so a wakeup that comes before the fetch has
				// finished goes back to waiting.
				while(!mFetched)
					this.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// After an interruption or an encoding failure, this returns whatever the list holds,
		// which may be empty.
		return searchResultsItems;
	}

	@Override
	public void onFetchError(FetchRequest rq, String errorReport) {
	    // An error ends the wait with the list still empty.
	    synchronized(this) {
	    	mFetched = true;
	    	this.notify();
	    }		
	}

	@Override
	public void onFetchSuccess(FetchRequest rq, Object result) {
		// Only an XML response with context 0 is parsed; any other response still ends the wait
		// below with an empty list.
		switch(rq.getResponseType()) {
		case FetchRequest.LOCAL_XML_RESPONSE:
			switch(rq.getContext()) {
			case 0:
        		InputStream in = (InputStream) result; 

        		try{
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    SAXParser saxparser = factory.newSAXParser();
                    XMLHandler handler = new XMLHandler();
                    saxparser.parse(in,handler);
                    
                    HashMap<String, UserLocation> messages=handler.getMessage();
                    
                    // Matches are added in HashMap order, not in document order.
                    for(String key: messages.keySet()) {
                    	searchResultsItems.add(messages.get(key));
                    } 
                    
            	}
            	catch(Exception e){
                    Log.e("matchprovider", e.toString());
                    // On a parse failure no matches are added, and control still reaches the
                    // notify below.
                    break;
            	}
			}
		}
		
    	synchronized(this) {
    		mFetched = true;
    		this.notify();
    	}
	}

	//return the last space-separated part of the selected item
	@Override
	public String convertSelection(String s)
	{
	     String parts[]=s.split(" ");
	     // A string of only spaces splits to an empty array and is returned as it is; otherwise
	     // "Springfield IL 62701" gives "62701".
	     if(parts.length>0)
	      return parts[parts.length-1];
	        
	     return s;
	}

}
