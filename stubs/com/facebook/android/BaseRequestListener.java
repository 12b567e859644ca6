/* Stand-in for the Facebook Android SDK's BaseRequestListener (not served by any registry): the base class that
   LocalNews's request listeners extend. */
package com.facebook.android;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
