package com.garrivan.localnews41.social;

import android.content.Context;

/**
 * Creates the clients of the social networks the app shares to.
 */
public class ClientFactory {
	/** OAuth consumer key and secret of the app's Twitter application. */
	private static final String TWITTER_CONSUMER_KEY = "localnews41-consumer-key";
	private static final String TWITTER_CONSUMER_SECRET = "localnews41-consumer-secret";

	public static TwitterClient createTwitterClient(Context inContext) {
		return new TwitterClient(inContext, TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
	}
}
