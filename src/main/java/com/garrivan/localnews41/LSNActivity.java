/*
 * Base class for the app's activities, built on AnalyticsActivity. A static field tracks the most
 * recently created or resumed instance. Each activity fetches its ActivityParam from the intent
 * extras on create and releases it on destroy, builds its own AdController, and reads the WebView
 * user agent only once per process. The class supplies a shared options menu with Pop To Root and
 * Settings. The back key first steps back through a registered WebView and, on content screens,
 * returns to the first tab. Custom-title setup applies the provider's nav bar gradient, logo and
 * an optional "title" extra. Every activity result is forwarded to LocalNewsActivity.
 */
package com.garrivan.localnews41;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvarix.apex.diagnostics.Debug;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.ads.AdController;
import com.garrivan.localnews41.analytics.AnalyticsActivity;

import java.util.List;
import java.util.Map;

import org.dom4j.Node;

public class LSNActivity extends AnalyticsActivity
{
    protected final LocalNews               ln              = LocalNews.getInstance();

    /**
     * This flag is static, so only the first activity created in the process builds a WebView to
     * read the user agent.
     */
    private static boolean          sLoadedUserAgent;
    /**
     * The field is set in onCreate and onResume and never cleared, so it can still refer to an
     * activity that has since paused or been destroyed.
     */
    private static LSNActivity      sCurrentActivity        = null;
    private        ActivityParam    mParam;
    private        Integer          mParamKey;
    private        AdController     mAdController;
    private        WebView          mCurrentWebView;
    private        boolean          mInited;

    private void setCurrentActivity( LSNActivity inCurrentActivity )
    {
        sCurrentActivity = inCurrentActivity;
    }

    /**
     * Falls back to the LocalNewsActivity instance while no LSNActivity has been created yet.
     */
    public static final Activity getCurrentActivity()
    {
        Activity retVal = sCurrentActivity;

        if ( retVal == null )
            retVal = LocalNewsActivity.getInstance();

        Debug.Ensure.condition( retVal != null, "LSNActivity.getCurrentActivity returning null" );
        return retVal;
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean retVal = true;

        // Only the first press of a held back key is handled here. Repeats and all other keys go
        // straight to the superclass.
        if ( ( keyCode == KeyEvent.KEYCODE_BACK) && ( event.getRepeatCount() == 0 ) )
        {
            if ( mCurrentWebView != null )
            {
                // While the web view has history, back navigates it and consumes the event. Once
                // its history runs out the reference is dropped, so this press and later ones fall
                // through.
                if ( mCurrentWebView.canGoBack() )
                {
                    mCurrentWebView.goBack();
                    return retVal;
                }
                else
                    mCurrentWebView = null;
            }

            // A content screen shown on any tab but the first switches to the first tab instead of
            // finishing.
            if ( this instanceof ContentActivity )
            {
                if ( !LocalNewsActivity.getInstance().isOnFirstTab() )
                {
                    LocalNewsActivity.getInstance().selectFirstTab();
                    return retVal;
                }
            }
        }

        retVal = super.onKeyDown( keyCode, event );
        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // The menu is rebuilt from scratch on every prepare. Subclasses must therefore call this
        // first and add their own items afterwards, as ContentActivity does with Refresh.
        menu.clear();

        // contentView doesn't need Pop To Root
        if ( !( this instanceof ContentActivity ) )
            menu.add( Menu.NONE, Constants.MENU_POP_TO_ROOT, Constants.MENU_POP_TO_ROOT, R.string.pop_to_root ).setIcon( R.drawable.ic_menu_view );

        menu.add( Menu.NONE, Constants.MENU_SETTINGS, Constants.MENU_SETTINGS, R.string.options ).setIcon( R.drawable.ic_menu_preferences );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean retVal = true;
        
        switch ( item.getItemId() )
        {
            case Constants.MENU_POP_TO_ROOT:
                LocalNewsActivity.getInstance().popToRoot();
                break;
                
            case Constants.MENU_SETTINGS:
                LocalNewsActivity.getInstance().invokeInfo( this );
                break;

            default:
                // false marks the item as unhandled. Subclasses send any ID they do not handle
                // here.
                retVal = false;
        }
        
        return retVal;
    }

    public void setBarGradient( int inBarID, Drawable inGradient )
    {
        setBarGradient( this, inBarID, inGradient );
    }

    public void setContentView( int inViewLayout, int inTitleLayout )
    {
        // The custom title feature must be requested before setContentView. mInited makes this
        // overload request it only on its first call.
        if ( !mInited )
        {
            requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
            mInited = true;
        }
        setContentView( inViewLayout );
        setContentCommon( inTitleLayout );
    }
    
