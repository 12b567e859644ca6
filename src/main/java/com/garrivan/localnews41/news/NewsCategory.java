/*
 * Builds a Category from an XML node, replacing the name with the HTML-unescaped title element
 * when one exists and taking the feed from the feed attribute.
 */
package com.garrivan.localnews41.news;

import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.Category;

import org.dom4j.Node;

public class NewsCategory extends Category {

	/**
	 * Constructor
	 */
	public NewsCategory(Node inNode, String inSiteDomain)
	{
		super( inNode, inSiteDomain );
	
        Node element = inNode.selectSingleNode("title");
        if (element != null){
        	mName = StringUtils.unescapeForHTML(element.getStringValue());
        }
        
        mFeed = inNode.valueOf("@feed");
	}

}
