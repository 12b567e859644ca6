/*
 * Builds one site's settings from a dom4j site node: names, city, hierarchy, content types, logo
 * and loading images, colors, theme and current weather. The constructor sets every field except
 * the icon, which getIcon loads lazily on its first call. As side effects, the constructor
 * configures Advertisements and Analytics from the same node and at once shows the loading image
 * in the given activity. The account name, station name and city are checked with Assert after
 * they are read. The id attribute goes through Integer.parseInt, so an absent or non-numeric id
 * throws.
 */
package com.garrivan.localnews41;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.diagnostics.Require;
import com.telvarix.apex.ui.HNColor;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.ads.Advertisements;
import com.garrivan.localnews41.analytics.Analytics;

import java.util.Collections;
import java.util.List;

import org.dom4j.Node;

public class ContentProvider
{
    private final List< ContentType >       mContentTypes;
    private final int                       mNavBarColor;
    private final int                       mSiteID;
    private final String                    mSiteDomain;

    private final String                    mStationName;
    private final String                    mIconName;
    private final String                    mCurrentWeatherTemp;
    private final String                    mCurrentWeatherIconFeed;
    private final String                    mAccountName;
    private int                             mTableSectionBG;
    private final String                    mHierarchy;

    private       Drawable                  mIcon;
    private       Drawable                  mLogo;
    private       Drawable                  mLoadingImage;
    private final String                    mCity;
    private final Theme                     mTheme;

    public String getHierarchy() { return mHierarchy; }

    /**
     * Shows the loading image in the delegate's loading image view, if it has one.
     */
    public void displayLoadingImage( Activity inDisplayDelegate )
    {
        // The constructor calls this once mLoadingImage is set. A null activity or a layout
        // without a loadingImage view is ignored, and a null drawable clears the view.
        if ( inDisplayDelegate != null )
        {
            final ImageView iv = ( ImageView )inDisplayDelegate.findViewById( R.id.loadingImage );
            if ( iv != null )
                iv.setImageDrawable( mLoadingImage );
        }
    }

