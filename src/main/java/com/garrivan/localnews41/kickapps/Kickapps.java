/*
 * Wraps a remote service's SOAP login and registration calls and its REST upload and category
 * calls behind a lazily created singleton. Each public request method starts an AsyncTask
 * subclass. Its doInBackground builds and posts the HTTP request and records a status code and
 * message in the task's own fields, and onPostExecute reads those fields to call taskComplete or
 * taskError on the delegate. Login parses the REST token from its response and saves it, with the
 * credentials, into the shared UserInformation instance; upload and category fetch send the token
 * read from the UserInformation they are given. Success is judged by an exact match of the whole
 * status line.
 */
package com.garrivan.localnews41.kickapps;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.common.collect.Lists;
import com.telvarix.apex.net.NetworkUtils;
import com.garrivan.localnews41.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrapper class for Kickapps' SOAP and REST APIs.
 * <p>
 * A singleton for simple Kickapps communication.
 */
public class Kickapps {
	
	/**
	 * A delegate interface for {@link Kickapps} operations.
	 *
	 */
	public interface TaskDelegate {
		/**
		 * Called prior to the execution of an async task.
		 */
		public void taskPrepare();

		/**
		 * Called when an async task completes successfully.
		 * @param inResult A request dependent result.
		 */
		public void taskComplete(Object inResult);

		/**
		 * Called when an async task completes unsuccessfully.
		 * @param inError The error message.
		 */
		public void taskError(String inError);
	}
	
	/**
	 * Returns the singleton {@link Kickapps} instance.
	 * @return The singleton {@link Kickapps} instance.
	 */
	public static Kickapps getInstance() {
		// Created on the first call, so every later call returns the same object.
		if (sInstance == null) {
			sInstance = new Kickapps();
		}
		return sInstance;
	}

	public static final String MEDIA_TYPE_PHOTO = "photo";
	public static final String MEDIA_TYPE_VIDEO = "video";
	
	/**
	 * Status code indicating a success.
	 */
	public static final int STATUS_CODE_OK = 200;
	
	/**
	 * Status code indicating an error.
	 */
	public static final int STATUS_CODE_ERROR = 1;

	/**
     * Attempts to login the specified user.
 	 * @param inAffiliateUsername The Kickapps affiliate username.
	 * @param inAffiliateEMail The Kickapps affiliate email.
	 * @param inAffiliateSiteName The Kickapps affiliate site name.
	 * @param inGenRestApiToken The Kickapps Generic REST API token.
	 * @param inRestfulKey The Kickapps REST API key.
     * @param inUsername The user's username.
     * @param inPassword The user's password.
     * @param inDelegate Delegate for managing Kickapps interactions. A successful request will yield a status code of {@code 200}.
     * 	An error will yield the error message.
     */
    public void login(String inAffiliateUsername, String inAffiliateEMail, String inAffiliateSiteName, String inGenRestApiToken, String inRestfulKey, String inUsername, String inPassword, TaskDelegate inDelegate) {
        // The task takes no execute arguments, since everything it needs is captured in the
        // constructor; on success taskComplete receives the boxed status code 200.
        new LoginTask(inAffiliateUsername, inAffiliateEMail, inAffiliateSiteName, inGenRestApiToken, inRestfulKey, inUsername, inPassword, inDelegate).execute();
    }
    
    /**
     * Logs out the current user by resetting the stored user information.
     */
    public void logout() {
    	// Only local state is cleared; no request is sent to the server.
    	UserInformation.getInstance().reset();
    }
	
    /**
     * Attempts to register the specified user.
     * @param inActivity The containing activity.
     * @param inUserInformation The user information. Must be complete.
     * @param inDelegate Delegate for managing the registration. A successful registration will yield a status code of {@code 200}. An
     * error will yield the error message.
     */
	public void registerUser(Activity inActivity, UserInformation inUserInformation, TaskDelegate inDelegate) {
		// Registration reads fields from the given UserInformation but stores nothing back, and on
		// success taskComplete receives the boxed status code 200.
		new RegistrationTask(inActivity, inDelegate).execute(inUserInformation);
	}
	
