package com.garrivan.localnews41;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.telvarix.android.ui.AsyncImageLoader;
import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.diagnostics.Debug;
import com.telvarix.apex.diagnostics.Log;
import com.telvarix.apex.ui.HNColor;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.ads.AdCategory;
import com.garrivan.localnews41.news.NewsCategory;
import com.garrivan.localnews41.sports.GameCategory;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

public class Category {
    /**
     * These numbers are compared against type_id values read from the feed, which are parsed into
     * mContentType unchanged.
     */
    public static final int CONTENT_TYPE_NOT_CONTENT = -1;
    public static final int CONTENT_TYPE_FLIGHT_TRACKER = 0;
    public static final int CONTENT_TYPE_GAS_PRICES = 1;
    public static final int CONTENT_TYPE_HOROSCOPE = 2;
    public static final int CONTENT_TYPE_LOTTERY = 3;
    public static final int CONTENT_TYPE_MOVIES = 4;
    public static final int CONTENT_TYPE_NEWS = 5;
    public static final int CONTENT_TYPE_SPORTS = 6;
    public static final int CONTENT_TYPE_WEATHER = 7;
    public static final int CONTENT_TYPE_CLOSINGS = 8;
    public static final int CONTENT_TYPE_SLIDE_SHOWS = 9;
    public static final int CONTENT_TYPE_LINK = 10;
    public static final int CONTENT_TYPE_TIPS = 11;
    public static final int CONTENT_TYPE_VIDEO = 12;
    public static final int CONTENT_TYPE_MORE = 13;
    public static final int CONTENT_TYPE_PHOTOSHARE = 14;
    public static final int CONTENT_TYPE_KICKAPPS = 16;

    protected int mContentType;                //One of the CONTENT_TYPE_* (e.g. CONTENT_TYPE_MORE)
    private int mSuperContentType;             //Generally the parent category's content type
    protected Node mNode;
    protected String mFeed;
    protected String mName;

    private List<Section> mSections;

    private boolean mExternalLink;  //True if this category is a direct link to externally viewable data.

    private String mCategoryTypeString;   //kept in order to differentiate between "category" nodes and "news" nodes
    private List<Node> mFeedNodes;

    /** Indicates whether or not we need to refresh the titles in mSections */
    private boolean mRefresh;

    /** Time at which mSections was refreshed */
    private Date mRefreshTime;

    private int mTitleColor;
    private int mDatelineColor;

    private static int sId = 0;
    /**
     * Ids count up from 1 in construction order.
     */
    private final int mId = ++sId;

    /** The true domain for this category, or NULL if it is inherited from parent */
    private String mSiteDomain;

    /** Hierarchy of the original feeds - used for analytics */
    private String mHierarchy;

    /** This is set after a feed is parsed */
    private Document mFeedDoc;

    /** This is set after a feed is parsed */
    private String mPagename;

    /** Contains the zip and city/state currently being used by the Weather content type */
    private final Location mLocation = new Location();
    
    private static final String TAG = "LSN-Category";

    /**
     * Construct a Category instance from an XML node and a current domain.
     *
     * @param inNode The XML node, in global.xml format, for this Category.
     * @param inSiteDomain The current domain.
     */
    public Category(Node inNode, String inSiteDomain) {
        // mContentType and mSuperContentType are left at 0, which equals
        // CONTENT_TYPE_FLIGHT_TRACKER. mSections stays null, so needsParse() is true.
        mNode = inNode;
        mSiteDomain = inSiteDomain;
    }

    /**
     * Construct a Category instance from a feed URL.
     *
     * @param inFeed A fully qualified feed URL string.
     * @param inName A title for this Category.
     * @param inSiteDomain The current domain.
     */
    public Category(String inFeed, String inName, String inSiteDomain) {
        // mNode stays null, so headline, dateline, desc and icon all read as absent. This category
        // must have a non-empty feed, because parseCategories() falls back to mNode when the feed
        // is empty.
        mName = inName;
        mFeed = inFeed;
        mSiteDomain = inSiteDomain;
    }

    /**
     * Construct a Category instance called More, which contains all types of Content.
     */
    public Category() {
        mNode = null;
        mName = "More";
        mSuperContentType = CONTENT_TYPE_NOT_CONTENT;
        mContentType = CONTENT_TYPE_MORE;
        mExternalLink = false;
        mRefresh = false;
        // The More category builds its sections once here. refresh() and parseCategories() never
        // rebuild them.
        mRefreshTime = new Date();
        mSections = Lists.newArrayList();

        Section section = new Section();

        ContentProvider contentProvider = LocalWireless.getInstance().getContentProvider();
        List<ContentType> types = contentProvider.getContentTypes();
        // The first content type supplies the site domain for More, so the list must not be empty.
        ContentType newsType = types.get(0);
        mSiteDomain = newsType.getSiteDomain();

        //Create a modified hierarchy for all categories contained in More
        String hierarchy = LocalWireless.getInstance().getContentProvider().getHierarchy();
        Debug.Ensure.condition(hierarchy != null, "ContentProvider Hierarchy is null");
        if (StringUtils.isValidString(hierarchy)) {
            int firstcomma = hierarchy.indexOf(",");
            // Only the part before the first comma is kept. For example, "site,news,local" becomes
            // "site,android_app,more,index".
            mHierarchy = hierarchy.substring(0, firstcomma) + ",android_app,more,index";
        }

        // Each included type is marked as a child of More. That choice drives the stencil icons
        // and the list behavior for those types.
        for (int i = 4; i < types.size(); i++) {  //The first four content types are not part of More
            Category category = types.get(i);
            category.mSuperContentType = CONTENT_TYPE_MORE;
            addCategory(section, category);
        }

        mSections.add(section);

        //Build the "more" feed from the directory of the fifth content type's feed URL
        String feed = types.get(4).getFeed();  //Requires at least five content types
        int lastslash = feed.lastIndexOf("/");
        int siteID = LocalWireless.getInstance().getContentProvider().getSiteID();
        // Everything after the last slash is replaced. For example, feed "a/b/c.jsp?x=1" with site
        // ID 7 becomes "a/b/?feed=more&sid=7".
        mFeed = feed.substring(0, lastslash + 1) + "?feed=more&sid=" + siteID;

    }

