/*
 * Holds process-wide settings for the weather client: feature flags, request key names, and
 * builders for service URLs. SectorVars turns a numeric overlay type into a variable name and
 * builds the index, legend, image and point-data URLs for that overlay. For the image URL and the
 * NWS legend, the bounding box comes from a MapView projection widened by a pixel padding. The
 * top-level static methods join latitude and longitude strings onto fixed endpoints as given, with
 * no encoding. The non-final static flags are shared mutable state for every caller in the
 * process.
 */
package mywx.data.utils;

import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.Calendar;

public class Config {

	/**
	 * Log tag used by the SectorVars constructor and URL methods.
	 */
	public final static String TAG = "Configuration";
	public final static boolean DEBUG = true;
	public final static String PACKAGE = "mywx.mobile";
	public final static String PACKAGE_SNS = "mywx.mobile.sms";

	public final static int REFETCH_DELAY = 2000;

	/**
	 * Pixels added on every side of the map when the NWS legend bounding box is computed, so the
	 * legend covers slightly more than the visible area.
	 */
	public final static int MAP_IMAGE_PADDING = 32;
	public final static int MAX_LOCATION_SEARCH_MATCH = 8;
	public final static int MAX_OVERLAY_TIME_STAMP = 48;

	public final static String SNS_TYPE = "sns_type";
	public final static int SNS_TWITTER = 1;
	public final static int SNS_FACEBOOK = 2;

	public final static String SNS_LABEL_NAME = "sns_label";

	/**
	 * Sent as the at= parameter by the overlay, legend and current-conditions URLs, and
	 * concatenated into the SectorVars URL constants when the class loads.
	 */
	public final static String TOKEN = "YOUR_ACCESS_TOKEN";

	public final static String AD_CONFIG_URL = "http://android.ads.forecastco.net.example";
	
	public static boolean defaultMetricPolicy = false;
	
	// max supported locations
	public static int maxLocations = 30;
	
	// How many days will be shown in 7 day forecast screen ?
	public static int numForecastDays = 7;
	
	public static boolean supportMapZoom = true;
	
	// LBS(Location Based Service) could be disabled.
	public static boolean lbsEnabled = false;
	
	// Set the default unity to metric.
	public static boolean isMetric = false;
	
	public static boolean hybridMapPermitted = true;
	
	// Whether the data source is metric or not. If not, the
	// data will be converted to metric before displayed.
	public static boolean isMetricDataSource = false;
	
	// Convert to metric before displayed?
	public static boolean isMetricOutput = false;
	
	public  static boolean showCurrentConditionsAttribution = true;

	public  static boolean showForecastAttribution = true;

	// If TRUE then Chinese forecast schema will be used to
	// fetch forcast data
	public static boolean useChinaForecastSchema = false;

	public static final String APPID = "appid";
	public static final String APPID_NAME = "YOUR_APP_ID";
	public static final String APPVERSION = "appversion";
	public static final String HANDSETMODEL = "handsetmodel";
	public static final String HNADSETTOKEN = "handsettoken";
	public static final String LOGOUT = "logout";
	public static final String IDTOKEN = "idtoken";
	public static final String PROMOTOKEN = "promotoken";
	public static final String FIRST_NAME = "firstname";
	public static final String LAST_NAME = "lastname";
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	public static final String CANPROMO = "canpromo";
	public static final String LANG_CODES = "langcodes";

	// Default Locations List
	public static final String DEFAULT_LOCATIONS_LIST = "New York, NY\t40.756\t-73.987\n"
		+ "Los Angeles, CA\t34.052\t-118.243\n"
		+ "Chicago, IL\t41.880\t-87.624";

	public static final String NEW_HELP_URL = "http://help.forecastco.example/_cs/FindAnswers.aspx?COID=YOUR_COID";

	/**
	 * Ends with token= so the caller must append the token value directly.
	 */
	public static final String SEARCH_SERVICE_URL = "http://iphone.wp.forecastco.net.example/locationsearch/?token=";