	/**
	 * Attempts to upload the specified media for the specified user.
	 * @param inActivity The containing activity.
	 * @param inUserInformation The user information.
	 * @param inDelegate Delegate for managing the upload.
	 */
	public void uploadMedia(Activity inActivity, UserInformation inUserInformation, TaskDelegate inDelegate) {
		// On success taskComplete receives the raw response body as a String.
		new UploadMediaTask(inActivity, inDelegate).execute(inUserInformation);
	}
	
	/**
	 * Attempts to retrieve all of the categories for the users site.
	 * @param inActivity The containing activity.
	 * @param inUserInformation The user information.
	 * @param inDelegate Delegate for managing the fetch.
	 */
	public void fetchCategories(Activity inActivity, UserInformation inUserInformation, TaskDelegate inDelegate) {
		// On success taskComplete receives a List<String> of category names. FetchCategoriesTask
		// does not override onPreExecute, so taskPrepare is not called for this request.
		new FetchCategoriesTask(inActivity, inDelegate).execute(inUserInformation);
	}

	/**
	 * Endpoint shared by the login and registration SOAP requests.
	 */
	private static final String SOAP_URL = "https://affiliate.kickapps.com/soap/KaSoapSvc";
	/**
	 * Compared against the full status line text, so a reply such as "HTTP/1.0 200 OK", or a 200
	 * with a different reason phrase, counts as a failure.
	 */
	private static final String HTTP_STATUS_OK = "HTTP/1.1 200 OK";
	private static final String TAG = Kickapps.class.getName();

	private static Kickapps sInstance;

	/**
	 * The status fields start at OK and are switched to ERROR by any failure in doInBackground;
	 * onPostExecute then reads them on the UI thread, after the background work has finished.
	 */
	private class LoginTask extends AsyncTask<Void,Void,Object> {
		private final String mAffiliateUsername, mAffiliateEmail, mAffiliateSiteName, mGenRestApiToken, mRestfulKey, mUsername, mPassword;
		private final TaskDelegate mDelegate;
		private int mStatusCode = STATUS_CODE_OK;
		private String mStatusMessage = "";
		
		public LoginTask(String inAffiliateUsername, String inAffiliateEmail, String inAffiliateSiteName,
				String inGenRestApiToken, String inRestfulKey, String inUsername, String inPassword, TaskDelegate inDelegate) {
			mAffiliateUsername = inAffiliateUsername;
			mAffiliateEmail = inAffiliateEmail;
			mAffiliateSiteName = inAffiliateSiteName;
			mGenRestApiToken = inGenRestApiToken;
			mRestfulKey = inRestfulKey;
			mUsername = inUsername;
			mPassword = inPassword;
			mDelegate  =inDelegate;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground starts.
			mDelegate.taskPrepare();
		}

		@Override
		protected Object doInBackground(Void... inArgs) {
			// The int status is boxed to an Integer and becomes onPostExecute's argument.
			return login();
		}
		
		@Override
        protected void onPostExecute(Object inResult) { 
			// The outcome is decided from mStatusCode rather than from inResult, though both hold
			// the same value here.
			if (mStatusCode == STATUS_CODE_OK) {
				mDelegate.taskComplete(inResult);
			} else {
				mDelegate.taskError(mStatusMessage);
			}
        }
		
