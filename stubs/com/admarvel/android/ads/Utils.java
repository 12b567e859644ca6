/* Stand-in for the AdMarvel SDK's Utils (not served by any registry): the reasons an ad request fails.
   Only the members LocalNews uses. */
package com.admarvel.android.ads;

public class Utils {

	public enum ErrorReason {
		SITE_ID_OR_PARTNER_ID_NOT_PRESENT(202);

		final int mErrorCode;

		ErrorReason(int errorCode) {
			mErrorCode = errorCode;
		}
	}
}