    /**
     * Construct a Category instance from an XML node with a specific content type and site domain.
     *
     * @param inNode The XML node, in global.xml format, for this Category.
     * @param inSuperContentType The parent node's content type.
     * @param inSiteDomain The current domain.
     */
    public Category(Node inNode, int inSuperContentType, String inSiteDomain) {
        mSuperContentType = inSuperContentType;
        mContentType = inSuperContentType; // By default, a category's type is the same as it's parent categories type
        mName = StringUtils.unescapeForHTML(inNode.valueOf("@name"));
        mFeed = inNode.valueOf("@feed");
        mSiteDomain = inSiteDomain;

        // If there is a type_id, use this as type
        String typeID = inNode.valueOf("@type_id");
        if (StringUtils.isValidString(typeID)) {
            // This replaces the type copied from the parent, and the else branch does too. A child
            // without type_id always ends up CONTENT_TYPE_NOT_CONTENT. A non-numeric type_id
            // throws NumberFormatException.
            mContentType = Integer.parseInt(typeID);
        } else {
            mContentType = CONTENT_TYPE_NOT_CONTENT;
        }

        String hierarchy = inNode.valueOf("@hierarchy");
        if (StringUtils.isValidString(hierarchy)) {
            mHierarchy = hierarchy;
        }

        String external = inNode.valueOf("@external");
        if (StringUtils.isValidString(external)) {
            // Any value other than "true" (case ignored) gives false.
            mExternalLink = Boolean.parseBoolean(external);
        }

        mNode = inNode;
    }

    /**
     * Extracts the address following "Addr: " in the headline of this category.
     * 
     * @return the address text, or null if there is none.
     */
    public String getAddress() {
        String address = null, headline = getHeadline();
        if (headline != null) {
            int startIndex = headline.indexOf("Addr: ");
            if (startIndex >= 0) {
                String prefix = "Addr: ";
                // Everything from just after the first "Addr: " to the end of the headline is
                // returned. For example, "X Addr: Y" gives "Y".
                address = headline.substring(startIndex + prefix.length());
            }
        }
        return address;
    }

    /**
     * Get the domain that this category's feeds refer to. If none is set,
     * the default domain is returned.
     * 
     * @return a valid domain string.
     */
    public String getSiteDomain() {
        // A null or empty domain means inherited, and the app's default domain is used.
        return StringUtils.isValidString(mSiteDomain) ? mSiteDomain : LocalWireless.getInstance().getDefaultDomain();
    }

    /**
     * Get all categories contained within a specific subdivision of this category.
     * 
     * @param inSection The 0-based index for the section to return.
     * @return The categories of that section, or null if there is no such section.
     */
    public List<Category> getCategoriesForSection(int inSection) {
        List<Category> categories = null;
        if (needsParse()) {
            parseCategories();
        }
        // Only the upper bound is checked, so a negative index must not be passed.
        if (inSection < mSections.size()) {
            Section section = mSections.get(inSection);
            categories = section.getCategories();
        }
        return categories;
    }

    /** Indicates whether this category contains links to open with a web browser. */
    public boolean isExternalLink() {
        return mExternalLink;
    }

    /** For weather only. */
    public int getCityStateHeaderLabelId() {
        return R.string.weather;
    }

    /** Numeric type (e.g. CONTENT_TYPE_MORE). */
    public int getContentType() {
        return mContentType;
    }

    /**
     * In the global.xml feed, the &lt;date&gt; tag.
     * 
     * @return An unescaped string containing the &lt;date&gt; tag from the category, or NULL.
     */
    public String getDateline() {
        String tmp = null;

        Node node = selectSingleNode("date");
        if (node != null) {
            tmp = node.getStringValue();
            tmp = StringUtils.unescapeForHTML(tmp);
        }

        return tmp;
    }

    /**
     * Determine the color that should be used for displaying the &lt;date&gt; tag of the category.
     * 
     * @return The color to use for the &lt;date&gt; tag.
     */
    public int getDatelineColor() {
        // Zero marks "not yet computed". A resolved color of 0 is recomputed on every call.
        if (mDatelineColor == 0) {
            Theme theme = LocalWireless.getInstance().getContentProvider().getTheme();
            mDatelineColor = theme.getHeadlineColor();

            Node node = selectSingleNode("date");
            if (node != null) {
                String textcolor = node.valueOf("@textcolor");
                if (StringUtils.isValidString(textcolor)) {
                    HNColor datelineColor = HNColor.getColorFromHexString(textcolor);
                    mDatelineColor = datelineColor.toNativeColor();
                }
            }
        }

        return mDatelineColor;
    }