		private int login() {
	        // The KassoRequest is written as escaped XML text inside processRequestin0. Each
	        // parameter value therefore goes through escapeParam, which escapes it once for the
	        // inner document and once for the envelope. Quotes in values are escaped, so the
	        // double-quoted and single-quoted paramValue attributes both stay intact.
	        String message = "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'"
	                + " xmlns:ns1='http://soap.services.kickapps.com'"
	                + " xmlns:ns2='http://schemas.kickapps.com/services/soap'>"
	                + "<SOAP-ENV:Header>"
	                + "<ns2:AffiliateAuthenticationToken>"
	                + "<ns2:Key>"
	                + mRestfulKey
	                + "</ns2:Key>"
	                + "</ns2:AffiliateAuthenticationToken>"
	                + "</SOAP-ENV:Header>"
	                + "<SOAP-ENV:Body>"
	                + "<ns1:processRequestin0>"
	                + "&lt;KassoRequest xmlns='http://schemas.kickapps.com/services/soap' "
	                + "requestName='signInRegisterUser'&gt;&lt;Param paramName='affiliateUserName' "
	                + "paramValue=\""
	                + escapeParam(mAffiliateUsername)
	                + "\"/&gt;&lt;Param paramName='affiliateEmail' paramValue=\""
	                + escapeParam(mAffiliateEmail)
	                + "\"/&gt;&lt;Param paramName='affiliateSiteName' paramValue=\""
	                + escapeParam(mAffiliateSiteName)
	                + "\"/&gt;&lt;Param paramName='userName' paramValue=\""
	                + escapeParam(mUsername)
	                + "\"/&gt;&lt;Param paramName='password' paramValue=\""
	                + escapeParam(mPassword)
	                + "\"/&gt;&lt;Param paramName='genRestApiToken' paramValue='"
	                + escapeParam(mGenRestApiToken)
	                + "'/&gt;&lt;/KassoRequest&gt;</ns1:processRequestin0>" + "</SOAP-ENV:Body>"
	                + "</SOAP-ENV:Envelope>";

	        try {
	            HttpPost httppost = new HttpPost(SOAP_URL);
	            StringEntity se = new StringEntity(message, "UTF-8");
	            se.setContentType("text/xml");
	            httppost.setEntity(se);

	            HttpClient httpclient = new DefaultHttpClient();
	            // The cast expects DefaultHttpClient to return a BasicHttpResponse; a
	            // ClassCastException would land in the generic catch below.
	            BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient.execute(httppost);

	            // The body is read before the status check so that a fault message can still be
	            // parsed from it when the request fails.
	            String responseBody = getResponseBody(httpResponse);
	            
	            String statusLine = httpResponse.getStatusLine().toString();
	            Log.v(TAG, "statusLine: " + statusLine);
	            
	            // Parsing runs before any setter, so a malformed response makes parseResponse
	            // throw and leaves UserInformation unchanged. The generic catch then reports the
	            // exception's message. Of the parsed fields, only the REST token is kept.
	            if (statusLine.equals(HTTP_STATUS_OK)) {
	                UserInformation userInfo = UserInformation.getInstance();
	            	String[] results = Parser.parseResponse(responseBody);
	                userInfo.setUsername(mUsername);
	                userInfo.setPassword(mPassword);
	                userInfo.setRestToken(results[Parser.REST_API_TOKEN]);
	                
	                userInfo.setAffiliateUserName(mAffiliateUsername);
	                userInfo.setAffiliateEmail(mAffiliateEmail);
	                userInfo.setRestfulKey(mRestfulKey);
	                userInfo.setAffiliateSiteName(mAffiliateSiteName);
	            } else {
	            	// If the body has no faultstring element, parseError throws and the generic
	            	// catch replaces this with the exception's message.
	            	mStatusMessage = Parser.parseError(responseBody);
	            	mStatusCode = STATUS_CODE_ERROR;
	            }
		    } catch (IOException e) {
	            // IOException covers network and stream failures; its message may be null, in
	            // which case taskError receives null.
	            e.printStackTrace();
	            Log.e(TAG, "IO Error: " + e.getMessage());
	            mStatusMessage = e.getMessage();
	            mStatusCode = STATUS_CODE_ERROR;
	        } catch (IllegalArgumentException e) {
	        	Log.e(TAG, "Illegal Argument: " + e.getMessage());
	        	mStatusMessage = e.getMessage();
	        	mStatusCode = STATUS_CODE_ERROR;
	        } catch (Exception e) {
	        	Log.e(TAG, "Exeception: " + e.getMessage());
	        	mStatusMessage = e.getMessage();
	        	mStatusCode = STATUS_CODE_ERROR;
	        }
	        // The returned value is the same code onPostExecute checks.
	        return mStatusCode;
		}
	}

	/**
	 * Runs the same request pattern as LoginTask. Here the user data arrives as the execute
	 * argument, and the activity is needed only to read the generic REST token from string
	 * resources.
	 */
	private class RegistrationTask extends AsyncTask<UserInformation,Void,Object> {
		private final Activity mActivity;
		private final TaskDelegate mDelegate;
		private int mStatusCode = STATUS_CODE_OK;
		private String mStatusMessage = "";
		
		public RegistrationTask(Activity inActivity, TaskDelegate inDelegate) {
			mActivity = inActivity;
			mDelegate  =inDelegate;
		}
		
		@Override
		protected void onPreExecute() {
			mDelegate.taskPrepare();
		}

		@Override
		protected Object doInBackground(UserInformation... inUserInformation) {
			return registerUser(inUserInformation[0]);
		}
		
