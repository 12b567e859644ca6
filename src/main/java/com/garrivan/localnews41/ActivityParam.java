package com.garrivan.localnews41;

import com.telvarix.apex.diagnostics.Log;

import java.util.List;
import java.util.Map;

import org.dom4j.Node;

/**
 * Wrapper class to manage type-safe parameter passing to an Activity.
 */
public class ActivityParam {
	
	/** Strongly typed enumeration of the possible types of parameters. */
	private enum ParamType {
		/** Category of content and controller for UI */
		CATEGORY, 
		/** RSS feed URL */
		FEED, 
		/** Single XML node */
		NODE,
		/** Group of nodes */
		NODES,
		/** Station list objects */
		STATIONS,
		/** Void explicitly signifying no parameter */
		VOID,
	}
	
	/**
	 * The full class name is used as the log tag.
	 */
	private static final String TAG = ActivityParam.class.getName();
	
	/**
	 * Static creation helper.
	 * @param inSiteDomain site domain of parent node
	 * @return parameter wrapper with no data (explicitly grouping any intent data)
	 */
	public static ActivityParam createWithSiteDomain(String inSiteDomain) {
		// A VOID param still carries the site domain. hasParam() is false, but getSiteDomain()
		// still works.
		return new ActivityParam(ParamType.VOID, null, inSiteDomain);
	}
	
	/**
	 * Static creation helper.
	 * @param inCategory on which to associate with parameter
	 * @param inSiteDomain site domain of category's parent node
	 * @return parameter wrapper for inCategory
	 */
	public static ActivityParam createWithCategory(Category inCategory, String inSiteDomain) {
		return new ActivityParam(ParamType.CATEGORY, inCategory, inSiteDomain);
	}

	/**
	 * Static creation helper.
	 * @param inFeed of the URL to associate with parameter
	 * @param inSiteDomain site domain of parent node
	 * @return parameter wrapper for inFeed
	 */
	public static ActivityParam createWithFeed(String inFeed, String inSiteDomain) {
		return new ActivityParam(ParamType.FEED, inFeed, inSiteDomain);
	}
	
	/**
	 * Static creation helper.
	 * @param inNode to encapsulate
	 * @param inSiteDomain site domain of parent node
	 * @return parameter for inNode.
	 */
	public static ActivityParam createWithNode(Node inNode, String inSiteDomain) {
		return new ActivityParam(ParamType.NODE, inNode, inSiteDomain);
	}
	
	/**
	 * Static creation helper.
	 * @param inNodes to encapsulate
	 * @param inSiteDomain site domain of parent node
	 * @return parameter for inNodes.
	 */
	public static ActivityParam createWithNodes(List<Node> inNodes, String inSiteDomain) {
		return new ActivityParam(ParamType.NODES, inNodes, inSiteDomain);
	}
	
	/**
	 * Static creation helper.
	 * @param inStations to encapsulate
	 * @param inSiteDomain site domain of parent node
	 * @return parameter for inStations.
	 */
	public static ActivityParam createWithStations(List<Map<String, Object>> inStations, String inSiteDomain) {
		return new ActivityParam(ParamType.STATIONS, inStations, inSiteDomain);
	}
	
	/**
	 * Retrieve the site domain associated with this param.
	 * @return String of the site domain
	 */
	public String getSiteDomain() {
		return mSiteDomain;
	}
	
	/**
	 * Checks if this activity has <b>any</b> param.
	 * @return true if there's a parameter.
	 */
	public boolean hasParam() {
		// This tests only the type tag. A factory called with a null value still reports a
		// parameter, and its getter then returns null without a warning.
		return mType != ParamType.VOID;
	}

	/**
	 * Checks if this activity has a Category param.
	 * @return true if there's a category param.
	 */
	public boolean hasCategory() {
		return mType == ParamType.CATEGORY;
	}
	
	/**
	 * Retrieves the Category parameter.
	 * @return Category instance or null if not set.
	 */
	public Category getCategory() {
		Category result = null;
		if (mType == ParamType.CATEGORY) {
			// If a getter is called for the wrong type, it logs a warning and returns null rather
			// than throwing. Callers should check the matching hasX() first.
			result = (Category) mValue;
		} else {
			Log.warn(TAG, "Requested ParamType.CATEGORY doesn't match Type:" + mType);
		}
		return result;
	}
	
	/**
	 * Checks if this activity has a Feed (URL) param.
	 * @return true if there's a Feed (URL) param.
	 */
	public boolean hasFeed() {
		return mType == ParamType.FEED;
	}
	
	/**
	 * Retrieves the Feed (URL) param.
	 * @return Feed URL instance or null if not set.
	 */
	public String getFeed() {
		String result = null;
		if (mType == ParamType.FEED) {
			result = (String) mValue;
		} else {
			Log.warn(TAG, "Requested ParamType.FEED doesn't match Type:" + mType);
		}
		return result;
	}

	/**
	 * Checks if this activity has an XML Node param.
	 * @return true if there's an XML Node param.
	 */
	public boolean hasNode() {
		return mType == ParamType.NODE;
	}
	
	/**
	 * Retrieves the Node parameter.
	 * @return Node instance or null if not set.
	 */
	public Node getNode() {
		Node result = null;
		if (mType == ParamType.NODE) {
			result = (Node) mValue;
		} else {
			Log.warn(TAG, "Requested ParamType.NODE doesn't match Type:" + mType);
		}
		return result;
	}

	/**
	 * Checks if this activity has a list of XML Nodes param.
	 * @return true if there's a list of XML Nodes param.
	 */
	public boolean hasNodes() {
		return mType == ParamType.NODES;
	}
	
	/**
	 * Retrieves the list of Nodes parameter.
	 * @return List of Nodes or null if not set.
	 */
	public List<Node> getNodes() {
		List<Node> result = null;
		if (mType == ParamType.NODES) {
			// This cast is unchecked. The list elements are never inspected, so a wrong element
			// type only fails later, where an element is used.
			result = (List<Node>) mValue;
		} else {
			Log.warn(TAG, "Requested ParamType.NODES doesn't match Type:" + mType);
		}
		return result;
	}
	
	/**
	 * Checks if this activity has an list of station param.
	 * @return true if there's an list of station param.
	 */
	public boolean hasStations() {
		return mType == ParamType.STATIONS;
	}
	
	/**
	 * Retrieves the List of Stations (mapped object) parameter.
	 * @return List of Stations instance or null if not set.
	 */
	public List<Map<String, Object>> getStations() {
		List<Map<String, Object>> result = null;
		if (mType == ParamType.STATIONS) {
			result = (List<Map<String, Object>>) mValue;
		} else {
			Log.warn(TAG, "Requested ParamType.STATIONS doesn't match Type:" + mType);
		}
		return result;
	}
	
	/**
	 * Private constructor.
	 * @param inType to distinctly handle primitive params.
	 * @param inValue to cast without a data structure.
	 * @param inSiteDomain of the node's site associated with this parameter
	 */
	private ActivityParam(ParamType inType, Object inValue, String inSiteDomain) {
		// The type tag is the only record of what mValue holds, and each getter casts on it. Only
		// the factory methods pair a tag with a value, so the tag and the value always match.
		mType = inType;
		// The value is stored as given, not copied. A list passed in stays shared with the caller,
		// so later changes to it show through here.
		mValue = inValue;
		mSiteDomain = inSiteDomain;
	}

	private final String mSiteDomain;
	private final ParamType mType;
	private final Object mValue;
}