    /**
     * Get a long description of the Category, usually in the form of a news article,
     * or possibly a link that the phone should open in a web browser. 
     * 
     * @return A URL or an explanatory paragraph of text.
     */
    public String getDesc() {
        String result = "";
        Node node = selectSingleNode("desc");
        if (node != null) {
            result = node.getStringValue();
        }
        
        // Location parameters are added only when the description is a link, not when it is
        // article text.
        if (StringUtils.isValidString(result) && LocalWireless.isLink(result)) {
            result = addLocationToURLIfNeeded(result);
        }
        
        return result;
    }

    /**
     * Get the category's feed, in the form of a fully-qualfied URL,
     * with the current location added if there is one.
     * 
     * @return The feed URL string.
     */
    public String getFeed() {
        if (StringUtils.isValidString(mFeed)) {
            return addLocationToURLIfNeeded(mFeed);
        }
        return mFeed;
    }

    /**
     * Get the master feed document for a category.
     * 
     * @return The document corresponding to category's feed; if there is none, it is NULL.
     */
    public Document getFeedDoc() {
        // The feed is read only while no document is stored. A failed read leaves null, and the
        // next call reads again.
        if (mFeedDoc == null && mFeed != null) {
            parseCategories();
        }
        return mFeedDoc;
    }

    /**
     * In the global.xml feed, the &lt;headline&gt; tag.
     * 
     * @return A plain-text headline, or an empty string.
     */
    public String getHeadline() {
        String result = "";
        Node node = selectSingleNode("headline");
        if (node != null) {
            result = node.getStringValue();
        }
        return result;
    }

    /**
     * Determine the color that should be used for displaying the &lt;headline&gt; tag of the category.
     * 
     * @return The color to use for the &lt;headline&gt; tag.
     */
    public int getHeadlineColor() {
        Theme theme = LocalWireless.getInstance().getContentProvider().getTheme();
        return theme.getHeadlineColor();
    }

    /**
     * Get the hierarchy used for this category or its parent. The
     * hierarchy is a comma-separated list of strings, used for analytics.
     * 
     * @return A valid list of string or may be null.
     */
    public String getHierarchy() {
        return mHierarchy;
    }

    /** Get the height (if applicable) of the category's image. */
    public int getIconHeight() {
        int height = 0;
        Node coverArt = selectSingleNode("icon");
        if (coverArt != null) {
            String heightStr = coverArt.valueOf("@height");
            // An icon element must carry a numeric height. A missing attribute reads as "", which
            // makes parseInt throw.
            height = Integer.parseInt(heightStr);
        }
        return height;
    }

    /** Get the width (if applicable) of the category's image. */
    public int getIconWidth() {
        int width = 0;
        Node coverArt = selectSingleNode("icon");
        if (coverArt != null) {
            String widthStr = coverArt.valueOf("@width");
            // As with the height, the icon element must carry a numeric width.
            width = Integer.parseInt(widthStr);
        }
        return width;
    }

    /**
     * Get the URL string of the category's image.
     * 
     * @return A string referring to an image file, or NULL.
     */
    public String getIconURLStr() {
        String icon = null;
        Node coverArt = selectSingleNode("icon");
        if (coverArt != null) {
            icon = coverArt.getStringValue();
        }
        return icon;
    }

    /**
     * Get the numeric ID of the category, which is unique for the lifetime of the
     * Android app (but may not be persistent between sessions of use).
     * 
     * @return A positive integer, which can be used as the main identifier
     *         of the category.
     */
    public int getId() {
        return mId;
    }

    /** For categories parsed from global.xml feeds only. */
    public Node getNode() {
        return mNode;
    }

    /**
     * Get the page name found in the parsed feed.
     * 
     * @return The page name as a string, or NULL if no feed was parsed.
     */
    public String getPagename() {
        return mPagename;
    }

    public String getPhoneNumber() {
        String phone = null, dateline = getDateline();
        if (dateline != null) {
            int startIndex = dateline.indexOf("Tel: ");
            if (startIndex >= 0) {
                String prefix = "Tel: ";
                // Everything after the first "Tel: " in the dateline is returned. For example, "X
                // Tel: Y" gives "Y".
                phone = dateline.substring(startIndex + prefix.length());
            }
        }
        return phone;
    }

    /**
     * Get the last time at which the category's data was refreshed.
     * 
     * @return A <code>Date</code> object.
     */
    public Date getRefreshTime() {
        return mRefreshTime;
    }

    /**
     * Get the sharing links, surrounded by a &lt;share&gt; tag.
     * 
     * @return An XML node, which may be NULL.
     */
    public Node getShare() {
        return selectSingleNode("share");
    }

    /**
     * Get all sections under the control of this category, which may include
     * news, category or "more" type sections. Performs a parse if necessary.
     * 
     * @return A list of sections.
     */
    public List<Section> getSections() {
        if (needsParse()) {
            parseCategories();
        }
        // Callers get a read-only view and cannot add sections.
        return Collections.unmodifiableList(mSections);
    }

    /** Returns the content type of this category's parent. */
    public int getSuperContentType() {
        return mSuperContentType;
    }

    /**
     * Get the title of the category, e.g. Weather.
     * 
     * @return The title of the category, as a string.
     */
    public String getTitle() {
        return mName;
    }