	/**
	 * Builds an unpadded wall-clock stamp with no date, e.g. 14:05:09.030 becomes "14H 5M 9S
	 * 30ms".
	 */
	public static String getCurrentTime(){
		Calendar cl = Calendar.getInstance();
		StringBuilder sb = new StringBuilder()
		.append(cl.get(Calendar.HOUR_OF_DAY)).append("H ")
		.append(cl.get(Calendar.MINUTE)).append("M ")
		.append(cl.get(Calendar.SECOND)).append("S ")
		.append(cl.get(Calendar.MILLISECOND)).append("ms");
		return sb.toString();
	}

	/**
	 * Overlay type ids: negative values for radar and cloud, 0 to 7 for forecast layers, and 8 to
	 * 10 for bulletin and point layers.
	 */
	public static class SectorVars {

		public static final int CLOUD_VARS = -1;
		public static final int RADAR_VARS = -2;
		public static final int FORECAST_SKY = 0;
		public static final int FORECAST_RAIN = 1;

		public static final int FORECAST_SNOW = 2;
		public static final int FORECAST_ICE = 3;
		public static final int FORECAST_Temperature = 4;
		public static final int FORECAST_Feelslike = 5;
		public static final int FORECAST_HUMIDITY = 6;
		public static final int FORECAST_Windgust = 7;

		public static final int NWS = 8;
		public static final int LIGHTING = 9;
		public static final int STORM_CELL = 10;
		public int type;
		public String var;

		/**
		 * The var name is fixed here from the constructor's type, and the index, legend and image
		 * methods append it whatever type they are later passed.
		 */
		public SectorVars(int type) {
			this.type = type;
			this.var = getVarByType(type);
			Log.d(TAG, "-------- vars info ------");
			Log.d(TAG, "  var = " + this.var + " type = " + this.type);

		}

		/**
		 * Only storm cells and lightning produce a URL; every other type returns null after any
		 * center computation.
		 */
		public static final String getOverlayPointUrl(int type, MapView mapView, int paddings, String lat, String lon) {

			// Search radius in miles sent with storm cell requests.
			int miles=250;

			// The map is consulted only when both coordinates are null; otherwise the given
			// strings are used verbatim.
			if(lat==null && lon==null) {
				Projection proj = mapView.getProjection();
				GeoPoint geoUL = proj.fromPixels(-paddings, -paddings);
				GeoPoint geoLR = proj.fromPixels(mapView.getWidth() + paddings, mapView.getHeight() + paddings);

				// Averages the padded corners, e.g. latitudes 41000000 and 40000000 give 81000000
				// / 2.0 / 1E6 = 40.5; E6 sums stay within int range because each value is at most
				// 180000000.
				double latitude = (geoLR.getLatitudeE6() + geoUL.getLatitudeE6()) / 2.0 / 1E6;
				double longitude = (geoLR.getLongitudeE6() + geoUL.getLongitudeE6()) / 2.0 / 1E6;
				lat = String.valueOf(latitude);
				lon = String.valueOf(longitude);
			}

			StringBuilder sb = new StringBuilder();
			switch(type) {
			case STORM_CELL:
				sb.append(STORM_CELL_TXT_URL);
				sb.append("?miles=").append(miles);
				sb.append("&lat=").append(lat);
				sb.append("&lon=").append(lon);
				sb.append("&at=").append(Config.TOKEN);
				return sb.toString();
			case LIGHTING:
				sb.append(LIGHTNING_TXT_URL);
				sb.append("?lat=").append(lat);
				sb.append("&lon=").append(lon);
				// Lightning uses a fixed radius and time window and carries no token.
				sb.append("&radius=30&mintime=0&maxtime=30&timediv=1");
				return sb.toString();
			}
			return null;
		}

		public static final String TYPE_RADAR = "radar";
		public static final String TYPE_CLOUD = "Reflectivity_w_Clouds";
		public static final String TYPE_SKYCONDITION = "sky" ;
		public static final String TYPE_RAIN = "AccumRainTotal";
		public static final String TYPE_SNOW = "AccumSnowTotal";
		public static final String TYPE_ICE = "AccumIceTotal";
		public static final String TYPE_TEMP = "temperature";
		public static final String TYPE_FEELSLIKE = "feelslike";
		public static final String TYPE_HUMIDITY = "RelativeHumidity";
		public static final String TYPE_WIND = "windspeed";
		public static final String TYPE_LIGHTING = "lighting";
		public static final String TYPE_NWS="nws";
		public static final String TYPE_STROM="stormcell";
		public static final String TYPE_DEWPOINT="dewpoint";


