/*
 * Runs a fixed pool of worker threads that drain a shared first-in, first-out queue of
 * FetchRequest objects. For each request a worker performs the HTTP call it describes, turns the
 * reply into a bitmap, string, DOM document, location list, label id or raw stream, and hands the
 * result to the request's FetchClient. Callers construct the agent, which starts the threads, then
 * submit work with execute, may drop queued work with cancel, and call destroy to stop and join
 * the threads. The requests list is the only state the threads share, and it is locked on itself.
 * Callbacks run on whichever worker thread handled the request.
 */
package mywx.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mywx.data.utils.LocationInfoFromServer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

public class FetchAgent {
	private static final boolean DEBUG = false;
	private static final String TAG = "FetchAgent";
	/**
	 * Any doWork call lasting longer than this many milliseconds, client callback included, logs a
	 * warning: 620 ms would log, 500 ms would not.
	 */
	public static final long SLOW_RESPONSE_THRESHOLD = 500; // 500 ms

	public FetchAgent(int fetchers) {
		init(fetchers, null);
	}
	public FetchAgent(int fetchers, Context context) {
		init(fetchers, context);
	}

	/**
	 * Creates and starts one Fetcher per slot, so polling begins at once; the context argument is
	 * not stored. A count of zero gives a pool that queues requests but never runs them.
	 */
	public void init(int fetchers, Context ctx) {
		this.fetchers = new Fetcher[fetchers];
		for (int i = 0; i < this.fetchers.length; i++) {
			this.fetchers[i] = new Fetcher();
			this.fetchers[i].start();
		}
	}
	/**
	 * Clearing runnable lets each thread leave its 100 ms wait loop, and join then blocks until
	 * any request already inside doWork finishes. An interrupt during join is logged and the join
	 * retried. Requests still queued are left in the list.
	 */
	public void destroy() {
		for (int i = 0; i < this.fetchers.length; i++) {
			fetchers[i].runnable = false;
			boolean retry = true;
			while (retry) {
				try {
					fetchers[i].join();
					retry = false;
				} catch (InterruptedException ex) {
					LOGD("interrupted");
				}
			}
			LOGD("dead " + Integer.toString(i));
		}
	}
	/**
	 * Appends at the tail and wakes one waiting fetcher; fetchers also wake every 100 ms, so the
	 * notify shortens latency rather than being needed for pickup.
	 */
	public void execute(FetchRequest rq) {
		synchronized (requests) {
			LOGD("add requset " + rq.getUrl() + " into queue");
			requests.add(rq);
			requests.notify();
		}
	}
	/**
	 * Empties the pending queue whatever the argument, and always reports true; a request a
	 * fetcher has already taken keeps running and still gets its callbacks unless its own
	 * FLAG_CANCEL bit is set.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		ClearImageRequests();
		return true;
	}
	private void ClearImageRequests() {
		synchronized (requests) {
			while (requests.size() > 0) {
				requests.remove(0);
			}
		}	
	}
	
	/**
	 * Pending requests, oldest first; it is also the monitor that fetchers wait on.
	 */
	ArrayList<FetchRequest> requests = new ArrayList<FetchRequest>();
	private Fetcher fetchers[];

	/* the fetcher thread */
	private class Fetcher extends Thread {
		/**
		 * Volatile so a false written by destroy on another thread is seen here without taking the
		 * queue lock.
		 */
		public volatile boolean runnable = true;