    public ContentProvider( Node inNode, String inSiteDomain, Activity inDisplayDelegate )
    {
        Require.notNull( inNode, "Param:inNode must not be null!" );

        mSiteDomain = inSiteDomain;
        final LocalNews localNews = LocalNews.getInstance();
        final LocalWireless lw = LocalWireless.getInstance();

        // The account name, station name and city are required and each is checked right after it
        // is read. The hierarchy and icon attributes are stored without checks.
        mAccountName = inNode.valueOf( "@account_name" );
        Assert.condition( StringUtils.isValidString( mAccountName ), "expected <site account_name=" );

        mStationName = inNode.valueOf( "@name" );
        Assert.condition( StringUtils.isValidString( mStationName ), "expected <site name=" );

        mHierarchy   = inNode.valueOf( "@hierarchy" );

        mCity = inNode.valueOf( "@city" );
        Assert.condition( StringUtils.isValidString( mCity ), "expected <site city=" );

        mContentTypes = Lists.newArrayList();

        // Content children are added in document order. ContentActivity indexes this list by
        // position, so reordering the children changes which section each index opens.
        for ( Node node : inNode.selectNodes( "./content" ) )
        {
            ContentType contentType = new ContentType( node, Category.CONTENT_TYPE_NOT_CONTENT, mSiteDomain );
            if ( contentType != null )
                mContentTypes.add( contentType );
        }

        mIconName = inNode.valueOf( "@icon" );

        // The logo and loading image are both read from the site domain, with the station loading
        // image file path passed to readImage.
        String logoStr = inNode.valueOf( "@logo" );
        if ( StringUtils.isValidString( logoStr ) )
            mLogo = lw.readImage( mSiteDomain, logoStr, localNews.getStationLoadingImageFilePath() );

        mLoadingImage = null;
        // Without a loading attribute, the logo doubles as the loading image. If neither attribute
        // is given, both fields stay null.
        logoStr = inNode.valueOf( "@loading" );
        if ( StringUtils.isValidString( logoStr ) )
            mLoadingImage = lw.readImage( mSiteDomain, logoStr, localNews.getStationLoadingImageFilePath() );
        else
            mLoadingImage = mLogo;

        displayLoadingImage( inDisplayDelegate );

        final String navbarcolor = inNode.valueOf( "@navbarcolor" );
        // 0 stands for "no color". newNavBarGradient then returns null, and LSNActivity leaves the
        // title bar background as the layout set it. A parsed color whose value is exactly 0 is
        // treated the same way.
        mNavBarColor = StringUtils.isValidString( navbarcolor ) ? HNColor.getColorFromHexString( navbarcolor ).toNativeColor() : 0;

        // parseInt throws NumberFormatException for a missing or non-numeric id before the nonzero
        // check runs.
        mSiteID = Integer.parseInt( inNode.valueOf( "@id" ) );
        Assert.condition( mSiteID != 0 , "expected <site id=" );

        Advertisements.configureWithNode( inNode );
        Analytics.configureWithNode( inNode );

        Node themeNode = inNode.selectSingleNode( "./theme" );
        // A site without a theme child gets a default Theme, so mTheme is never null.
        mTheme = themeNode != null ? new Theme( themeNode ) : new Theme();

        final String tableBGString = inNode.valueOf( "@tableSectionBGColor" );
        mTableSectionBG = StringUtils.isValidString( tableBGString ) ? HNColor.getColorFromHexString( tableBGString ).toNativeColor() : 0x83A794;
        // Subtracting 0x01000000 lowers the top (alpha) byte by one, wrapping at zero. The default
        // 0x0083A794 becomes 0xFF83A794, which is fully opaque. A parsed color with alpha 0xFF
        // becomes 0xFE.
        mTableSectionBG -= 0x01000000;

        String  currentWeatherTemp;
        String currentWeatherIconFeed;

        // The temperature and icon are first read from a current_weather child. Each one falls
        // back separately to weather/loc/current_weather when empty, so the two can come from
        // different elements.
        currentWeatherTemp      = inNode.valueOf( "./current_weather/@temp" );
        currentWeatherIconFeed  = inNode.valueOf( "./current_weather/@icon" );

        if ( !StringUtils.isValidString( currentWeatherTemp ) )
            currentWeatherTemp = inNode.valueOf( "./weather/loc/current_weather/@temp" );

        if ( !StringUtils.isValidString( currentWeatherIconFeed ) )
            currentWeatherIconFeed = inNode.valueOf( "./weather/loc/current_weather/@icon" );

        mCurrentWeatherTemp      = currentWeatherTemp;
        mCurrentWeatherIconFeed  = currentWeatherIconFeed;
    }

    public String getAccountName()
    {
        return mAccountName;
    }
    
    public String getStationName()
    {
        return mStationName;
    }

    public String getCity()
    {
        return mCity;
    }

    public List< ContentType > getContentTypes()
    {
        // Callers get a read-only view of the list; only the constructor fills the list itself.
        return Collections.unmodifiableList( mContentTypes );
    }

    public String getCurrentWeatherIconFeed()
    {
        return mCurrentWeatherIconFeed;
    }

    public String getCurrentWeatherTemp()
    {
        return mCurrentWeatherTemp;
    }

    public String getIconURLStr() { return mIconName; }

    public Drawable getIcon()
    {
        // The icon is read on first request and cached. If readImage gives null, the next call
        // tries again.
        if ( mIcon == null )
        {
            if ( mIconName != null )
                mIcon = LocalWireless.getInstance().readImage( mSiteDomain, mIconName, null );
        }

        return mIcon;
    }

    public Drawable getLogo()
    {
        return mLogo;
    }

    public String getSiteDomain()
    {
        return mSiteDomain;
    }

    public int getSiteID()
    {
        return mSiteID;
    }

    public int getTableSectionBG()
    {
        return mTableSectionBG;
    }

    public Theme getTheme()
    {
        return mTheme;
    }

    /**
     * Each call builds a new gradient from the parsed nav bar color. It returns null when no color
     * was set.
     */
    public Drawable newNavBarGradient()
    {
        return  mNavBarColor == 0 ? null : Theme.newMidColorGradient( mNavBarColor );
    }
}
