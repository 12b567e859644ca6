/* Stand-in for the Facebook Android SDK's FacebookError (not served by any registry): an error answered by
   the Graph API. Only the members LocalNews uses. */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