    /**
     * Get the title color of the category, which is set in the site's theme,
     * and normally displayed to the right of the category icon.
     * 
     * @return The title color for use in TextView controls, in a native 32-bit ARGB format.
     */
    public int getTitleColor() {
        // As with the dateline color, 0 is the "not computed" marker. The theme color applies
        // unless the title node supplies a textcolor.
        if (mTitleColor == 0) {
            Theme theme = LocalWireless.getInstance().getContentProvider().getTheme();
            mTitleColor = theme.getTitleColor();

            Node node = selectSingleNode("title");
            if (node != null) {
                String textcolor = node.valueOf("@textcolor");
                if (StringUtils.isValidString(textcolor)) {
                    HNColor titleColor = HNColor.getColorFromHexString(textcolor);
                    mTitleColor = titleColor.toNativeColor();
                }
            }
        }

        return mTitleColor;
    }

    /** For local.mobile feed only. */
    public int getZipcodeHeaderLabelId() {
        return (mContentType == CONTENT_TYPE_MOVIES ? R.string.theaters : R.string.stations);
    }

    /**
     * This method is called on a click in the Category expandable list view
     * 
     * @return true if an activity was started for this category. If false, nothing
     *         happened or an external link was opened.
     */
    public boolean handleSelection(LSNActivity activity, Category parentCategory) {
        Intent intent = null;

        // An external link is opened with ACTION_VIEW, and intent stays null, so this path returns
        // false.
        if (isExternalLink()) {
            Uri uri = Uri.parse(getFeed());
            Log.debug(TAG, "Launching external link at %s", getFeed());
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            // This check comes before the content-type checks. A feed naming the five-day forecast
            // opens the forecast whatever the category's type is.
            if (feedContainsString("weather.jsp?type=nday")) {
                intent = Activities.createFiveDayForecastActivityWithCategory(activity, this, getSiteDomain());
            } else if (mContentType == Category.CONTENT_TYPE_LINK) {
                intent = Activities.createLinkViewActivityWithFeed(activity, getFeed(), getSiteDomain());
            } else if (mContentType == Category.CONTENT_TYPE_PHOTOSHARE) {
                intent = Activities.createPhotoShareActivityWithCategory(activity, this, getSiteDomain());
            } else if (mContentType == Category.CONTENT_TYPE_KICKAPPS) {
                intent = Activities.createKickappsActivityWithCategory(activity, this, getSiteDomain());
            } else if (getCategoriesForSection(0).size() > 0 || getSuperContentType() == CONTENT_TYPE_MORE) {
                intent = Activities.createCategoryListActivityWithCategory(activity, this, getSiteDomain());
            } else if (StringUtils.isValidString(mCategoryTypeString)) {
                if (mCategoryTypeString.equals("radar")) {
                    // getFeed() includes any location parameters. The match is made against the
                    // full URL.
                    boolean irad = getFeed().contains("type=irad");

                    if (!irad) {
                        // When mCategoryTypeString is "radar", mFeedNodes was set by the same
                        // leaf-node parse, so index 0 exists.
                        intent = Activities.createRadarViewActivityWithNode(activity, getFeedNodes().get(0), getSiteDomain());
                    } else {
                        LocalNews ln = LocalNews.getInstance();
                        Configuration config = ln.getConfiguration();
                        if (config.meetsRequirement(Configuration.Requirement.GOOGLE_MAPS)) {
                            intent = Activities.createWeatherRadarActivityWithNode(activity, getFeedNodes().get(0), getSiteDomain());
                        } else {
                            // Returns without opening anything when the map requirement is not
                            // met.
                            return false;
                        }
                    }
                } else if (mCategoryTypeString.equals("slideshow")) {
                    intent = Activities.createSlideshowActivityWithNodes(activity, getFeedNodes(), getSiteDomain());
                    intent.putExtra("feed", getFeed());
                }
            }
            if (intent == null) {
                if (this instanceof NewsCategory) {
                    String videoURLStr = getVideoURLStr();
                    if (StringUtils.isValidString(videoURLStr)) {
                        intent = Activities.createMovieViewActivityWithFeed(activity, videoURLStr, getSiteDomain());
                    } else {
                        String desc = getDesc();
                        if (!StringUtils.isValidString(desc)) {
                            return false;
                        }
                        //Go right to the article instead of making the user do a second selection
                        intent = Activities.createArticleViewActivityWithCategory(activity, parentCategory, parentCategory.getSiteDomain());
                        //Next/previous navigation is disabled for weather articles
                        boolean useNextPrev = parentCategory.getContentType() != Category.CONTENT_TYPE_WEATHER;
                        intent.putExtra("id", mId);
                        intent.putExtra("useNextPrev", useNextPrev);
                    }
                } else if (this instanceof GameCategory) {
                    String desc = getDesc();
                    if (!StringUtils.isValidString(desc)) {
                        return false;
                    }
                    //Go right to the article instead of making the user do a second selection
                    intent = Activities.createArticleViewActivityWithCategory(activity, parentCategory, parentCategory.getSiteDomain());
                    intent.putExtra("id", mId);
                    //Flight tracker
                } else {
                    // Categories that are neither news nor game items are routed by their @view
                    // attribute. Any other value opens nothing.
                    String view = "";
                    if (mNode != null) {
                        view = mNode.valueOf("@view");
                    }
                    if (StringUtils.isValidString(view)) {
                        if (view.equals("bycity")) {
                            intent = Activities.createTrackByCityActivityWithCategory(activity, this, getSiteDomain());
                        } else if (view.equals("bynumber")) {
                            intent = Activities.createTrackByNumberActivityWithCategory(activity, this, getSiteDomain());
                        }
                    }
                }
            }

            if (intent != null) {
                // This runs after the branch-specific extras. Its "feed" value therefore replaces
                // the one put for slideshows, leaving the stored feed without location parameters.
                intentInheritProperties(intent);
                activity.startActivity(intent);
            }
        }

        return (intent != null);
    }