		/**
		 * Unlisted types map to "UNKNOW", which the URL builders would append as the var value.
		 */
		private static String getVarByType(int type) {
			String var ;
			switch (type) {
			case RADAR_VARS:
				var = TYPE_RADAR;
				break;
			case CLOUD_VARS:
				var = TYPE_CLOUD;
				break;
			case FORECAST_SKY:
				var = TYPE_SKYCONDITION;
				break;
			case FORECAST_RAIN:
				var = TYPE_RAIN;
				break;
			case FORECAST_SNOW:
				var = TYPE_SNOW;
				break;
			case FORECAST_ICE:
				var = TYPE_ICE;
				break;
			case FORECAST_Temperature:
				var = TYPE_TEMP;
				break;
			case FORECAST_Feelslike:
				var = TYPE_FEELSLIKE;
				break;
			case FORECAST_HUMIDITY:
				var = TYPE_HUMIDITY;
				break;
			case FORECAST_Windgust:
				var = TYPE_WIND;
				break;
			case SectorVars.NWS:
				var = TYPE_NWS;
				break;
			case SectorVars.LIGHTING:
				var = TYPE_LIGHTING;
				break;
			case SectorVars.STORM_CELL:
				var = TYPE_STROM;
				break;
			default:
				var="UNKNOW";
			}
			return var;
		}

		/**
		 * Radar and cloud return fixed index URLs, and forecast types add their var; NWS,
		 * lightning, storm cells and unknown types return null.
		 */
		public final String getOverLayIndexUrl(int type) {
			String url = null;
			Log.d(TAG, "[[getOverLayIndexUrl]] type = " + type);
			switch (type) {
			case SectorVars.CLOUD_VARS:
				url = CLOUD_INDEX_URL;
				break;
			case SectorVars.RADAR_VARS:
				url = RADAR_INDEX_URL;
				break;
			case SectorVars.FORECAST_SKY:
			case SectorVars.FORECAST_RAIN:
			case SectorVars.FORECAST_SNOW:
			case SectorVars.FORECAST_ICE:
			case SectorVars.FORECAST_Temperature:
			case SectorVars.FORECAST_Feelslike:
			case SectorVars.FORECAST_HUMIDITY:
			case SectorVars.FORECAST_Windgust:
				url = FORECAST_INDEX_URL + "&var=" + var;
			}

			return url;
		}


		/**
		 * Radar has its own legend, while cloud and forecast types share the forecast legend keyed
		 * by var. NWS builds its legend from the padded visible area, and any other type returns
		 * null.
		 */
		public final String getOverlyaLegendUrl(int type, MapView mapView) {
			String url = null;
			Log.d(TAG, "[[getOverlyaLegendUrl]] type = " + type);
			switch (type) {
			case SectorVars.RADAR_VARS:
				url = SectorVars.RADAR_INDEX_LEGEND_URL;
				break;
			case SectorVars.CLOUD_VARS:
			case SectorVars.FORECAST_SKY:
			case SectorVars.FORECAST_Feelslike:
			case SectorVars.FORECAST_HUMIDITY:
			case SectorVars.FORECAST_ICE:
			case SectorVars.FORECAST_RAIN:
			case SectorVars.FORECAST_SNOW:
			case SectorVars.FORECAST_Temperature:
			case SectorVars.FORECAST_Windgust:
				url = SectorVars.FORECAST_INDEX_LEGEND_URL + "&var=" + var;
				break;
			case SectorVars.NWS:
				int paddings = Config.MAP_IMAGE_PADDING;
				Projection proj = mapView.getProjection();
				GeoPoint geoUL = proj.fromPixels(-paddings, -paddings);
				GeoPoint geoLR = proj.fromPixels(mapView.getWidth() + paddings, mapView.getHeight() + paddings);
				// Upper latitude comes from the top-left pixel and lower latitude from the
				// bottom-right; only the center longitude is sent, so the width is implied by the
				// size.
				double latUpper = geoUL.getLatitudeE6() / 1E6;
				double latLower = geoLR.getLatitudeE6() / 1E6;
				double lonCenter = (geoLR.getLongitudeE6() + geoUL.getLongitudeE6()) / 2.0 / 1E6;
				url = "http://beta.forecastco.example/mobile/nwsbulletin-legend.xml?latupper=" + latUpper
				+ "&latlower="+latLower
				+"&loncenter="+ lonCenter
				+"&height=500&&width=500&at=" + TOKEN;
			}

			return url;
		}