		@Override
		protected void onPostExecute(Object inResult) {
			if (mStatusCode == STATUS_CODE_OK) {
				mDelegate.taskComplete(inResult);
			} else {
				mDelegate.taskError(mStatusMessage);
			}
		}
		
		/**
		 * Resolves a string resource through the stored activity, so mActivity must not be null.
		 */
		private String getString(int inID) {
			return mActivity.getString(inID);
		}
		
		private int registerUser(UserInformation inUserInformation) {
			// Compared with login, this envelope also sends email, birthday and gender. The
			// genRestApiToken comes from the app's resources and is inserted without escapeParam.
			String message = "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'"
	                + " xmlns:ns1='http://soap.services.kickapps.com'"
	                + " xmlns:ns2='http://schemas.kickapps.com/services/soap'>"
	                + "<SOAP-ENV:Header>"
	                + " <ns2:AffiliateAuthenticationToken>"
	                + "<ns2:Key>"
	                + inUserInformation.getRestfulKey()
	                + "</ns2:Key>"
	                + "</ns2:AffiliateAuthenticationToken>"
	                + "</SOAP-ENV:Header>"
	                + "<SOAP-ENV:Body>"
	                + "<ns1:processRequestin0>"
	                + "&lt;KassoRequest xmlns='http://schemas.kickapps.com/services/soap'"
	                + " requestName='signInRegisterUser'&gt;&lt;Param paramName='affiliateUserName' "
	                + "paramValue=\""
	                + escapeParam(inUserInformation.getAffiliateUserName())
	                + "\"/&gt;&lt;Param paramName='affiliateEmail' paramValue=\""
	                + escapeParam(inUserInformation.getAffiliateEmail())
	                + "\"/&gt;&lt;Param paramName='affiliateSiteName' paramValue=\""
	                + escapeParam(inUserInformation.getAffiliateSiteName())
	                + "\"/&gt;&lt;Param paramName='userName' paramValue=\""
	                + escapeParam(inUserInformation.getUsername())
	                + "\"/&gt;&lt;Param paramName='email' paramValue=\""
	                + escapeParam(inUserInformation.getEmail())
	                + "\"/&gt;&lt;Param paramName='birthday' paramValue=\""
	                + escapeParam(inUserInformation.getBirthday())
	                + "\"/&gt;&lt;Param paramName='gender' paramValue=\""
	                + escapeParam(inUserInformation.getGender())
	                + "\"/&gt;&lt;Param paramName='password' paramValue=\""
	                + escapeParam(inUserInformation.getPassword())
	                + "\"/&gt;&lt;Param paramName='genRestApiToken' paramValue='"
	                + getString(R.string.kickapps_genRestApiToken)
	                + "'/&gt;&lt;/KassoRequest&gt;</ns1:processRequestin0>"
	                + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

	        try {
	            HttpPost httppost = new HttpPost(SOAP_URL);
	            StringEntity se = new StringEntity(message, "UTF-8");
	            se.setContentType("text/xml");
	            httppost.setEntity(se);

	            HttpClient httpclient = new DefaultHttpClient();
	            BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient.execute(httppost);

	            String responseBody = getResponseBody(httpResponse);
	            Log.v(TAG, "responseBody: " + responseBody);
	            
	            String statusLine = httpResponse.getStatusLine().toString();
	            Log.v(TAG, "statusLine: " + statusLine);
	            
	            // On success the body is only logged; nothing from it is stored.
	            if (!statusLine.equals(HTTP_STATUS_OK)) {
	            	mStatusMessage = Parser.parseError(responseBody);
	            	mStatusCode = STATUS_CODE_ERROR;
	            }
		    } catch (IOException e) {
	            e.printStackTrace();
	            Log.e(TAG, "IO Error: " + e.getMessage());
	            mStatusMessage = e.getMessage();
	            mStatusCode = STATUS_CODE_ERROR;
	        } catch (IllegalArgumentException e) {
	        	Log.e(TAG, "Illegal Argument: " + e.getMessage());
	        	mStatusMessage = e.getMessage();
	        	mStatusCode = STATUS_CODE_ERROR;
	        } catch (Exception e) {
	        	Log.e(TAG, "Exeception: " + e.getMessage());
	        	mStatusMessage = e.getMessage();
	        	mStatusCode = STATUS_CODE_ERROR;
	        }
	        
	        return mStatusCode;
		}
	}
	