    /**
     * Passes the "title", "feed" and "analytics_hierarchy" properties of this
     * category forward to a new activity.
     * 
     * @param intent The intent used to invoke the new activity.
     */
    public void intentInheritProperties(Intent intent) {
        intent.putExtra("title", getTitle());
        // This passes the stored mFeed, not getFeed(), so the current city, state or zipcode is
        // never appended here.
        intent.putExtra("feed", mFeed);
        intent.putExtra("analytics_hierarchy", mHierarchy);
    }

    public boolean needsParse() {
        // After any parse there is at least one section. An empty list therefore means the
        // category has never been parsed.
        if (mRefresh || mSections == null || mSections.size() == 0) {
            return true;
        }

        return false;
    }

    public int getLayoutResource() {
        // The no-headline layout has no headline view, which populate() checks for.
        if (StringUtils.isValidString(getDateline()) || StringUtils.isValidString(getHeadline())) {
            return R.layout.category_item;
        }
        return R.layout.category_item_noheadline;
    }

    public ItemWrapper newViewWrapperForRow(View row, ListView listView) {
        boolean asStencil = (getSuperContentType() == CONTENT_TYPE_MORE);
        return new CategoryWrapper(row, this.getClass().getName(), asStencil, listView);
    }

    /** Marks this category for re-parsing, except for the More category. */
    public void refresh() {
        // More is excluded because parseCategories() returns early for it and could not rebuild
        // its sections.
        if (mContentType != CONTENT_TYPE_MORE) {
            mRefresh = true;
        }
    }

    /**
     * Within the weather content type, determines whether the current city or state
     * is the same that is being used, and fires off a refresh event if necessary
     * (i.e. calls refresh()).
     * 
     * @param inCity The city.
     * @param inState A two-letter state abbreviation.
     * @return Indicates whether a refresh event was fired.
     */
    public Boolean setCityState(String inCity, String inState) {
        Boolean changed = false;

        if (inCity != null && inState != null) {
            // Nothing changes unless both city and state are non-null. A null in either argument
            // keeps the stored location and returns false.
            changed = (!inCity.equals(mLocation.city) || !inState.equals(mLocation.state));
        }

        if (changed) {
            mLocation.city = inCity;
            mLocation.state = inState;

            refresh();
        }

        return changed;
    }

    /**
     * Within the weather or local.mobile content types, determines whether the current zipcode
     * is the same that is being used, and fires off a refresh event if necessary
     * (i.e. calls refresh()).
     * 
     * @param inZipcode The zipcode.
     * @return Indicates whether a refresh event was fired.
     */
    public Boolean setZipcode(String inZipcode) {
        Boolean changed = false;

        if (inZipcode != null) {
            // A null zipcode keeps the stored one and returns false.
            changed = (!inZipcode.equals(mLocation.zipcode));
        }

        if (changed) {
            mLocation.zipcode = inZipcode;

            refresh();
        }
        return changed;
    }

    /** For dialog boxes only. */
    public int getZipcodePromptID() {
        return (mContentType == Category.CONTENT_TYPE_MOVIES ? R.string.select_theatres_at : R.string.select_gas_at);
    }

    public Boolean usesCityState() {
        return mContentType == CONTENT_TYPE_WEATHER;
    }

    public Boolean usesZipcode() {
        return mContentType == CONTENT_TYPE_MOVIES || mContentType == CONTENT_TYPE_GAS_PRICES;
    }

    /**
     * After parsing a <code>Category</code>, retrieve the feed's nodes for future use.
     * 
     * @return a list of <code>Node</code>s, or NULL if no leaf nodes were parsed.
     */
    private List<Node> getFeedNodes() {
        return mFeedNodes;
    }

    /**
     * Inserts a new category into the current section.
     * 
     * @param inSection
     * @param inCategory
     */
    private void addCategory(Section inSection, Category inCategory) {
        if (inCategory != null) {
            // set the category hierarchy to be that of its parent, if it is null
            if (inCategory.mHierarchy == null && mHierarchy != null) {
                inCategory.mHierarchy = mHierarchy;
            }

            // handle special case for weather, these categories inherit the current location
            if (getContentType() == Category.CONTENT_TYPE_WEATHER) {
                inCategory.setZipcode(mLocation.zipcode);
                inCategory.setCityState(mLocation.city, mLocation.state);
            }

            inSection.addCategory(inCategory);
        }
    }

    /**
     * Add the currently selected city and state or zip code, if available, to the URL.
     * 
     * @param inUrlStr URL to add the location to
     */
    private String addLocationToURLIfNeeded(String inUrlStr) {
        String returnStr = inUrlStr;
        // City and state take precedence over zipcode, and both must be present. The values are
        // escaped and appended with "&", so the URL must already have a query string. For example,
        // "f.jsp?t=1" becomes "f.jsp?t=1&zipcode=12345".
        if (StringUtils.isValidString(mLocation.city) && StringUtils.isValidString(mLocation.state)) {
            returnStr = String.format("%s&city=%s&state=%s", inUrlStr, StringUtils.escapeForURL(mLocation.city), StringUtils.escapeForURL(mLocation.state));
        } else if (StringUtils.isValidString(mLocation.zipcode)) {
            returnStr = String.format("%s&zipcode=%s", inUrlStr, StringUtils.escapeForURL(mLocation.zipcode));
        }
        return returnStr;
    }

