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
        if ( mContentType != 13 )
        {
            final String iconName = mNode.valueOf( "@icon" );

            if ( iconName.length() > 0 )
            {
                final Drawable drawable = LocalWireless.getInstance().readImage( getSiteDomain(), iconName, null );
                if ( drawable != null )
                {
                    final int width         = drawable.getIntrinsicWidth();
                    final int height        = drawable.getIntrinsicHeight();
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

        if ( mNode != null )
            retVal = mNode.valueOf( "@icon" );

        return retVal;
    }

    public static Drawable getIconForContentType( int inContentType )
    {
        Drawable drawable;
        final Resources rsrc = LocalNews.getInstance().getContext().getResources();

        switch ( inContentType )
        {
            case 0               : drawable = rsrc.getDrawable( R.drawable.flight ); break;
            case 1               : drawable = rsrc.getDrawable( R.drawable.gasprice ); break;
            case 2               : drawable = rsrc.getDrawable( R.drawable.horoscope ); break;
            case 3               : drawable = rsrc.getDrawable( R.drawable.lottery ); break;
            case 4               : drawable = rsrc.getDrawable( R.drawable.movie ); break;
            case 5               : drawable = rsrc.getDrawable( R.drawable.news ); break;
            case 6               : drawable = rsrc.getDrawable( R.drawable.sports ); break;
            case 7               : drawable = rsrc.getDrawable( R.drawable.weather ); break;
            case 11              : drawable = rsrc.getDrawable( R.drawable.tip ); break;
            case 8               : drawable = rsrc.getDrawable( R.drawable.closings ); break;
            case 12              : drawable = rsrc.getDrawable( R.drawable.video ); break;
            case 14              : drawable = rsrc.getDrawable( R.drawable.photos ); break;
            case 9               : drawable = rsrc.getDrawable( R.drawable.slideshow ); break;
            case 13              : drawable = rsrc.getDrawable( android.R.drawable.ic_menu_more ); break;

            default:
                drawable = rsrc.getDrawable( R.drawable.defaultcontenttype );
        }

        return drawable;
    }

    public final String getName()
    {
        String retVal = getTitle();

        if ( retVal == null || retVal.length() == 0 )
            retVal = getName( mContentType );

        return retVal;
    }

    public static final String getName( int inContentType )
    {
        String retVal;

        switch ( inContentType )
        {
            case 0               : retVal = "Flights"; break;
            case 1               : retVal = "Gas"; break;
            case 2               : retVal = "Horoscope"; break;
            case 3               : retVal = "Lottery"; break;
            case 4               : retVal = "Movies"; break;
            case 5               : retVal = "News"; break;
            case 6               : retVal = "Sports"; break;
            case 7               : retVal = "Weather"; break;
            case 8               : retVal = "Closings"; break;
            case 9               : retVal = "Slideshows"; break;
            case 10              : retVal = "Link"; break;
            case 11              : retVal = "Tips"; break;
            case 12              : retVal = "Video"; break;
            case 13              : retVal = "More"; break;
            case 14              : retVal = "Photos"; break;
            default                              :
            retVal = UNKNOWN_CONTENT_TYPE_NAME;
        }

        return retVal;
    }
}