		public void run() {
			while (runnable) {
				// try to get a request
				FetchRequest rq = null;
				try {
					// Waits in 100 ms slices, so an idle thread rechecks runnable at least that
					// often.
					while(runnable && requests.isEmpty()) {
						synchronized(requests) {
							requests.wait(100);
						}
					}
					
					// Another fetcher may take the item between the wait loop and this block, so
					// emptiness is checked again under the lock, and rq stays null for the thread
					// that lost the race.
					synchronized (requests) {
						if(!requests.isEmpty()) {
							// pick first, the old requests may waiting in the front of the queue
							rq = requests.get(0);
							requests.remove(0);
						}
					}
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					// nothing to do, moving on
				}

				if (rq != null) {
					// A request flagged as cancelled while it was still queued is dropped without
					// any callback.
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						doWork(rq);
					}
				}
			}
		}
	}

	/**
	 * Opens the connection, then rechecks FLAG_CANCEL, so a request cancelled during the
	 * connection gets no callback at all; otherwise it converts the body and calls onFetchSuccess
	 * or onFetchError. Exceptions go to onFetchError with their message. The return value is
	 * always null.
	 */
	private HttpResponse doWork(FetchRequest rq) {
		long currentTime = System.currentTimeMillis();

		if (rq != null) {
			try {
				HttpResponse ret = null;
				switch(rq.getResponseType()) {
				case FetchRequest.IMAGE_LENGEND:
				case FetchRequest.IMGRESPONSE: {
					 ret = InternetUtils.OpenHttpConnection(rq.getUrl(), rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						InputStream in = getResponeEntity(ret);
						if(in != null) {
							// BitmapFactory returns null when the bytes are not a decodable image,
							// and that null is still delivered as a successful result.
							Bitmap bitmap = BitmapFactory.decodeStream(in);
							in.close();
							rq.getFetchClient().onFetchSuccess(rq, bitmap);
						} else {
							rq.getFetchClient().onFetchError(rq, "fetch image data from server failed");
						}
					}
					}
					break;

				case FetchRequest.STREAM_RESPONSE: {
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(), rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						if (ret.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String stormData = EntityUtils.toString(ret.getEntity());
							rq.getFetchClient().onFetchSuccess(rq, stormData);
						} else {
							rq.getFetchClient().onFetchError(rq, "fetch storm cell info form server failed");
						}
					}
				}
					break;

				case FetchRequest.XMLRESPONSE: {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Coalescing folds CDATA into the text around it, and normalize later merges
					// neighbouring text nodes, so each element's text can be read as one node.
					dbf.setNamespaceAware(true);
					dbf.setCoalescing(true);

					DocumentBuilder db = dbf.newDocumentBuilder();
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(), rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						InputStream in = getResponeEntity(ret);
						if (in != null) {
							Document doc = db.parse(in);
							in.close();
							doc.getDocumentElement().normalize();
							rq.getFetchClient().onFetchSuccess(rq, doc);
						} else {
							rq.getFetchClient().onFetchError(rq, "fetch data from server failed");
						}
					}
					}
					break;

				case FetchRequest.JSON_RESPONSE: {
					// This overload also sends the request's body map; the image, stream and XML
					// branches pass only the URL.
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(), rq.getBody(),rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						if (ret != null && ret.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							LOGD("========== JSON DATA ==============");
							String jsonData = EntityUtils.toString(ret.getEntity());
							LOGD(jsonData);

							// HTTP 200 is not enough: the first root element must carry the
							// success status code, or else the server's description becomes the
							// error message.
							if (JSONDataAnalytics.checkJSONData(jsonData)) {
								LOGD("check the json data success .......");
								String token = JSONDataAnalytics.getJSONDataToken(jsonData);
								rq.getFetchClient().onFetchSuccess(rq, token);
							} else {
								LOGD("check the json data error .......");
								String description = JSONDataAnalytics.getJSONDataDescription(jsonData);
								rq.getFetchClient().onFetchError(rq, description);
							}
						} else {
							rq.getFetchClient().onFetchError(rq, "fetch data from server failed");
						}
					}
				}
				break;
				
				case FetchRequest.DOWNLOAD_LOCATIONS: {
					LOGD("<<<<< begin connect the server to get Location data >>>>>");
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(), rq.getBody(),rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						if (ret != null && ret.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							LOGD("========== JSON DATA ==============");
							String jsonData = EntityUtils.toString(ret.getEntity());
							LOGD(jsonData);
							
							if (JSONDataAnalytics.checkJSONData(jsonData)) {
								LOGD("fetch success for JSON_RESPONSE_LOCATIONS");
								// The list is null when an accepted entry is malformed, and that
								// null is still passed as a success.
								List<LocationInfoFromServer> locationList = JSONDataAnalytics.getJSONDataLocations(jsonData);
								rq.getFetchClient().onFetchSuccess(rq, locationList);
							} else {
								LOGD("fetch error for JSON_RESPONSE_LOCATIONS");
								String description = JSONDataAnalytics.getJSONDataDescription(jsonData);
								rq.getFetchClient().onFetchError(rq, description);
							}
						} else {
							rq.getFetchClient().onFetchError(rq, "fetch locations data from server failed");
						}
					}
				}
				break;
				
				case FetchRequest.LOCATION_ADD_TO_SERVER: {
					LOGD("$$$$$$ begin add the location to server $$$$$$$$");
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(), rq.getBody(),rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						if (ret != null && ret.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							LOGD("********** Get JSON data from server OK *************");
							String jsonData = EntityUtils.toString(ret.getEntity());
							LOGD(jsonData);
							
							if (JSONDataAnalytics.checkJSONData(jsonData)) {
								// A label id that cannot be read arrives as -1 and is still
								// delivered as a success.
								Integer labelID = JSONDataAnalytics.getJSONDataLabelID(jsonData);
								rq.getFetchClient().onFetchSuccess(rq, labelID);
							} else {
								String description = JSONDataAnalytics.getJSONDataDescription(jsonData);
								rq.getFetchClient().onFetchError(rq, description);
							}
						} else {
							rq.getFetchClient().onFetchError(rq, "add location data to server failed");
						}
					}
				}
				break;
				
				case FetchRequest.LOCATION_REMOVE_FROM_SERVER: {
					LOGD("$$$$$$ begin remove the location from server $$$$$$$$");
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(), rq.getBody(),rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						if (ret != null && ret.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							LOGD("********** Get JSON data from server OK *************");
							String jsonData = EntityUtils.toString(ret.getEntity());
							LOGD(jsonData);
							
							if (JSONDataAnalytics.checkJSONData(jsonData)) {
								// Removal has no payload, so success carries a null result.
								rq.getFetchClient().onFetchSuccess(rq, null);
							} else {
								String description = JSONDataAnalytics.getJSONDataDescription(jsonData);
								rq.getFetchClient().onFetchError(rq, description);
							}
						} else {
							rq.getFetchClient().onFetchError(rq, "remove location data from server failed");
						}
					}
				}
				break;
				
				case FetchRequest.LOCAL_XML_RESPONSE: {
					ret = InternetUtils.OpenHttpConnection(rq.getUrl(), rq);
					if ((rq.flags & FetchRequest.FLAG_CANCEL) == 0) {
						InputStream in = getResponeEntity(ret);
						if (in != null) {
							// The open stream is handed to the client, which must read and close
							// it; this branch does not close it.
							rq.getFetchClient().onFetchSuccess(rq, in);
						} else {
							rq.getFetchClient().onFetchError(rq, "seatch location data from server failed");
						}

					}
					}
					break;
					
				// Types with no case here, such as LIGHTING_XML_RESPONSE, get no callback.
				default:
					break;
				}
			} catch (NullPointerException nullExp) {
				android.util.Log.e("fetch", "null pointer exception caught, ignored");
				rq.getFetchClient().onFetchError(rq, null);
			    LOGD("The rq info = " + rq.toString());
			} catch (OutOfMemoryError mem) {
				// A large body or image can exhaust memory; catching it lets this worker thread go
				// on to the next request.
				System.gc();
				LOGD("OutOfMemoryError");
				rq.getFetchClient().onFetchError(rq, mem.getMessage());
			} catch (Exception e) {
				rq.getFetchClient().onFetchError(rq, e.getMessage());
			}
		}
		long time = System.currentTimeMillis() - currentTime;
		if (time > SLOW_RESPONSE_THRESHOLD) {
			Log.w(TAG, "Slow response encountered:" + time + "ms.");
		}
		return null;
	}
	
	/**
	 * Returns the body stream only for HTTP 200. Any other status, or an IOException while opening
	 * the content, yields null, which callers report as a failed fetch.
	 */
	private InputStream getResponeEntity(HttpResponse response) {
		try {
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return response.getEntity().getContent();
			} 
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * With DEBUG false nothing is logged, but each caller still builds its message string.
	 */
	private static final void LOGD(String msg) {
		if (DEBUG)
			android.util.Log.d(TAG, msg);
	}
}