    private boolean feedContainsString(String findIn) {
        if (!StringUtils.isValidString(mFeed)) {
            return false;
        }
        return StringUtils.stringContains(mFeed, findIn, true);
    }

    /** Same implementation as the one in <code>Document</code>; added to reduce the number of root null checks. */
    private Node selectSingleNode(String inName) {
        return (mNode != null ? mNode.selectSingleNode(inName) : null);
    }

    private String getVideoURLStr() {
        return (mNode != null ? mNode.valueOf("video") : "");
    }

    /**
     * Parse the category items, either from the feed this category points to
     * or, if there is no feed, from the children of this category's node.
     */
    private void parseCategories() {
        if (mContentType == CONTENT_TYPE_MORE) {
            return; //This is done by the "More..." constructor because it can only be done after the other categories exist
        }

        LocalWireless lw = LocalWireless.getInstance();
        LocalNews ln = LocalNews.getInstance();

        mRefreshTime = new Date();

        // Sections are replaced before the read. If the read fails or returns nothing, the
        // category ends up with one empty section.
        mSections = Lists.newArrayList();

        Section currentSection = new Section();

        String feed = getFeed();
        if (StringUtils.isValidString(feed)) {     //Parse the feed entries
            Document doc = lw.readFeed(getSiteDomain(), feed, null);
            if (doc != null) {
                mFeedDoc = doc;

                // Both values are overwritten on every successful read. An absent attribute yields
                // an empty string, which replaces a hierarchy set by the constructor.
                mHierarchy = doc.valueOf("/lsn/@hierarchy");  //used for analytics
                mPagename = doc.valueOf("/lsn/@pagename");

                //The feed may name the site it actually came from
                String overridenSiteDomain = doc.valueOf("/lsn/@site");
                if (StringUtils.isValidString(overridenSiteDomain)) {
                    // The override holds for the rest of this parse. Children created after it
                    // receive the feed's domain.
                    mSiteDomain = overridenSiteDomain;
                }

                Log.debug(TAG, "Parsing categories...");
                Log.debug(TAG, "...current site domain is %s", getSiteDomain());

                List<Node> nodes = doc.selectNodes("/lsn/site/categories/*");
                if (nodes.size() > 0) {
                    NewsCategory newsCategory;
                    Category category;
                    
                    for (Node node : nodes) {
                        category = null;

                        if (node.getName().equals("category")) {
                            // Ad categories are skipped entirely when banners are suppressed, and
                            // also when they have no content.
                            if (StringUtils.stringsAreEqual(node.valueOf("@type"), "ad")) {
                                if (ln.getSuppressAdBanners()) {
                                    continue;
                                }
                                Log.debug(TAG, "...creating AdCategory with site=%s", getSiteDomain());
                                AdCategory adCategory = new AdCategory(node, mContentType, getSiteDomain());  //Inherit the parent
                                if (adCategory.hasContent()) {
                                    category = adCategory;
                                }
                            } else {
                                Log.debug(TAG, "...creating %sCategory with site=%s", ContentType.getName(mContentType), getSiteDomain());
                                category = new Category(node, mContentType, getSiteDomain());  //Inherit the parent
                            }

                            if (category != null) {
                                addCategory(currentSection, category);
                            }
                        } else if (node.getName().equals("news")) {
                            Log.debug(TAG, "...creating NewsCategory with site=%s", getSiteDomain());
                            newsCategory = new NewsCategory(node, getSiteDomain());
                            addCategory(currentSection, newsCategory);
                        } else if (node.getName().equals("game")) {
                            Log.debug(TAG, "...creating GameCategory with site=%s", getSiteDomain());
                            GameCategory gameCategory = new GameCategory(node, getSiteDomain());
                            addCategory(currentSection, gameCategory);
                        } else if (node.getName().equals("section")) {

                            //Add the previous section, if it contained data
                            if (currentSection.getCategories().size() != 0) {
                                mSections.add(currentSection);
                            }

                            Node title_node = node.selectSingleNode("./title");
                            Assert.condition(title_node != null, "expected <section title=");
                            String textcolor = title_node.valueOf("@textcolor");
                            String title = title_node.getStringValue();
                            currentSection = new Section();
                            currentSection.setAttribute("title", title);
                            currentSection.setAttribute("textcolor", textcolor);

                            Node more_node = node.selectSingleNode("more");
                            if (more_node != null) {
                                title = more_node.valueOf("@title");
                                Assert.condition(title != null, "expected <more title=");
                                currentSection.setAttribute("more_title", title);

                                textcolor = more_node.valueOf("@textcolor");
                                Assert.condition(textcolor != null, "expected <more textColor=");
                                currentSection.setAttribute("more_textcolor", textcolor);

                                String moreFeed = more_node.valueOf("@feed");
                                Assert.condition(moreFeed != null, "expected <more feed=");
                                currentSection.setAttribute("more_feed", moreFeed);

                                // This is the raw mSiteDomain and may be null; getSiteDomain() is
                                // not used here.
                                currentSection.setAttribute("more_domain", mSiteDomain);
                            }
                        }
                    }

                    // Set whenever category nodes were found, even if every one was a skipped ad
                    // or a section.
                    mCategoryTypeString = "category";
                } else {
                    nodes = doc.selectNodes("/lsn/site/news");
                    if (nodes.size() > 0) {
                        Log.debug(TAG, "...found %d news nodes", nodes.size());

                        NewsCategory category;
                        for (Node node : nodes) {
                            Log.debug(TAG, "...creating NewsCategory with site=%s", getSiteDomain());

                            category = new NewsCategory(node, getSiteDomain());
                            // Added directly, as in the node branch, so no hierarchy or location
                            // is copied to the child.
                            currentSection.addCategory(category);
                        }

                        mCategoryTypeString = "news";
                    } else { //If not, this is a leaf node
                        Log.debug(TAG, "...processing a leaf node for %s", mName);
                        nodes = doc.selectNodes("/lsn/site/*");
                        if (nodes.size() > 0) {
                            // Every child of site is kept in mFeedNodes, but only the first
                            // child's name sets the type.
                            Node node = nodes.get(0);  //The first node determines the type

                            mCategoryTypeString = node.getName(); //e.g. radar, slideshow
                            Log.debug(TAG, "...categoryType = %s", mCategoryTypeString);

                            mFeedNodes = nodes;
                        } else {
                            Node node = doc.selectSingleNode("/lsn/error");
                            if (node != null) {
                                // An error element is handed to the app's error handling when the
                                // feed has no other usable content.
                                LocalNews.getInstance().handleError(node, true);
                            }
                        }
                    }
                }
            }

        } else {                          //Process the items
            // This branch is reached only when the feed is empty, and it requires mNode to be
            // non-null.
            List<Node> categories = mNode.selectNodes("./subcategory");
            if (categories.size() > 0) {
                Log.debug(TAG, "...processing %d subcategories for %s", categories.size(), mName);
                Category category;
                for (Node node : categories) {
                    Log.debug(TAG, "...creating Category with site=%s", getSiteDomain());

                    // Children here are added directly rather than through addCategory(). They do
                    // not inherit mHierarchy or the weather location.
                    category = new Category(node, getContentType(), getSiteDomain());
                    currentSection.addCategory(category);
                }

                mCategoryTypeString = "subcategory";
            } else {
                categories = mNode.selectNodes("./news");
                if (categories.size() > 0) {
                    NewsCategory category;
                    for (Node node : categories) {
                        Log.debug(TAG, "...creating NewsCategory with site=%s", getSiteDomain());

                        category = new NewsCategory(node, getSiteDomain());
                        currentSection.addCategory(category);
                    }

                    mCategoryTypeString = "news";
                } else {
                    Log.debug(TAG, "...processing a leaf node for %s", mName);
                    categories = mNode.selectNodes("./*");
                    if (categories.size() > 0) {
                        Node node = categories.get(0);

                        //The first child node determines the type
                        mCategoryTypeString = node.getName();
                        mFeedNodes = categories;
                    }
                }
            }
        }

        mSections.add(currentSection);

        // The flag is cleared even when the read failed, so no reparse happens until refresh() is
        // called again.
        mRefresh = false;   //Done
    }

