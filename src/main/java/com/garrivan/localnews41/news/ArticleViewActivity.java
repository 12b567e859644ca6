/*
 * Hosts an ArticleView for one category, passing in the article id and the next/previous flag from
 * the intent extras. It also adds a Refresh menu item that redisplays the current article with
 * tracking.
 */
package com.garrivan.localnews41.news;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.telvarix.apex.diagnostics.Assert;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.R;

public class ArticleViewActivity extends LSNActivity
{
	private ArticleView mArticleView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate( savedInstanceState );
		getAnalytics().setContentType( "Story" );
    	
    	final Category category = getCategoryParam();    	
    	Assert.condition( category != null, "expected category param!" );
    	
    	final Bundle extras = getIntent().getExtras();
        // Without extras, the view starts at the first collected article and navigation is off.
        final int articleIdParam = ( extras != null ) ? extras.getInt( "id" ) : 0;
        final boolean hasNextPrev = ( extras != null ) ? extras.getBoolean("useNextPrev") : false;
        
		setContentView( R.layout.article_view, R.layout.leaf_titlebar );
		// Tracking on appearance is turned off here; impressions for this screen come from
		// showCurrentArticle(true), which the refresh item uses.
		setTrackWhenViewAppears( false );
		
		mArticleView = (ArticleView)findViewById(R.id.articleview);
		mArticleView.setup( this, category, articleIdParam, hasNextPrev );
	}
	
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) 
	{
		boolean retVal = super.onPrepareOptionsMenu( menu );
		
		// Menu.FIRST+1 serves as both the id and the order, and onOptionsItemSelected matches on
		// the same id.
		MenuItem mi = menu.add( Menu.NONE, Menu.FIRST+1, Menu.FIRST+1, R.string.refresh );
		mi.setIcon( R.drawable.ic_menu_refresh );
	    
		return retVal;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean retVal = true;
	    switch ( item.getItemId() ) 
	    {
	    	case Menu.FIRST+1:
	    		mArticleView.showCurrentArticle( true );
	    		break;
	    	default:
	    		retVal = super.onOptionsItemSelected( item );
		        break;
	    }
	    return retVal;
	}
}
