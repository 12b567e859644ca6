/* Stand-in for the Facebook Android SDK's BaseDialogListener (not served by any registry): the base class that
   LocalNews's dialog listeners extend. */
package com.facebook.android;

public abstract class BaseDialogListener implements Facebook.DialogListener {
}