    /**
     * Within the ListView object, each row may contain one or more other 
     * controls, e.g. TextView, ImageView, etc. This class is responsible 
     * for filling in a row for a category.
     * 
     */
    private class CategoryWrapper extends ItemWrapper {
        /**
         * True for children of More, whose loaded icons are turned into alpha masks.
         */
        private final boolean mAsStencil;
        private final ListView mListView;

        CategoryWrapper(View item, String className, boolean asStencil, ListView listView) {
            super(item, className);

            mAsStencil = asStencil;
            mListView = listView;
        }

        @Override
        public void populate() {
            ImageView image = (ImageView) getItem().findViewById(R.id.icon);
            String iconURLStr = getIconURLStr();
            if (StringUtils.isValidString(iconURLStr)) {
                int width = getIconWidth();
                int height = getIconHeight();

                if (width > 0 && height > 0) {
                    image.setVisibility(View.VISIBLE);

                    String url = LocalWireless.getInstance().getURLStringForIcon(getSiteDomain(), iconURLStr);
                    image.setTag(url);

                    AsyncImageLoader imageLoader = AsyncImageLoader.getInstance();
                    // The loader either returns a cached drawable at once or returns null and
                    // calls back later. The callback looks the view up by tag rather than using
                    // the captured view. If the row has been reused for another URL by then, no
                    // view carries this tag and the result is dropped.
                    Drawable cachedImage = imageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
                        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                            ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
                            if (imageViewByTag != null) {
                                // For children of More whose icon failed to load, a built-in icon
                                // for known types is used instead. Link types get none.
                                if (imageDrawable == null && getSuperContentType() == CONTENT_TYPE_MORE) {
                                    if (!ContentType.getName(getContentType()).equals(ContentType.UNKNOWN_CONTENT_TYPE_NAME) && getContentType() != CONTENT_TYPE_LINK) {
                                        setImage(imageViewByTag, ContentType.getIconForContentType(getContentType()));
                                    }
                                } else {
                                    setImage(imageViewByTag, imageDrawable);
                                }
                                // The tag is cleared once the image is set, so a later callback
                                // for the same URL finds no view.
                                imageViewByTag.setTag(null);
                            }
                        }
                    });