    /**
     * The activity argument is accepted but not kept. The result type is String, because the raw
     * response body is what reaches the delegate.
     */
    private class UploadMediaTask extends AsyncTask<UserInformation,Void,String> {
		private final TaskDelegate mDelegate;
		private int mStatusCode = STATUS_CODE_OK;
		private String mStatusMessage = "";
		
		public UploadMediaTask(Activity inActivity, TaskDelegate inDelegate) {
			mDelegate  =inDelegate;
		}
        
        @Override
		protected void onPreExecute() {
			mDelegate.taskPrepare();
		}
        
        @Override
        protected String doInBackground(UserInformation... inUserInformation) {
        	// Stays null if an exception occurs before the body is read; on failure the delegate
        	// gets the message, not this value.
        	String result = null;
            
        	UserInformation userInfo = inUserInformation[0];
            // For example, media type "video" and site ID "123" give ".../rest/upload/video/123".
            // Neither part is URL-encoded.
            String strURL =    "https://api.kickapps.com/rest/upload/" 
            		+ userInfo.getMediaType() + "/" + userInfo.getSiteID();
            // Full path of the media file to upload
            String uri = userInfo.getMediaPath();
            
            try {
                HttpPost httppost = new HttpPost(strURL);
                MultipartEntity se = new MultipartEntity();
                File file = new File(uri);
                FileBody media = new FileBody(file);
                // The upload name is the last path segment; for example, "/sdcard/DCIM/clip.mp4"
                // gives "clip.mp4". A path with no slash is used whole. Because split drops
                // trailing empty strings, "/" alone yields an empty array, so index is -1 and the
                // generic catch reports the failure.
                String[] tokens = uri.split("/");
                int index = tokens.length - 1;
                String name = tokens[index];
                StringBody namebody = new StringBody(name);
                StringBody allowPublicTagging = new StringBody("true");
                StringBody allowPublicCommenting = new StringBody("true");

                // The "t" part carries the REST token that login stored; without a successful
                // login first, this value is whatever UserInformation holds.
                StringBody token = new StringBody(userInfo.getRestToken());
                StringBody submit = new StringBody("UPLOAD");
                StringBody descriptionbody = new StringBody(userInfo.getStory());
                StringBody locationbody = new StringBody(userInfo.getLocation());
                StringBody categorybody = new StringBody(userInfo.getCategory());

                se.addPart("media", media);
                se.addPart("name", namebody);
                se.addPart("allowPublicTagging", allowPublicTagging);
                se.addPart("allowPublicCommenting", allowPublicCommenting);

                se.addPart("t", token);
                se.addPart("submit", submit);
                se.addPart("description", descriptionbody);
                se.addPart("location", locationbody);
                se.addPart("category", categorybody);
                httppost.setEntity(se);
                DefaultHttpClient httpclient = new DefaultHttpClient();
                BasicHttpResponse httpResponse = (BasicHttpResponse)httpclient.execute(httppost);
                // Unlike the SOAP tasks, the body is read with NetworkUtils rather than
                // getResponseBody. A response without an entity throws a NullPointerException
                // here, which the generic catch handles.
                InputStream istream = httpResponse.getEntity().getContent();
                result = NetworkUtils.convertStreamToString(istream);
                String statusLine = httpResponse.getStatusLine().toString();
                Log.v(TAG, "statusLine: " + statusLine);
                // For a non-OK reply the error message is the status line itself, because no fault
                // parsing is done for uploads.
                if (!statusLine.equals(HTTP_STATUS_OK)) {
                	mStatusMessage = statusLine;
                	mStatusCode = STATUS_CODE_ERROR;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "IO Error: " + e.getMessage());
                mStatusMessage = e.getMessage();
                mStatusCode = STATUS_CODE_ERROR;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Illegal Argument: " + e.getMessage());           
                mStatusMessage = e.getMessage();
                mStatusCode = STATUS_CODE_ERROR;
            } catch (Exception e) {
                Log.e(TAG, "Exeception: " + e.getMessage());
                mStatusMessage = e.getMessage();
                mStatusCode = STATUS_CODE_ERROR;
            }
            return result;
        }
        
		@Override
		protected void onPostExecute(String inResult) {
			if (mStatusCode == STATUS_CODE_OK) {
				mDelegate.taskComplete(inResult);
			} else {
				mDelegate.taskError(mStatusMessage);
			}
		}
    }
	