		public final String getOverlayImageUrl(int type, MapView mapView, int paddings, String time,int ratio) {

			StringBuilder sb = new StringBuilder();
			// Non-null only for forecast types, which is what gates the &var= parameter below.
			String var = null;
			switch(type){
			case CLOUD_VARS:
				sb.append(CLOUD_IMAGE_URL);
				break;
			case RADAR_VARS:
				sb.append(RADAR_IMAGE_URL);
				break;
			case FORECAST_SKY:
			case FORECAST_Feelslike:
			case FORECAST_HUMIDITY:
			case FORECAST_ICE:
			case FORECAST_RAIN:
			case FORECAST_SNOW:
			case FORECAST_Temperature:
			case FORECAST_Windgust:
				sb.append(FORECAST_IMAGE_URL);
				var =  this.var;
				break;
			case NWS:
				sb.append(NWS_IMAGE_URL);
				break;
			case LIGHTING:
			case STORM_CELL:
				return null;
			}

			Projection proj = mapView.getProjection();
			// Padding is in screen pixels, so the box extends that many pixels beyond each map
			// edge.
			GeoPoint geoUL = proj.fromPixels(-paddings, -paddings);
			GeoPoint geoLR = proj.fromPixels(mapView.getWidth() + paddings, mapView.getHeight() + paddings);
			double latUpper = geoUL.getLatitudeE6() / 1E6;
			double latLower = geoLR.getLatitudeE6() / 1E6;
			double lonCenter = (geoLR.getLongitudeE6() + geoUL.getLongitudeE6()) / 2.0 / 1E6;

			try {
				// Pixel size is scaled down by ratio, e.g. a map 480 wide with padding 32 and
				// ratio 2 gives (480 + 64) / 2 = 272. A ratio of 0 throws ArithmeticException,
				// which the catch logs, leaving only the base URL.
				int width = (mapView.getWidth() + paddings * 2) / ratio;
				int height = (mapView.getHeight() + paddings * 2) / ratio;
				sb.append("?loncenter=").append(lonCenter);
				sb.append("&latupper=").append(latUpper);
				sb.append("&latlower=").append(latLower);
				sb.append("&width=").append(width);
				sb.append("&height=").append(height);
				sb.append("&at=").append(Config.TOKEN);

				// Time is optional; without it the request carries no time parameter.
				if (time != null) {
					sb.append("&time=").append(time);
				}
				if(var!=null){
					sb.append("&var=").append(this.var);
				}
			} catch (Exception e) {
				Log.d("SectorVars", " build get image requirement url faile, error = " + e.getMessage());
			}
			return sb.toString();
		}


		/**
		 * These URLs are built once at class load from TOKEN.
		 */
		private  final static String RADAR_INDEX_URL = "http://beta.forecastco.example/mobile/radar-index.xml?at="+TOKEN;
		private  final static String CLOUD_INDEX_URL = "http://beta.forecastco.example/mobile/infrared-index.xml?at="+TOKEN;
		private  final static String FORECAST_INDEX_URL = "http://beta.forecastco.example/mobile/futurecast-index.xml?at="+ TOKEN;

		private  final static String STORM_CELL_TXT_URL= "http://beta.forecastco.example/mobile/stormcells.txt";
		private  final static String LIGHTNING_TXT_URL = "http://iphone.wp.forecastco.net.example/lightningapp/lightning.xml";