                    if (cachedImage != null) {
                        setImage(image, cachedImage);
                    } else {
                        // This is shown until the callback supplies the loaded image.
                        image.setImageResource(R.drawable.ic_menu_refresh);  //Placeholder for loading image
                    }
                } else {
                    // INVISIBLE keeps the icon's space, so rows stay aligned.
                    image.setVisibility(View.INVISIBLE);
                }
            } else {
                int width = getIconWidth();
                int height = getIconHeight();

                // Without a URL, a built-in type icon is shown only when the feed gives a size,
                // the type is known, and it is not a link.
                if (width > 0 && height > 0 && !ContentType.getName(getContentType()).equals(ContentType.UNKNOWN_CONTENT_TYPE_NAME) && getContentType() != CONTENT_TYPE_LINK) {
                    image.setImageDrawable(ContentType.getIconForContentType(getContentType()));
                }
            }

            TextView title = (TextView) getItem().findViewById(R.id.title);
            title.setText(getTitle());
            title.setTextColor(getTitleColor());

            String headline = StringUtils.unescapeForHTML(getHeadline());

            TextView headlineView = (TextView) getItem().findViewById(R.id.headline);
            if (headlineView != null) {
                String dateline = getDateline();
                if (StringUtils.isValidString(dateline)) {
                    // The dateline is prefixed with four spaces of separation. For dateline "Mon"
                    // and headline "Storm" the text is "Mon    Storm", 12 characters long. The
                    // headline color spans 0..12, and the dateline color is laid over 0..3.
                    headline = dateline + "    " + headline;
                    headlineView.setText(headline, TextView.BufferType.SPANNABLE);
                    Spannable spannable = (Spannable) headlineView.getText();
                    spannable.setSpan(new ForegroundColorSpan(getHeadlineColor()), 0, headline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(getDatelineColor()), 0, dateline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    headlineView.setText(headline);
                }
            }

            // If category has news, slide show or video, then set appropriate icon for each.
            Resources resources = LocalNews.getInstance().getContext().getResources();
            Drawable top = null, bottom = null;
            // This requires a category with a node; has_news and the other flags are read from it.
            Node node = getNode();

            // has_news takes precedence over the other flags. Otherwise slideshow goes on top, and
            // video goes on top or below it.
            if (node.valueOf("@has_news").length() > 0) {
                top = resources.getDrawable(R.drawable.has_news);
            } else {
                if (node.valueOf("@has_slideshow").length() > 0) {
                    top = resources.getDrawable(R.drawable.has_slideshow);
                }
                if (node.valueOf("@has_video").length() > 0) {
                    Drawable video = resources.getDrawable(R.drawable.has_video);
                    if (top == null) {
                        top = video;
                    } else {
                        bottom = video;
                    }
                }
            }

            image = (ImageView) getItem().findViewById(R.id.disclosure_top);
            image.setImageDrawable(top);
            image = (ImageView) getItem().findViewById(R.id.disclosure_bottom);
            image.setImageDrawable(bottom);

            ImageView disclosure = (ImageView) getItem().findViewById(R.id.disclosure);

            //Is this a NewsCategory element that is empty?
            if (Category.this instanceof NewsCategory && !StringUtils.isValidString(getDesc()) && !StringUtils.isValidString(getVideoURLStr())) {
                disclosure.setImageDrawable(null);
            } else {
                disclosure.setImageResource(R.drawable.disclosure);
            }
        }

        /**
         * Assign an image to the specified image view instance. If the node
         * defines a textcolor attribute for the "&lt;type&gt;" tag, such as 
         * &lt;type textcolor="000000"&gt;Featured&lt;/type&gt;, render the text 
         * at the bottom for the image at the specified color.
         * <p>
         * Otherwise, with mAsStencil == TRUE and a non-NULL drawable, the drawable is
         * rendered into an 8-bit alpha bitmap instead of 32-bit ARGB; in all other
         * cases the drawable is assigned as is.
         * 
         * @param inImageView The ImageView instance which will be affected.
         * @param inDrawable The image to assign to <code>inImageView</code>.
         */
        public void setImage(ImageView inImageView, Drawable inDrawable) {
            Node node = getNode().selectSingleNode("type");

            if (node != null && inDrawable != null) {
                // The drawable is set first. If its size is not positive, it stays without a
                // label.
                inImageView.setImageDrawable(inDrawable);
                String typeTextColorStr = node.valueOf("@textcolor");

                if (StringUtils.isValidString(typeTextColorStr)) {
                    HNColor typeColor = HNColor.getColorFromHexString(typeTextColorStr);

                    int w = inDrawable.getIntrinsicWidth();
                    int h = inDrawable.getIntrinsicHeight();

                    if (w > 0 && h > 0) {
                        Bitmap drawing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(drawing);

                        inDrawable.setBounds(new Rect(0, 0, w, h));
                        inDrawable.draw(canvas);

                        Paint paint = new Paint();
                        paint.setColor(typeColor.toNativeColor());
                        // Text is 22% of the image width. For example, a 100-pixel wide icon gets
                        // 22-pixel text, centered, with its baseline 4 pixels above the bottom.
                        paint.setTextSize(w * 0.22f);

                        String typeStr = node.getStringValue();
                        float textWidth = paint.measureText(typeStr);

                        canvas.drawText(typeStr, (w - textWidth) / 2, h - 4, paint);
                        inImageView.setImageBitmap(drawing);
                    }
                }
            } else if (mAsStencil && inDrawable != null) {
                // There is no size check here. Bitmap.createBitmap throws for a non-positive width
                // or height, so the drawable needs an intrinsic size.
                int w = inDrawable.getIntrinsicWidth();
                int h = inDrawable.getIntrinsicHeight();
                // ALPHA_8 keeps only the alpha channel of the drawn icon.
                Bitmap drawing = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8);
                Canvas canvas = new Canvas(drawing);

                inDrawable.setBounds(new Rect(0, 0, w, h));
                inDrawable.draw(canvas);

                inImageView.setImageDrawable(new BitmapDrawable(drawing));
            } else {
                inImageView.setImageDrawable(inDrawable);
            }
        }
    }

}