    /**
     * Has no onPreExecute override, so the delegate's taskPrepare is never called for this task.
     */
    private class FetchCategoriesTask extends AsyncTask<UserInformation,Void,List<String>> {
		private final TaskDelegate mDelegate;
		private int mStatusCode = STATUS_CODE_OK;
		private String mStatusMessage = "";
		
		public FetchCategoriesTask(Activity inActivity, TaskDelegate inDelegate) {
			mDelegate  =inDelegate;
		}
        
        @Override
        protected List<String> doInBackground(UserInformation... inUserInformation) {
        	return fetchCategories(inUserInformation[0]);
        }
        
		@Override
		protected void onPostExecute(List<String> inResult) {
			// On success the list may be empty if the site has no categories.
			if (mStatusCode == STATUS_CODE_OK) {
				mDelegate.taskComplete(inResult);
			} else {
				mDelegate.taskError(mStatusMessage);
			}
		}
		
		private List<String> fetchCategories(UserInformation inUserInformation) {
			// Returned on every path; after a failure it may be partly filled, but onPostExecute
			// then reports the error and the list is not delivered.
			List<String> names = Lists.newArrayList();
			
            // The only form field sent is the REST token, in a multipart POST to the site's
            // category URL.
            String strURL = "https://api.kickapps.com/rest/category/get/" + inUserInformation.getSiteID();

            try {
                HttpPost httppost = new HttpPost(strURL);
                MultipartEntity se = new MultipartEntity();
                StringBody token = new StringBody(inUserInformation.getRestToken());
                se.addPart("t", token);
                
                httppost.setEntity(se);
                HttpClient httpclient = new DefaultHttpClient();
                BasicHttpResponse httpResponse = (BasicHttpResponse) httpclient.execute(httppost);

                String responseBody = getResponseBody(httpResponse);
                Log.v(TAG, "responseBody: " + responseBody);
                
                String statusLine = httpResponse.getStatusLine().toString();
                Log.v(TAG, "statusLine: " + statusLine);
                
                if (statusLine.equals(HTTP_STATUS_OK)) {
                	// getString returns the "categories" value as text, and that text is reparsed
                	// as an array. This works whether the value is a JSON array or a string
                	// holding array text. For example,
                	// {"categories":[{"name":"News"},{"name":"Sports"}]} yields ["News",
                	// "Sports"]. An entry without "name" throws a JSONException, which the generic
                	// catch handles.
                	JSONObject json = new JSONObject(responseBody);
                	String category = json.getString("categories");
                	JSONArray jArray = new JSONArray(category);
                	for(int i = 0; i< jArray.length(); i++) {
        			     JSONObject obj = jArray.getJSONObject(i);
        			     names.add(obj.getString("name"));
                	}
                } else {
                	mStatusCode = STATUS_CODE_ERROR;
                	mStatusMessage = Parser.parseError(responseBody);
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "IO Error: " + e.getMessage());
                mStatusMessage = e.getMessage();
                mStatusCode = STATUS_CODE_ERROR;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Illegal Argument: " + e.getMessage());           
                mStatusMessage = e.getMessage();
                mStatusCode = STATUS_CODE_ERROR;
            } catch (Exception e) {
                Log.e(TAG, "Exeception: " + e.getMessage());
                mStatusMessage = e.getMessage();
                mStatusCode = STATUS_CODE_ERROR;
            }
            return names;
		}
	}

	/**
	 * Private, so instances come only from getInstance.
	 */
	private Kickapps() { }

	/**
	 * Escapes a value for a KassoRequest parameter. The request is itself escaped XML inside the SOAP body, so the
	 * value is escaped once for the inner document and once more for the envelope.
	 * @param inValue The raw value.
	 * @return The escaped value.
	 */
	private static String escapeParam(String inValue) {
		// String.valueOf turns a null value into the text "null". The ampersand is replaced first
		// so that the entities added afterwards are not escaped again in this pass. The second
		// step escapes only the ampersands. For example, a&"b becomes a&amp;&quot;b and then
		// a&amp;amp;&amp;quot;b; the envelope's parse gives back a&amp;&quot;b, and the inner
		// parse gives back a&"b.
		String escaped = String.valueOf(inValue).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
		return escaped.replace("&", "&amp;");
	}

