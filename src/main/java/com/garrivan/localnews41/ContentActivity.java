/*
 * Shows one content section, chosen by the "ContentIndex" intent extra. It looks up the
 * ContentType in the provider's list, or takes LocalNewsActivity's More type for index -1. It then
 * picks a navigation controller by the type's content-type code and tells it to show its content.
 * The controller kept in mController later drives the Refresh menu item and, for category lists,
 * the list's item-click listener on every resume. onCreate must therefore run before the menu
 * callbacks, which dereference mController.
 */
package com.garrivan.localnews41;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvarix.android.navigation.NavigationController;
import com.garrivan.localnews41.kickapps.KickappsController;
import com.garrivan.localnews41.link.LinkViewController;
import com.garrivan.localnews41.photoshare.PhotoShareController;

import java.util.List;

public class ContentActivity extends LSNActivity
{
    /**
     * This sentinel index selects LocalNewsActivity's More content type instead of an entry in the
     * provider's list.
     */
    public static final int         MORE_CONTENT_INDEX                  = -1;

    private NavigationController    mController;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setTrackWhenViewAppears( false );

        final LocalWireless lw = LocalWireless.getInstance();
        final ContentProvider contentProvider = lw.getContentProvider();
        final List< ContentType > immutableContentTypes = contentProvider.getContentTypes();
        final Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the key is absent, so a missing extra shows the first content
        // type. The extras bundle itself must be non-null.
        final int contentIndex = extras.getInt( "ContentIndex" );
        // For example, index 2 yields immutableContentTypes.get(2) and index -1 yields the More
        // type. Any other value outside the list makes get throw IndexOutOfBoundsException.
        final ContentType contentType = contentIndex == MORE_CONTENT_INDEX ? LocalNewsActivity.getInstance().getMoreContentType() :
                                                                             immutableContentTypes.get( contentIndex );
        final NavigationController controller;

        switch ( contentType.getContentType() )
        {
            case Category.CONTENT_TYPE_PHOTOSHARE:
                controller = new PhotoShareController( this, contentType );
                break;
            case Category.CONTENT_TYPE_KICKAPPS:
                controller = new KickappsController( this, contentType );
                break;
            case Category.CONTENT_TYPE_LINK:
            {
                final String hier = contentType.getHierarchy();
                // Only a non-empty hierarchy updates analytics, so a link section without one
                // leaves the analytics hierarchy and type as they were.
                if ( hier.length() > 0 )
                {
                    getAnalytics().setHierarchy( hier );
                    getAnalytics().setTypeFromHierarchy( hier );
                }

                controller = new LinkViewController( this, contentType );

                break;
            }
            // Every code not matched above falls through to a category list controller, including
            // the More type.
            default:
                controller = new CategoryListController( this, contentType );
                break;
        }
        
        mController = controller;
        mController.showContent();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // The listener is reattached on every resume. The list view may be absent from the current
        // layout, and controllers that are not category lists are skipped.
        final ListView categoryListView = ( ListView )findViewById( R.id.categoryList );
        if ( categoryListView != null && ( mController instanceof CategoryListController ) )
        {
            final AdapterView.OnItemClickListener listener = ( ( CategoryListController )mController ).getOnItemListener();
            if ( listener != null )
                categoryListView.setOnItemClickListener( listener );
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // The base call clears the menu and re-adds its own items, so Refresh must be added after
        // that call or it would be wiped.
        boolean retVal = super.onPrepareOptionsMenu( menu );

        if ( mController.hasRefresh() )
            menu.add( Menu.NONE, Constants.MENU_REFRESH, Constants.MENU_REFRESH, R.string.refresh ).setIcon( R.drawable.ic_menu_refresh );

        return retVal;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Only Refresh is handled here. Every other ID goes to LSNActivity, which handles Pop To
        // Root and Settings and returns false for anything else.
        boolean retVal = true;

        switch ( item.getItemId() )
        {
            case Constants.MENU_REFRESH:
                mController.refresh();
                break;
            default:
                retVal = super.onOptionsItemSelected( item );
        }

        return retVal;
    }
}
