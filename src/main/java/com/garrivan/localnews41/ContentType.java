/*
 * Adds the icon, icon size and display name for one content section to Category. If the node names
 * an icon, the image is read through LocalWireless and redrawn into an ALPHA_8 bitmap. Otherwise,
 * and always for the More type, a built-in drawable is picked by the content-type code. The name
 * is the category title when one exists, otherwise a fixed English label per code. Both static
 * lookups fall back to a default drawable or "(unknown)" for codes they do not list.
 */
package com.garrivan.localnews41;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.dom4j.Node;

public class ContentType extends Category
{
    public static final String  UNKNOWN_CONTENT_TYPE_NAME   = "(unknown)";

    public ContentType()
    {
        super();
    }

    public ContentType( Node inNode, int inSuperContentType, String inSiteDomain )
    {
        super( inNode, inSuperContentType, inSiteDomain );
    }

    public Drawable getIcon()
    {
        Drawable result = null;

        // the "More" content type always uses the built-in icon
        if ( mContentType != CONTENT_TYPE_MORE )
        {
            // Unlike getIconURLStr, this path reads mNode without a null check, so it needs a
            // node-backed instance.
            final String iconName = mNode.valueOf( "@icon" );

            // An empty icon attribute selects the built-in icon for the type code. A named icon
            // that readImage cannot load leaves result null and does not fall back to the built-in
            // icon.
            if ( iconName.length() > 0 )
            {
                final Drawable drawable = LocalWireless.getInstance().readImage( getSiteDomain(), iconName, null );
                if ( drawable != null )
                {
                    final int width         = drawable.getIntrinsicWidth();
                    final int height        = drawable.getIntrinsicHeight();
                    // Redrawing at the drawable's intrinsic size into an ALPHA_8 bitmap keeps only
                    // per-pixel alpha, so the image's colors are dropped and only its shape
                    // remains. Bitmap.createBitmap throws if either intrinsic dimension is zero or
                    // negative, for example -1 for a drawable without a fixed size.
                    final Bitmap bm         = Bitmap.createBitmap( width, height, Bitmap.Config.ALPHA_8 );
                    final Canvas canvas     = new Canvas( bm );
                    final Rect rect         = new Rect( 0, 0, width, height );
                    drawable.setBounds( rect );
                    drawable.draw( canvas );
                    result = new BitmapDrawable( bm );
                }

            }
            else
                result = getIconForContentType( mContentType );
        }
        else
            result = getIconForContentType( mContentType );

        return result;
    }

    /**
     * The reported size is a fixed 30 by 30, whatever the size of the actual icon.
     */
    @Override
    public int getIconHeight()
    {
        return 30;
    }

    @Override
    public int getIconWidth()
    {
        return 30;
    }

    @Override
    public String getIconURLStr()
    {
        String retVal = null;

        // Returns null when there is no node. Otherwise it returns the raw icon attribute, which
        // may be empty.
        if ( mNode != null )
            retVal = mNode.valueOf( "@icon" );

        return retVal;
    }

    public static Drawable getIconForContentType( int inContentType )
    {
        Drawable drawable;
        final Resources rsrc = LocalNews.getInstance().getContext().getResources();

        // Codes not listed here, such as CONTENT_TYPE_LINK and CONTENT_TYPE_KICKAPPS, get the
        // default content-type icon.
        switch ( inContentType )
        {
            case CONTENT_TYPE_FLIGHT_TRACKER : drawable = rsrc.getDrawable( R.drawable.flight ); break;
            case CONTENT_TYPE_GAS_PRICES : drawable = rsrc.getDrawable( R.drawable.gasprice ); break;
            case CONTENT_TYPE_HOROSCOPE : drawable = rsrc.getDrawable( R.drawable.horoscope ); break;
            case CONTENT_TYPE_LOTTERY : drawable = rsrc.getDrawable( R.drawable.lottery ); break;
            case CONTENT_TYPE_MOVIES : drawable = rsrc.getDrawable( R.drawable.movie ); break;
            case CONTENT_TYPE_NEWS : drawable = rsrc.getDrawable( R.drawable.news ); break;
            case CONTENT_TYPE_SPORTS : drawable = rsrc.getDrawable( R.drawable.sports ); break;
            case CONTENT_TYPE_WEATHER : drawable = rsrc.getDrawable( R.drawable.weather ); break;
            case CONTENT_TYPE_TIPS : drawable = rsrc.getDrawable( R.drawable.tip ); break;
            case CONTENT_TYPE_CLOSINGS : drawable = rsrc.getDrawable( R.drawable.closings ); break;
            case CONTENT_TYPE_VIDEO : drawable = rsrc.getDrawable( R.drawable.video ); break;
            case CONTENT_TYPE_PHOTOSHARE : drawable = rsrc.getDrawable( R.drawable.photos ); break;
            case CONTENT_TYPE_SLIDE_SHOWS : drawable = rsrc.getDrawable( R.drawable.slideshow ); break;
            case CONTENT_TYPE_MORE : drawable = rsrc.getDrawable( android.R.drawable.ic_menu_more ); break;

            default:
                drawable = rsrc.getDrawable( R.drawable.defaultcontenttype );
        }

        return drawable;
    }

    public final String getName()
    {
        String retVal = getTitle();

        // For example, a type with an empty title and the news code returns "News".
        if ( retVal == null || retVal.length() == 0 )
            retVal = getName( mContentType );

        return retVal;
    }

    public static final String getName( int inContentType )
    {
        String retVal;

        // Codes not listed here, such as CONTENT_TYPE_KICKAPPS, return UNKNOWN_CONTENT_TYPE_NAME.
        switch ( inContentType )
        {
            case CONTENT_TYPE_FLIGHT_TRACKER : retVal = "Flights"; break;
            case CONTENT_TYPE_GAS_PRICES : retVal = "Gas"; break;
            case CONTENT_TYPE_HOROSCOPE : retVal = "Horoscope"; break;
            case CONTENT_TYPE_LOTTERY : retVal = "Lottery"; break;
            case CONTENT_TYPE_MOVIES : retVal = "Movies"; break;
            case CONTENT_TYPE_NEWS : retVal = "News"; break;
            case CONTENT_TYPE_SPORTS : retVal = "Sports"; break;
            case CONTENT_TYPE_WEATHER : retVal = "Weather"; break;
            case CONTENT_TYPE_CLOSINGS : retVal = "Closings"; break;
            case CONTENT_TYPE_SLIDE_SHOWS : retVal = "Slideshows"; break;
            case CONTENT_TYPE_LINK : retVal = "Link"; break;
            case CONTENT_TYPE_TIPS : retVal = "Tips"; break;
            case CONTENT_TYPE_VIDEO : retVal = "Video"; break;
            case CONTENT_TYPE_MORE : retVal = "More"; break;
            case CONTENT_TYPE_PHOTOSHARE : retVal = "Photos"; break;
            default                              :
            retVal = UNKNOWN_CONTENT_TYPE_NAME;
        }

        return retVal;
    }
}