	/**
	 * Returns null on a ParseException or IOException. An IllegalArgumentException from the helper
	 * is not caught here and reaches the caller's catch. A null body later makes parseError or
	 * parseResponse throw, which ends up as a generic error.
	 */
	private static String getResponseBody(BasicHttpResponse inResponse) {
		String responseText = null;
		HttpEntity entity = null;
		try {
	        entity = inResponse.getEntity();
	        responseText = getEntityResponseBody(entity);
	    } catch (ParseException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        // The remaining content is consumed so the connection's stream is released; a failure
	        // while doing so is ignored.
	        if (entity != null) {
	            try {
	                entity.consumeContent();
	            } catch (IOException e1) {}
	        }
	    }
		return responseText;
	}
	
	/**
	 * Gets the response body from the entity as a string, falling back to ISO-8859-1 when the entity declares no
	 * charset.
	 * @param inEntity The entity.
	 * @return The entity's response.
	 * @throws IOException
	 * @throws ParseException
	 */
	private static String getEntityResponseBody(final HttpEntity inEntity) throws IOException, ParseException {
        // This is an unchecked exception, so callers handle it in their IllegalArgumentException
        // catch.
        if (inEntity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        InputStream instream = inEntity.getContent();
        // An entity with no content stream yields an empty body rather than null.
        if (instream == null) {
            return "";
        }
        // getContentLength is -1 when the length is unknown, so only a declared length above
        // Integer.MAX_VALUE is rejected here.
        if (inEntity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }

        String charset = getContentCharSet(inEntity);
        
        // ISO-8859-1 is the HTTP/1.1 default charset for text when none is declared.
        if (charset == null) {
        	charset = "ISO-8859-1";
        }
        Reader reader = new InputStreamReader(instream, charset);
        StringBuilder buffer = new StringBuilder();
        try {
            char[] tmp = new char[1024];
            int l;
            // Reads in 1024-char chunks until read returns -1 at the end of the stream.
            while((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
            // Closing the reader also closes the underlying stream, even if a read throws.
            reader.close();
        }
        return buffer.toString();
    }
	
	/**
	 * Gets the charset from the HTTP entity, if any.
	 * @param inEntity The entity.
	 * @return The charset, if specified.
	 * @throws ParseException
	 */
	private static String getContentCharSet(final HttpEntity inEntity) throws ParseException {
        if (inEntity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        String charset = null;
        // Only the first element of the Content-Type header is checked; for example, "text/xml;
        // charset=UTF-8" yields "UTF-8". A missing header or a missing charset parameter yields
        // null.
        if (inEntity.getContentType() != null) {
            HeaderElement values[] = inEntity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }
	
	/**
	 * Extracts fields from the SOAP text by position instead of parsing XML.
	 */
	private static class Parser {
		private static final int NUM_ELEMENTS = 6;
		public static final int SIGNON_STATUS = 0;
        public static final int SESSION_TOKEN = 1;
        public static final int TRANSACTION_ID = 2;
        public static final int USERID = 3;
        public static final int USERNAME = 4;
        public static final int REST_API_TOKEN = 5;
		
		public static String[] parseResponse(String inResponse) {
			// Splitting on double quotes puts each quoted attribute value at an odd index; for
			// example, a="x" b="y" splits into ["a=", "x", " b=", "y"]. Index 2k+1 is the (k+1)th
			// quoted value, so 15, 19, 23, 31, 39 and 43 are the 8th, 10th, 12th, 16th, 20th and
			// 22nd values. Any change in the response's attribute order or count shifts them. A
			// shorter response throws ArrayIndexOutOfBoundsException.
			String[] elements = inResponse.split("\"");
			String[] results = new String[NUM_ELEMENTS];
            
            results[SIGNON_STATUS] = elements[15];
            results[SESSION_TOKEN] = elements[19];
            results[TRANSACTION_ID] = elements[23];
            results[USERID] = elements[31];
            results[USERNAME] = elements[39];
            results[REST_API_TOKEN] = elements[43];
            
            return results;
		}
		
		public static String parseError(String inError) {
			// Returns the text between the first <faultstring> and the next </faultstring>.
			// Without the opening tag, index 1 does not exist and an
			// ArrayIndexOutOfBoundsException is thrown.
			return inError.split("<faultstring>")[1].split("</faultstring>")[0];
		}
	}
}