		private   final static String RADAR_IMAGE_URL = "http://beta.forecastco.example/mobile/radar-image.proxy";
		private   final static String CLOUD_IMAGE_URL = "http://beta.forecastco.example/mobile/infrared-image.proxy";
		private   final static String FORECAST_IMAGE_URL = "http://beta.forecastco.example/mobile/futurecast-image.proxy";
		private   final static String RADAR_INDEX_LEGEND_URL="http://beta.forecastco.example/mobile/radar-legend.proxy?width=1000&height=20&at="+TOKEN;
		private   final static String FORECAST_INDEX_LEGEND_URL = "http://beta.forecastco.example/mobile/futurecast-legend.proxy?width=600&height=20&at="+ TOKEN;
		private    final static String NWS_IMAGE_URL="http://beta.forecastco.example/mobile/nwsbulletin-image.proxy";

	}

	/**
	 * Coordinates are inserted as passed, so the caller controls their format and precision.
	 */
	public static String getCCDataUrl(String lat,String lon){
		StringBuilder sb = new StringBuilder("http://beta.forecastco.example/mobile/currentconditions.xml?lat=");
		sb.append(lat).append("&lon=").append(lon).append("&at="+ TOKEN);
		return sb.toString();
	}

	/**
	 * Latitude and longitude are joined with a colon into a single latlon value.
	 */
	public static String getNWSDetailUrl(String lat,String lon){
		StringBuilder sb = new StringBuilder("http://iphone.wp.forecastco.net.example/alerts/?latlon=");
		sb.append(lat).append(":").append(lon).append("&text=true");
		return sb.toString();
	}

	public static String getNDay10DetailUrl(String lat,String lon,String metric){
		StringBuilder sb = new StringBuilder("http://dev.forecastco.example/m/wx_forecast_mod.html?lat=");
		sb.append(lat).append("&lon=").append(lon).append("&metric="+metric);
		return sb.toString();
	}

	/**
	 * The comma-joined coordinates become the value of token=, followed by a fixed format and
	 * metric=0.
	 */
	public static String getHourForecastDetailUrl(String lat, String lon){
		StringBuilder sb = new StringBuilder("http://beta.forecastco.example/adapter/PointServerAdapter/?token=");
		sb.append(lat).append(",").append(lon).append("&format=xhour&metric=0");
		return sb.toString();
	}

	/**
	 * The suffix goes straight after the ?, so it must already be a formed query string.
	 */
	public static String getStormCellDetailUrl(String subfix){
		StringBuilder sb = new StringBuilder("http://beta.forecastco.example/wxdata/json/stormreport.txt?");
		sb.append(subfix);
		return sb.toString();
	}

	/**
	 * Plain holder for a tab's token, resource id and target package and activity names.
	 */
	public static class TabVars {
		public TabVars(String token, int resourceID, String packageString, String activityString) {
			this.token = token;
			this.resourceID = resourceID;
			this.packageString = packageString;
			this.activityString = activityString;
		}
		public String token;
		public int resourceID;
		public String packageString;
		public String activityString;
	}

	/**
	 * These account endpoints share one HTTPS host and take no parameters here; callers supply the
	 * request body.
	 */
	public static String getRegisterUrl(){
		return "https://203.0.113.10/consumerprofile/api/NewUserRegistration.html";
	}

	public static String getLoginUrl(){
		return "https://203.0.113.10/consumerprofile/api/VerifyLogin.html";
	}

	public static String getRegistrantLocatonsListUrl(){
		return "https://203.0.113.10/consumerprofile/api/GetRegistrantLocationList.html";
	}


	public static String getEditServerLocationsUrl(){
		return "https://203.0.113.10/consumerprofile/api/EditRegistrantLocation.html";
	}

	public static String getHourlyWebUrl (String lat, String lon) {
		return "http://beta.forecastco.example/m/wx_hourly_mod.html?lat="+lat+"&lon="+lon+"&metric=0";
	}

	public static String getSearchLocationUrl(String lat, String lon){
		return "http://iphone.wp.forecastco.net.example/addresslookup/?lat="+ lat+"&lon="+lon;
	}

	/**
	 * Only constants; they are read statically as Config.AdSense fields without any instance.
	 */
	public class AdSense {
		public static final String CLIENT_ID = "YOUR_ADSENSE_CLIENT_ID";
		public static final String CHANNEL_ID = "YOUR_ADSENSE_CHANNEL_ID";
		public static final String APP_NAME = "ForecastCo Mobile";
		public static final String COMPANY_NAME = "ForecastCo";
	}
}
