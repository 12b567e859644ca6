/*
 * Single network gateway for the app: it turns feed, icon and link paths into absolute URLs on the
 * station's domain, fetches XML feeds with dom4j and images with BitmapFactory, and builds the
 * ContentProvider from the service feed. The constructor registers the instance as a static
 * singleton, and getInstance returns null until then or after release. The host comes from
 * getDefaultDomain, which uses the live domain until loadContentProvider stores a provider that
 * reports a site domain. XML and image fetches go through openConnection for timeouts and the
 * shared user agent, and their failures are reported to LocalNews and yield null rather than being
 * thrown.
 */
package com.garrivan.localnews41;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telvarix.android.gps.LocationLookup;
import com.telvarix.android.io.MeasuredInputStream;
import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.diagnostics.Log;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.analytics.Analytics;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class LocalWireless {

    // MARK: Type

    private static final int CONNECTION_TIMEOUT = 6000;
    /**
     * Timeouts are in milliseconds: a connection gets 6 seconds to open and 60 seconds for each
     * read, both applied in openConnection.
     */
    private static final int READ_TIMEOUT = 60000;
    /**
     * Buffer size in bytes for XML feed streams; image reads use their own 8000-byte buffer.
     */
    private static final int INPUT_BUFFER_SIZE = 5000;

    // MARK: Properties

    private static final String INTERNAL_DOMAIN = "newsfeed.example";
    private static final String TAG = LocalWireless.class.getName();
    private static final String NET_ACCESS_TAG = "LSN-Network-Access";
    /**
     * Both this host and the www variant count as production in isProduction; this one is also the
     * fallback when no provider domain is known.
     */
    private static final String LIVE_DOMAIN_NAME = "android." + INTERNAL_DOMAIN;
	private static final String LIVE_DOMAIN_NAME_ALT = "www." + INTERNAL_DOMAIN;

    /**
     * Set by the constructor and cleared by release; the constructor asserts it is null, so a
     * second instance needs release first.
     */
    private static LocalWireless sInstance = null;
	/**
	 * Shared by every request made through openConnection; when it is not a valid string the
	 * connection's default user agent stays in place.
	 */
	private static String sUserAgentString = null;

    /**
     * Null until loadContentProvider finds the selected site in the service feed, and cleared
     * again at the start of each load.
     */
    private ContentProvider mContentProvider;

    // MARK: Creation

    public static LocalWireless getInstance() {
        // Returns null before the constructor has run or after release.
        return sInstance;
    }

    public static void release() {
        sInstance = null;
    }

    public LocalWireless(Context inContext) {
        Log.info(TAG, "creating LocalWireless singleton");
        Assert.condition(sInstance == null, "LocalWiress is a singleton");
        sInstance = this;
    }

    // MARK: Accessing

    public ContentProvider getContentProvider() {
        return mContentProvider;
    }

	public String getBaseURL() {
		return getBaseURL(getDefaultDomain());
	}

	public String getBaseURL(String inDomain) {
		return "http://" + inDomain;
	}
	
	/**
	 * True only when the effective domain is one of the two live hosts, so a provider naming
	 * another site domain makes this false.
	 */
	public boolean isProduction() {
		String domain = getDefaultDomain();
		return (domain.equals(LIVE_DOMAIN_NAME) || domain.equals(LIVE_DOMAIN_NAME_ALT));
	}
	
	public String getLiveDomain() {
		return LIVE_DOMAIN_NAME;
	}

	/**
	 * Falls back to the live domain when there is no provider or its site domain is not a valid
	 * string.
	 */
	public String getDefaultDomain() {
		String domain = getLiveDomain();
		if (mContentProvider != null) {
			if (StringUtils.isValidString(mContentProvider.getSiteDomain())) {
				domain = mContentProvider.getSiteDomain();
			}
		}
		return domain;
	}
	
	public static String getUserAgentString() {
		return sUserAgentString;
	}
	
	public static void setUserAgentString(String inUserAgentString) {
		sUserAgentString = inUserAgentString;
	}
	
    public String getHTMLBodyFor(String inBody, int inFontSize, String inBodyBGColor) {
        String HTMLBodyString = "<html> \n"
                + "<head> \n"
                + "<style type=\"text/css\">body {font-family: \"%s\"; "
                + "font-size: %d;}\n</style> \n"
                + "</head> \n"
                + "<body bgcolor=%s>%s</body> \n"
                + "</html>";
        // Bodies that already begin with <html> pass through untouched; others are wrapped with a
        // Helvetica style, e.g. ("Hi", 14, "#fff") gives a page with font-size: 14 and <body
        // bgcolor=#fff>Hi</body>.
        return inBody.startsWith("<html>") ? inBody
                : String.format(HTMLBodyString, "helvetica", inFontSize,
                        inBodyBGColor, inBody);
    }

    /**
     * Asks the server's tinyurl service feed to shorten a URL and returns the text of /lsn/url, or
     * null when the feed fails or lacks that node.
     */
    public String getTinyURLStringForURLString(String inURLString) {
        String result = null;
        String escapedURLString = StringUtils.escapeForURL(inURLString);
        // The path is relative, so readFeed resolves it against the default domain and appends the
        // oid, device and version parameters.
        String urlString = String.format("/%s/?feed=tinyurl&url=%s",
                getWAPService(), escapedURLString);
        Document doc = readFeed(urlString, null);
        if (doc != null) {
            Node node = doc.selectSingleNode("/lsn/url");
            if (node != null) {
                result = node.getStringValue();
            }
        }
        return result;
    }

    /**
     * Returns null when the built string is not a valid URL, after reporting the error to
     * LocalNews.
     */
    public URL getURLForFeed(String inDomain, String inFeed) {
    	URL url = null;
    	String urlStr = getURLStringForFeed(inDomain, inFeed);
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            LocalNews ln = LocalNews.getInstance();
            ln.handleNetworkError("getURLForFeed()", e);
        } 
        return url;
    }

    public URL getURLForIcon(String inDomain, String inIconName) {
    	URL url = null;
        try {
			url = new URL(getURLStringForIcon(inDomain, inIconName));
		} catch (MalformedURLException e) {
			LocalNews ln = LocalNews.getInstance();
        	ln.handleNetworkError("getURLForIcon()",e);
		}
        return url;
    }

    public String getURLStringForIcon(String inIconName) {
        return getURLStringForIcon(getDefaultDomain(), inIconName);
    }
    
    public String getURLStringForIcon(String inDomain, String inIconName) {
        String urlStr = inIconName;
        if (!(inIconName.startsWith("http://") || inIconName.startsWith("https://"))) {
            StringBuffer urlStrBuf = new StringBuffer();
            urlStrBuf.append("http://").append(inDomain);
            if (!inIconName.startsWith("/")) {
                urlStrBuf.append("/") ;
            }
            urlStrBuf.append(inIconName);
            urlStr = urlStrBuf.toString();
        }
        return urlStr;
	}

    public String getURLStringForFeed(String inDomain, String inFeed) {
        String urlString = inFeed;
        if (!(inFeed.startsWith("http://") || inFeed.startsWith("https://"))) {
        	// Relative feeds are joined to the domain with exactly one slash between them.
        	String separator = inFeed.startsWith("/") ? "" : "/";
            urlString = String.format("http://%s%s%s", inDomain, separator, inFeed);
        }
        if (urlString.contains(INTERNAL_DOMAIN)) {
            LocalNews ln = LocalNews.getInstance();
            StringBuilder feedParms = new StringBuilder(urlString);
            if (!urlString.contains("oid=")) {
            	feedParms.append("&oid=" + OEM.ID);
            }
            if (!urlString.contains("device=")) {
                feedParms.append("&device=" + ln.getPlatform());
            }
            if (!urlString.contains("version=")) {
                feedParms.append("&version=" + Constants.WAP_VERSIONSTR);
            }
            urlString = feedParms.toString();
        }
        return urlString;
    }

    /**
     * Builds an absolute URL for a feed and removes the iphone segment from
     * its path, so that "/wap/iphone/" becomes "/wap/".
     */
    public String getURLStringForFeedExternalized(String inDomain, String inFeed) {
        String urlString = inFeed;
        if (!(inFeed.startsWith("http://") || inFeed.startsWith("https://"))) {
            String separator = inFeed.startsWith("/") ? "" : "/";
            urlString = String.format("http://%s%s%s", inDomain, separator, inFeed);
        }
        urlString = urlString.replaceAll("/wap/iphone/", "/wap/");
        return urlString;
    }

    /**
     * Uses the default domain, so the result follows the provider's site domain once one is
     * loaded.
     */
    public String getURLStringForFeedExternalized(String inFeed) {
        return getURLStringForFeedExternalized(getDefaultDomain(), inFeed);
    }
    
    /**
     * Analytics page URLs use the externalized form, without the iphone segment and without the
     * oid, device and version parameters.
     */
    public String getURLStringForAnalytics(String inFeed) {
        return getURLStringForFeedExternalized(inFeed);
    }
    
    public String getURLStringForAnalytics(String inDomain, String inFeed) {
        return getURLStringForFeedExternalized(inDomain, inFeed);
    }
    
    public String getWAPService() {
        return "wap/service/apps";
    }
    
    /**
     * Site-relative paths starting with /wap count as links, as do absolute http and https URLs.
     */
    public static boolean isLink(String inString) {
        return inString.startsWith("http://")
                || inString.startsWith("https://")
                || inString.startsWith("/wap");
    }

    // MARK: Loading
    
    public boolean loadContentProvider(Activity inDisplayDelegate) {
        // Returns true only when the service feed contains a site element whose id matches the
        // selected station preset; with no presets, no feed or no match it returns false.
        boolean success = false;
        LocalNews ln = LocalNews.getInstance();
        ArrayList<Map<String, Object>> stationPresets = ln.getStationPresets();
        Number mySiteID = 0;

        if (stationPresets.size() != 0) {
            // The selected index is used as is, so it must lie within the preset list.
            Map<String, Object> stationPreset = stationPresets.get(ln.getSelectedStationPresetIndex());
            mySiteID = (Number) stationPreset.get("identifier");
            // Clearing the provider first makes getDefaultDomain below fall back to the live
            // domain, and leaves no provider behind when the load fails.
            mContentProvider = null;

            // read service feed and build content provider
            String urlString = String.format("http://%s/%s/?sid=%d&version=%s&oid=%d&device=%s&language=%s",
            		getDefaultDomain(),
                    getWAPService(),
                    mySiteID.intValue(),
                    Constants.WAP_VERSIONSTR,
                    OEM.ID,
                    ln.getPlatform(),
                    ln.getCurrentLanguage());
        	Document doc = readFeed(urlString, null);

            if (doc != null) {
                // we got a doc, find our provider
                Node node = doc.selectSingleNode(String.format("/lsn/site[@id=%d]", mySiteID));
                if (node != null) {
                	// The root's site attribute is passed to the provider alongside the matching
                	// site node.
                	Node lsnRootNode = doc.selectSingleNode("/lsn");
                	String lsnSite = lsnRootNode.valueOf("@site");
                    mContentProvider = new ContentProvider(node, lsnSite,inDisplayDelegate);
                    success = true;
                }
            }
        }

        return success;
    }
    
    /**
     * Appends geographic parameters to an ad feed path before reading it: geoloc is added only
     * when location lookup is enabled and has a last known fix, while the URL-encoded city, state
     * and zip are always sent.
     */
    public Document readAdFeed(String inDomain, String inPartialURL, Analytics inAnalytics) {
        LocalNews ln = LocalNews.getInstance();
        LocationLookup ll = LocationLookup.getInstance();
        String geoParms = "";      
        if (ll.enabled()) {
            android.location.Location lloc = ll.getLastKnownLocation();
            if (lloc != null) {
                // Locale.US keeps a dot as the decimal separator, e.g. 40.712800,-74.006000,
                // whatever the device locale.
                geoParms = String.format(Locale.US, "%f,%f", lloc.getLatitude(),lloc.getLongitude());
            }
        }
        String geoCity = URLEncoder.encode(ln.getCityForSearching());
        String geoState = URLEncoder.encode(ln.getStateForSearching());
        String geoZip = URLEncoder.encode(ln.getZipcodeForSearching());
        String parms = null;
        if (StringUtils.isValidString(geoParms)) {
    		parms = String.format("&geoloc=%s&geocity=%s&geostate=%s&geozip=%s", 
    				geoParms,geoCity,geoState,geoZip);
        } else {
    		parms = String.format("&geocity=%s&geostate=%s&geozip=%s", 
    				geoCity,geoState,geoZip);
        }
        String urlString = String.format("%s%s", inPartialURL,parms);

        return readFeed(inDomain, urlString, inAnalytics);
    }

    public Document readFeed(String inPartialURL, Analytics inAnalytics) {
        return readFeed(getDefaultDomain(), inPartialURL, inAnalytics);
    }
    
	/**
	 * Fetches and parses an XML feed, returning null on a bad URL, a timeout or any read or parse
	 * error; timeouts go to handleTimeoutError and other failures to handleNetworkError.
	 */
	public Document readFeed(String inDomain, String inPartialURL, Analytics inAnalytics) {
        Document answer = null;
        LocalNews theApp = LocalNews.getInstance();
        URL url = getURLForFeed(inDomain, inPartialURL);
        if (url != null) {
            HttpURLConnection httpConnection = null;
           	InputStream input = null;
            try {
            	String debugMsg = String.format("Reading XML at %s", url);
        		Log.debug(NET_ACCESS_TAG, debugMsg);
        		theApp.startElapsedTimeMeasure(debugMsg);
            	httpConnection = openConnection(url);
                // MeasuredInputStream counts the bytes consumed so the elapsed-time record can
                // report the payload size.
                input = new MeasuredInputStream(new BufferedInputStream(httpConnection.getInputStream(), INPUT_BUFFER_SIZE));
                SAXReader xmlReader = SAXReader.createDefault();
                answer = xmlReader.read(input);
        		theApp.endElapsedTimeMeasure(debugMsg,((MeasuredInputStream)input).getBytesRead());
            } catch (SocketTimeoutException e) {
            	theApp.handleTimeoutError(e);
            }catch (Exception e) {
            	theApp.handleNetworkError("Error reading feed!",e);
            } finally {
            	// Closing the stream and disconnecting run on every path, including failures.
            	if (input != null) {
            		try {
						input.close();
					} catch (IOException e) {
						Log.error(TAG,"Could not close input stream because " + e.getMessage());
					}
            	}
            	if (httpConnection != null) {
            		httpConnection.disconnect();
            	}
            }
        }
        
        // Analytics are filled only for a parsed document, and only when both an Analytics object
        // and a content provider exist.
        if ((answer != null) && (inAnalytics != null) && (mContentProvider != null)) {
        	String stringURL = getURLStringForAnalytics(inDomain, inPartialURL);
        
            // A page URL already set by the caller is kept; otherwise the externalized URL of this
            // feed is used.
            if (! StringUtils.isValidString(inAnalytics.getPageURL())) {
                inAnalytics.setPageURL(stringURL);
            }
            // The hierarchy is read as the text of a child element of the root; when present it
            // also sets the analytics type.
            String hierarchy = answer.getRootElement().valueOf("hierarchy");
            if (StringUtils.isValidString(hierarchy)) {
                inAnalytics.setHierarchy(hierarchy);
                inAnalytics.setTypeFromHierarchy(inAnalytics.getHierarchy());
            }
        }
        return answer;
    }

	public Drawable readImage(String inPartialURL, String inLocalCacheFilePath) {
		return readImage(getDefaultDomain(),inPartialURL,inLocalCacheFilePath);
	}
	
    /**
     * Downloads an image using the icon URL rules, so absolute URLs pass through and no feed
     * parameters are added, and returns null on any failure.
     */
    public Drawable readImage(String inDomain, String inPartialURL, String inLocalCacheFilePath) {
    	Drawable answer = null;
        LocalNews theApp = LocalNews.getInstance();
        URL url = this.getURLForIcon(inDomain, inPartialURL);
        if (url != null) {
        	HttpURLConnection httpConnection = null;
        	int contentLength = 0;
        	InputStream input = null;
        	try {
        		String debugMsg = String.format("Reading image at %s", url.toString());
        		Log.debug(NET_ACCESS_TAG, debugMsg);
        		theApp.startElapsedTimeMeasure(debugMsg);
        		httpConnection = openConnection(url);
            	contentLength = httpConnection.getContentLength();
        		String ct = httpConnection.getContentType();
                        
                // reject text responses and responses of unknown length
                if (ct == null || ct.startsWith("text/") || contentLength == -1) {
                	// The thrown IOException lands in the catch below, so the caller gets null and
                	// LocalNews receives the error.
                	throw new IOException("This is not a binary file.");
                }
                input = new BufferedInputStream(httpConnection.getInputStream(), 8000);
        			Bitmap bitmap = BitmapFactory.decodeStream(input);
        			// Timing reports the Content-Length header rather than counted bytes.
        			theApp.endElapsedTimeMeasure(debugMsg,contentLength);
        			answer = new BitmapDrawable(bitmap);
            } catch (Exception e) {
            	theApp.handleNetworkError("Error reading image!",e);
        	} finally {
        		if (input != null) {
            		try {
						input.close();
					} catch (Exception e) {
						Log.error(TAG,"Could not close input stream because " + e.getMessage());
					}
            	}
                if (httpConnection != null) {
                	httpConnection.disconnect();
            	}
            }
        }
        return answer;
    }

    /**
     * Relative links go through getURLStringForFeed, so pages on the internal domain carry the
     * same oid, device and version parameters as feeds.
     */
    public void readLink(String inDomain, String inPartialURL, WebView webView) {
        String urlString = this.getURLStringForFeed(inDomain, inPartialURL);
        Log.debug(NET_ACCESS_TAG,"Reading HTML at %s",urlString);
        webView.loadUrl(urlString);
    }

    
	/**
	 * Reads the station list feed with the current language appended and turns each site child of
	 * /lsn into a map; other child elements are skipped, and an empty list is returned when the
	 * feed fails.
	 */
	public ArrayList<Map<String,Object>> readStationPresetsFromFeed(String inDomain, String inPartialURL, Analytics inAnalytics) {
		LocalNews ln = LocalNews.getInstance();
        ArrayList<Map<String,Object>> provs = Lists.newArrayList();
        String feedString = String.format("%s&language=%s",inPartialURL,ln.getCurrentLanguage());
        Document doc = this.readFeed(inDomain, feedString, inAnalytics);

        if (doc != null) {
            List<Node> nodes = doc.selectNodes("/lsn/*");
            Iterator<Node> iter = nodes.iterator();
            while (iter.hasNext()) {
                Node node = iter.next();
                if ("site".equals(node.getName())) {
                    Map<String,Object> station = Maps.newHashMap();

                    String cityStr = node.valueOf("@city");
                    Assert.condition(cityStr != null, "expected <site city=");
                    station.put("city", cityStr);
                    // City and state each go under both a plain key and a station_ prefixed key.
                    station.put("station_city", cityStr);
                    
                    String stateStr = node.valueOf("@state");
                    Assert.condition(stateStr != null, "expected <site state=");
                    station.put("state", stateStr);
                    station.put("station_state", stateStr);
                    
                    String iconStr = node.valueOf("@icon");
                    Assert.condition(iconStr != null, "expected <site icon=");
                    station.put("icon", iconStr);
                    
                    String idStr = node.valueOf("@id");
                    Assert.condition(idStr != null, "expected <site id=");
                    // Integer.decode also accepts 0x and # hex prefixes and reads a leading zero
                    // as octal; a non-numeric id throws NumberFormatException.
                    station.put("identifier", Integer.decode(idStr));
                    
                    String nameStr = node.valueOf("@name");
                    Assert.condition(nameStr != null, "expected <site name=");
                    station.put("name", nameStr);
                    
                    String zipcodeStr = node.valueOf("@zipcode");
                    Assert.condition(zipcodeStr != null, "expected <site zipcode=");
                    station.put("zipcode", zipcodeStr);
                    
                    String languageStr = node.valueOf("@language");
                    // An empty or missing language defaults to en.
                    station.put("language", languageStr != null && languageStr.length() > 0 ? languageStr : "en");
                    
            		provs.add(station);
                }

            }
  
        }
        return provs;
    }

    // MARK: Private Scope

    private HttpURLConnection openConnection(URL inURL) throws IOException {   	
        // The connection is only configured here; it opens on the first header or stream access by
        // the caller.
        HttpURLConnection answer = (HttpURLConnection) inURL.openConnection();
		answer.setDoOutput(false);
		answer.setConnectTimeout(CONNECTION_TIMEOUT);
		answer.setReadTimeout(READ_TIMEOUT);
		if (StringUtils.isValidString(sUserAgentString)) {
			answer.setRequestProperty("User-Agent", sUserAgentString);
		}
		return answer;
    }

}
