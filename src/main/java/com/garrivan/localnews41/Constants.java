/*
 * Holds compile-time switches, version strings, options-menu item IDs and activity request codes
 * that the rest of the app reads as shared constants.
 */
package com.garrivan.localnews41;

public class Constants
{
        // Change USE_WEB_BASED_EMAIL to false if internal email is desired.
    public static final boolean USE_WEB_BASED_EMAIL                 = true;
    public static final boolean USE_MOVIE_INFO_VIEW                 = false;

    public static final boolean DEBUG                               = false;
        // Change PROFILE_PERFORMANCE to true to use the android.os.Debug functions to create profiling data
    public static final boolean PROFILE_PERFORMANCE                 = false;
    public static final boolean DEBUG_ANALYTICS                     = false;
    public static final boolean DEBUG_NEXAGE                        = false;

    public static final String WAP_VERSIONSTR                       = "1.4.0";
    public static final String APP_VERSIONSTR                       = "1.4.1";

        // menuItem ids
    public static final int MENU_DELETE_ALL                         = 0;
    public static final int MENU_DELETE_SELECTED                    = 1;
    public static final int MENU_REFRESH                            = 2;
    public static final int MENU_POP_TO_ROOT                        = 3;
    public static final int MENU_SETTINGS                           = 4;

    /**
     * The request codes 1 through 5 are all distinct from one another. A new request code should
     * not reuse any of them.
     */
    public static final int MEDIA_REQUEST                           = 2;
    public static final int LOGIN_REQUEST                           = 3;

    public static final int SELECT_IMAGE_REQUEST                    = 4;
    public static final int SELECT_VIDEO_REQUEST                    = 5;

    public static final int PICK_STATION_REQUEST                    = 1;

}
