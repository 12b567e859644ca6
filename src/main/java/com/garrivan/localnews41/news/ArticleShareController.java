/*
 * Offers four ways to share an article, all chosen from one dialog. shareAction builds the list of
 * labels and maps the tapped index to a helper. The text message and email helpers build intents
 * from the article's link and headline, while the Facebook and Twitter helpers open dedicated
 * activities. Every helper receives the calling activity and the article.
 */
package com.garrivan.localnews41.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;

import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.Activities;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

import org.dom4j.Node;

public class ArticleShareController
{
	/* Class Methods */

	public static void shareAction(final Activity inActivity, final Category inArticle)
	{
		Resources r = inActivity.getResources();
        // Order matters: positions 0 to 3 in this array must match the cases of the switch below.
        final CharSequence[] allitems = {
				r.getString(R.string.text_message),
				r.getString(R.string.twitter),
        		r.getString(R.string.facebook), 
        		r.getString(R.string.email) };
                
        AlertDialog.Builder builder = new AlertDialog.Builder(inActivity);
        builder.setTitle(r.getString(R.string.share_article_title));
        builder.setItems(allitems, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
            	switch (item) {
            	case 0:
            		shareViaText(inActivity, inArticle);
            		break;
            	case 1:
            		shareViaTwitter(inActivity, inArticle);
            		break;
            	case 2:
            		shareViaFacebook(inActivity, inArticle);
            		break;
            	case 3:
            		shareViaEmail(inActivity, inArticle);
            		break;
            	// Indexes outside 0 to 3 do nothing.
            	default:
            		break;
            	}
            }
            
        });

        AlertDialog alert = builder.create();
        alert.show();		
	}

	private static void shareViaText(Activity inActivity, Category inArticle)
	{
		/* Get short URL to article */
		
        LocalWireless lw = LocalWireless.getInstance();
        String desc = inArticle.getDesc();
        String urlStr = "";
        // Only a link description yields a page URL; otherwise the short URL is built from an
        // empty string.
        if (LocalWireless.isLink(desc)) {
			urlStr = lw.getURLStringForAnalytics(inArticle.getSiteDomain(), desc);
        }
        String tinyUrlStr = lw.getTinyURLStringForURLString(urlStr);
        
        /* Handle article title - replace double quotes with escaped quotes.
         */
        
        String title = inArticle.getTitle().replaceAll("\"", "\\\"");
        
	    // The message body is the title, a space, and the short URL.
	    String smsBody = String.format("%s %s", title, tinyUrlStr);
		try {           
	        // Asks the platform messaging app to open, using its sms_body extra and MIME type.
	        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	        sendIntent.putExtra("sms_body", smsBody); 
	        sendIntent.setType("vnd.android-dir/mms-sms");
	        inActivity.startActivity(sendIntent);
		}
		catch (Exception e) {
			// If the SMS screen cannot start, the feed named by the article's share node opens in
			// a LinkViewActivity titled Share instead.
			Node share = inArticle.getShare();
			String feed = lw.getURLStringForFeed(inArticle.getSiteDomain(), share.getStringValue());
			Intent intent = Activities.createLinkViewActivityWithFeed(inActivity, feed, inArticle.getSiteDomain());
			intent.putExtra("title", inActivity.getResources().getString(R.string.share));
			inActivity.startActivity(intent);
		}
	}
	
	private static void shareViaEmail(Activity inActivity, Category inArticle)
	{
		/* Get URL to news article */
		
        LocalWireless lw = LocalWireless.getInstance();
        String title = inArticle.getTitle();
        String feed = inArticle.getDesc();
        String urlStr = "";
        if (LocalWireless.isLink(feed)) {
			urlStr = lw.getURLStringForAnalytics(inArticle.getSiteDomain(), feed);
        }
        
        /* Construct email with subject, body, and url */

        String storyLead = StringUtils.unescapeForHTML(inArticle.getHeadline());
        // An empty headline after unescaping is replaced by the breaking-news text.
        if (storyLead.length() == 0) {
        	storyLead = inActivity.getResources().getString(R.string.breaking_news);
        }
        
		Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The body holds the lead, a blank line, and the URL, which is empty when the description
        // is not a link.
        intent.putExtra(Intent.EXTRA_TEXT, storyLead + "\n\n" + urlStr);
        intent.setType("text/plain");
        // A chooser lets the user pick any app that accepts text/plain sends.
        inActivity.startActivity(Intent.createChooser(intent, inActivity.getString(R.string.choose_app)));
	}

	private static void shareViaFacebook(Activity inActivity, Category inArticle)
	{
		Intent intent = Activities.createArticleShareFBActivityWithCategory(
				inActivity, 
				inArticle, 
				inArticle.getSiteDomain());
		inActivity.startActivity(intent);		
	}
	
	private static void shareViaTwitter(Activity inActivity, Category inArticle)
	{
		Intent intent = Activities.createArticleShareTwitterActivityWithCategory(
				inActivity, 
				inArticle, 
				inArticle.getSiteDomain());
		inActivity.startActivity(intent);		
	}
}