    public void setContentView( View inView, int inTitleLayout )
    {
        // This overload requests the feature on every call without the mInited guard. Android
        // rejects a feature request once content is set, so it works only as the first
        // content-setting call.
        requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );
        setContentView( inView );
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, inTitleLayout );
        setContentCommon( inTitleLayout );
    }

    public void setCurrentWebView( WebView inCurrentWebView )
    {
        // Registers the web view whose history the back key walks first; passing null turns that
        // off.
        mCurrentWebView = inCurrentWebView;
    }

    public void setTitle( String inTitle )
    {
        super.setTitle( inTitle );
        // Both title overloads also pass the title to analytics and copy it into the custom
        // title's view_title, when the layout has that view.
        setImpressionTitle( inTitle );
        TextView viewTitle = ( TextView )findViewById( R.id.view_title );
        if ( viewTitle != null )
            viewTitle.setText( inTitle );
    }

    @Override
    public void setTitle( int inResourceID )
    {
        super.setTitle( inResourceID );
        setImpressionTitle( inResourceID );
        TextView viewTitle = ( TextView )findViewById( R.id.view_title );
        if ( viewTitle != null )
            viewTitle.setText( inResourceID );
    }

    public void setupAdBanners( Node inNode )
    {
        // Needs onCreate to have run, because mAdController is created there.
        mAdController.setupBanners( inNode );
    }

    /**
     * @return the domain of the site for which content is being provided.
     */
    public String getSiteDomain()
    {
        final LocalWireless lw = LocalWireless.getInstance();

        // Uses the default domain when the activity got no param. The param getters below have no
        // such fallback and need mParam to be non-null.
        String retVal = lw.getDefaultDomain();

        if ( mParam != null )
            retVal = mParam.getSiteDomain();

        return retVal;
    }

    public Category getCategoryParam()
    {
        return mParam.getCategory();
    }

    public String getFeedParam()
    {
        return mParam.getFeed();
    }

    public Node getNodeParam()
    {
        return mParam.getNode();
    }

    public List< Node > getNodesParam()
    {
        return mParam.getNodes();
    }

    public List< Map< String, Object > > getStationsParam()
    {
        return mParam.getStations();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setCurrentActivity( this );
        
        final Bundle intentBundle = getIntent().getExtras();
        mParam = Activities.getActivityParam( intentBundle );

        // The key is read only when a param was found. Otherwise mParamKey stays null, and
        // onDestroy passes that null to removeActivityParam.
        if ( mParam != null )
            mParamKey = Activities.getActivityParamKey( intentBundle );

        // Read the WebView user agent once and hand it to LocalWireless.
        if ( !sLoadedUserAgent )
        {
            // A throwaway WebView is created only to read its default user agent string.
            final WebView webView = new WebView( this );
            LocalWireless.setUserAgentString( webView.getSettings().getUserAgentString() );
            sLoadedUserAgent = true;
        }

        mAdController = new AdController( this );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
    }

    @Override
    protected void onResume()
    {
        // The current activity is set before the base resume, so anything that resume triggers
        // already sees this activity as current.
        setCurrentActivity( this );
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Hides the soft keyboard on every pause, using the decor view's window token.
        InputMethodManager imm = ( InputMethodManager )getSystemService( Context.INPUT_METHOD_SERVICE );
        View decorView = this.getWindow().getDecorView();
        if (decorView != null)
            imm.hideSoftInputFromWindow( decorView.getWindowToken(), 0 );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Activities.removeActivityParam( mParamKey );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent inData )
    {
        // The base Activity method is not called; every result goes to LocalNewsActivity instead.
        LocalNewsActivity.getInstance().handleActivityResult( requestCode, resultCode, inData );
    }

    static void setBarGradient( Activity inActivity, int inBarID, Drawable inGradient )
    {
        if ( inGradient != null )
        {
            final View view = inActivity.findViewById( inBarID );
            if ( view != null )
            {
                // Only views tagged "themed" get the gradient. A null gradient, a missing view or
                // any other tag leaves the background unchanged.
                final String viewTag = ( String )view.getTag();
                if ( StringUtils.stringsAreEqual( viewTag, "themed" ) ) // skip anything not designated
                    view.setBackgroundDrawable( inGradient );
            }
        }
    }

    private void setContentCommon( int inTitleLayout )
    {
        // Apply the custom title layout, then theme the title bar and logo.
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, inTitleLayout );

        final LocalWireless lw = LocalWireless.getInstance();
        final ContentProvider contentProvider = lw.getContentProvider();
        if ( contentProvider != null )
        {
            // A null gradient makes setBarGradient do nothing, so stations without a nav bar color
            // keep the title bar background from the layout.
            setBarGradient( R.id.titlebar, contentProvider.newNavBarGradient() );

            final ImageView logoView = ( ImageView )findViewById( R.id.logo );
            if ( logoView != null )
            {
                Drawable logo = contentProvider.getLogo();
                if ( logo != null )
                    logoView.setImageDrawable( logo );
            }
        }

        // A "title" string extra, when present, is applied through setTitle, which also updates
        // analytics and view_title.
        final Bundle extras = getIntent().getExtras();
        String title = null;
        if ( extras != null ) title = extras.getString( "title" );
        if ( title != null ) setTitle( title );
    }
}
