/*
 * Collects per-screen analytics values and sends them through one or more measurement accounts
 * built on AppMeasurement. A static map of account parameter sets, keyed by account type, starts
 * with one built-in set and can be rebuilt from the site configuration by configureWithNode. Each
 * Analytics instance turns every parameter set of a known type into an account object when it is
 * constructed, then the caller fills in page name, hierarchy, tab name and similar values. On
 * track(), each selected account gathers shared time and domain values, lets its subclass copy the
 * screen values into AppMeasurement fields, and sends the hit.
 */
package com.garrivan.localnews41.analytics;

import android.app.Application;

import com.google.common.collect.Maps;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.ContentProvider;
import com.garrivan.localnews41.LocalNews;
import com.garrivan.localnews41.LocalWireless;
import com.omniture.AppMeasurement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Node;

/***********************************************************************************************************************
 * Encapsulates site omniture accounts. Loads omniture account data from the site configuration, and provides an API.
 * Uses Omniture's AppMeasurement framework to connect to the actual omniture accounts.
 **********************************************************************************************************************/
public class Analytics
{
////////////////////////////////////////////////////////////////////////////////////////////////////
// METADATA
////////////////////////////////////////////////////////////////////////////////////////////////////
   private static final String ANALYTICS_TAG            = "LSN-Analytics";
   /**
    * Fallback hierarchy used when neither the instance nor the configuration supplies one, and on
    * the options page for the non-OEM build.
    */
   public  static final String DEFAULT_HIERARCHY        = "lsn,android_app,index";

   /**
    * Which of these two suites is chosen depends only on LocalNews.useAnalyticsDevAccount(),
    * through getDefaultReportSuite().
    */
   private static final String DEFAULT_REPORT_SUITE     = "lsnmglobal";
   private static final String DEFAULT_REPORT_SUITE_DEBUG= "lsnmdev";

   private static final boolean VALIDATE_PARAMS         = true;     // toggle for param validation
   /**
    * While this is false, shouldTrackAccount lets only the account whose type matches
    * LsnAccount.TYPE send hits.
    */
   public static final boolean ANALYTICS_MULTI_TRACKING = false;    // toggle for multitrack
////////////////////////////////////////////////////////////////////////////////////////////////////
// MEMBERS
////////////////////////////////////////////////////////////////////////////////////////////////////

   // reflects account setup from the site conf
   private static final Map<String, Map<String,String>> sAccountParams = Maps.newHashMap();

   // defaults, overridable by the site conf
   private static String sDefaultReportSuite = getDefaultReportSuite();
   /**
    * Both defaults are static, so configureWithNode changes them for every instance, including
    * ones already created.
    */
   private static String sDefaultHierarchy = getDefaultHierarchy();

   // per-screen params
   private String mContentType = "";
   /**
    * Hierarchies are comma-separated lists such as "lsn,android_app,index", which
    * getHierarchyContext, setTypeFromHierarchy and several accounts split on commas.
    */
   private String mHierarchy = ""; // hier1
   private String mImageRank = "";
   private String mPageName = "";
   private String mPageURL = ""; // pageURL
   private String mSlideshowName = "";
   private String mSponsorNameTop = ""; // 17
   private String mSponsorNameBottom = ""; // 18
   private String mStoryID = "";
   private String mTabName = "";

   /**
    * When true, getHierarchyContext rewrites the hierarchy, OmnitureAccount.track replaces the
    * report suite, and accounts other than the lsn one are never tracked.
    */
   private boolean mOnOptionsPage = false;

   /**
    * Accounts are keyed by their type string, so an instance holds at most one account per type.
    */
   private final AccountFactory mAccountFactory = new AccountFactory();
   private final Map<String, Account> mAccounts = Maps.newHashMap();
   private final Application mApplication;


   /*
    * Required Paramters
    * not unique per page
    *
    * type - account type. must have corresponding account class implemented
    * suite
    * namespace
    * dc
    * trackingServer
    */
   static {
      // Built-in parameter set so that an lsn account exists even if configureWithNode is never
      // called.
      Map<String, String> params = Maps.newHashMap();
      params.put("type", "lsn");
      params.put("suite", getDefaultReportSuite());
      params.put("namespace", "lsnmobile");
      params.put("dc", "122");
      params.put("trackingServer", "m.tracking-host.example");

      // Clearing first keeps the map holding just this one set when the class is initialised.
      clearAccountParams();
      addAccountParams(params);
   }


   /***************************************************************************************************************** 
    * constructor
    ****************************************************************************************************************/
   public Analytics(final Application inApplication)
   {
      // Accounts are built from whatever parameter sets exist at this moment, so configureWithNode
      // must run before construction for its accounts to appear here.
      mApplication = inApplication;

      // make a default hierarchy, in case the user doesn't finish setting it like it wanted to.
      this.setHierarchy(sDefaultHierarchy);

      // initialize accounts
      for(final Map<String, String>params : sAccountParams.values()) {
         // createAccount returns null for a type the factory does not recognise, and such sets are
         // skipped.
         final Account account = this.createAccount(params);

         if (account != null) {
            this.addAccount(account);
         }
      }
   }

   /*
    * GETTERS AND SETTERS 
    */
   public String getContentType() { return mContentType; }
   /**
    * Every string setter maps null to "", so getters never return null and the accounts can call
    * string methods on the values directly.
    */
   public void setContentType(final String inValue) { mContentType = (inValue == null) ? "" : inValue; }
   public String getHierarchy() { return mHierarchy; }
   public void setHierarchy(final String inValue) { mHierarchy = (inValue == null) ? "" : inValue; }
   public String getImageRank() { return mImageRank; }
   public void setImageRank(final String inValue) { mImageRank = (inValue == null) ? "" : inValue; }
   public String getPageName() { return mPageName; }
   public void setPageName(final String inValue) { mPageName = (inValue == null) ? "" : inValue; }
   public String getPageURL() { return mPageURL; }
   public void setPageURL(final String inValue) { mPageURL = (inValue == null) ? "" : inValue; }
   public String getSlideshowName() { return mSlideshowName; }
   public void setSlideshowName(final String inValue) { mSlideshowName = (inValue == null) ? "" : inValue; }
   public String getSponsorNameTop() { return mSponsorNameTop; }
   public void setSponsorNameTop(final String inValue) { mSponsorNameTop = (inValue == null) ? "" : inValue; }
   public String getSponsorNameBottom() { return mSponsorNameBottom; }
   public void setSponsorNameBottom(final String inValue) { mSponsorNameBottom = (inValue == null) ? "" : inValue; }
   public String getStoryID() { return mStoryID; }
   public void setStoryID(final String inValue) { mStoryID = (inValue == null) ? "" : inValue; }
   public String getTabName() { return mTabName; }
   public void setTabName(final String inValue) { mTabName = (inValue == null) ? "" : inValue; }
   public boolean onOptionsPage() { return mOnOptionsPage; }
   public void setOnOptionsPage(boolean  inValue) { mOnOptionsPage = inValue; }


   /***************************************************************************************************************** 
    * Configures class properties with values from the local conf file 
    ****************************************************************************************************************/
   public static void configureWithNode(final Node inNode)
   {

      // Reads hierarchy and report suite defaults plus per-account settings from the configuration
      // node, then rebuilds the static parameter map.
      String context = "";

      // load the hierarchy and report suite from the config.
      context = inNode.valueOf("@hierarchy");
      // A missing or blank attribute falls back to the built-in default rather than leaving the
      // default empty.
      if (!StringUtils.isValidString(context))
         context = Analytics.getDefaultHierarchy();
      sDefaultHierarchy = context;
      
      // The report suite read here becomes the suite of the lsn parameter set built below.
      context = inNode.valueOf("@report_suite");
      if (!StringUtils.isValidString(context))
         context = Analytics.getDefaultReportSuite();

      sDefaultReportSuite = context;


      // The site omniture node's hierarchy, when present, overrides the one just read from the
      // given node; otherwise the value set above is kept.
      final Node siteNode = inNode.selectSingleNode("/lsn/site/omniture");
      context = siteNode.valueOf("@hierarchy");
      if (!StringUtils.isValidString(context))
         context = sDefaultHierarchy;
      sDefaultHierarchy = context;


      // add our home brewed account to the account list.
      final Map<String, String> homebrewAccountDetails = Maps.newHashMap();
      homebrewAccountDetails.put("type", LsnAccount.TYPE);
      homebrewAccountDetails.put("suite", Analytics.sDefaultReportSuite);
      homebrewAccountDetails.put("namespace", "lsnmobile");
      homebrewAccountDetails.put("dc", "122");
      homebrewAccountDetails.put("trackingServer", "m.tracking-host.example");

      // clear out the old blank account
      clearAccountParams();
      // Replacing the map drops every previously configured account, so repeated calls do not
      // accumulate stale sets.
      addAccountParams(homebrewAccountDetails);// and re-add the new one


      // Each account element becomes a parameter set; because the map is keyed by type, an element
      // of type "lsn" replaces the built-in set, and a later element replaces an earlier one of
      // the same type.
      final List<Node> accountNodes = inNode.selectNodes("/lsn/site/omniture/account");
      for(final Node accountNode : accountNodes) {
         final Map<String, String> accountDetails = Maps.newHashMap();
         // An unknown type is still stored here, but AccountFactory returns null for it and the
         // constructor drops it.
         String accountType =  accountNode.valueOf("@type");

         // Cast the account details into a map 
         accountDetails.put("type", accountType);
         accountDetails.put("suite", accountNode.valueOf("@suite"));
         accountDetails.put("namespace", accountNode.valueOf("@namespace")); 
         accountDetails.put("dc", accountNode.valueOf("@dc")); 
         accountDetails.put("trackingServer", accountNode.valueOf("@trackingServer")); 

         // add the account
         addAccountParams(accountDetails);
      }
   }


   /***************************************************************************************************************** 
    * Copy constructor
    ****************************************************************************************************************/
   public Analytics(final Analytics inAnalytics)
   {
      // Runs the normal constructor, so the new instance gets fresh accounts and the default
      // hierarchy before these three values are copied; other screen values stay empty.
      this(inAnalytics.mApplication);

      // copy user values over
      this.setHierarchy(inAnalytics.getHierarchy());
      this.setTabName(inAnalytics.getTabName());
      this.setPageURL(inAnalytics.getPageURL());
   }

   /***************************************************************************************************************** 
    * Figures out what the tab name is from the hierarchy. good for default values
    ****************************************************************************************************************/
   public void setTypeFromHierarchy(String inHierarchy)
   {

      // Sets the tab name to the hierarchy segment that follows the first segment ending in
      // "_app", or to "" if there is none.
      String type = "";

      if(StringUtils.isValidString(inHierarchy))
      {

         // split it up and loop.
         String[] hier = inHierarchy.split(",");
         int i = 0;

         for(String section:hier)
         {
            i++;
            // Since i was already incremented, hier[i] is the next segment; for
            // "lsn,android_app,index" the match is at i=2, giving "index", while an "_app" segment
            // in last place fails i < hier.length and yields "".
            if(section.endsWith("_app") && i < hier.length)
            {

               type = hier[i];
               break;
            }
         }
      }

      setTabName(type);
   }

   /***************************************************************************************************************** 
    * sends the tracking data straight to omniture.
    ****************************************************************************************************************/
   public void track()
   {
      // With multitracking off, only the lsn account passes shouldTrackAccount; each account sends
      // a separate hit.
      for(final Account account : mAccounts.values()) {
         if (this.shouldTrackAccount(account)) {
            account.track();
         }
      }
   }

   /***************************************************************************************************************** 
    * Picks the report suite depending on whether the dev account is used
    ****************************************************************************************************************/
   private static String getDefaultReportSuite() {
      // Used both for the static default and by every account when the dev account flag is set.
      final LocalNews ln = LocalNews.getInstance();
      final boolean useDebugReportSuite = ln.useAnalyticsDevAccount();
      return useDebugReportSuite?DEFAULT_REPORT_SUITE_DEBUG:DEFAULT_REPORT_SUITE;
   }
   private static String getDefaultHierarchy() {
      return DEFAULT_HIERARCHY;
   }

   /**
    * Two-letter code sent by the lsn and abc account types, chosen by whether the app is an OEM
    * build.
    */
   private static String getCarrierCode() {
      final LocalNews ln = LocalNews.getInstance();
      return (ln.isOEM()) ? "OA" : "AD";
   }

   private static void clearAccountParams() {
      sAccountParams.clear();
   }

   /**
    * A parameter set with the same type replaces the previous one.
    */
   private static void addAccountParams(final Map<String, String> inParams) {
      validateParams( inParams);
      final String type = inParams.get("type");
      sAccountParams.put(type, inParams);
   }

   private static void validateParams(final Map<String, String> inParams) {
   } 

   private static boolean multiTrackingEnabled() {
      return ANALYTICS_MULTI_TRACKING;
   }

   private Account createAccount(final Map<String, String> inParams) {
      return mAccountFactory.createAccount(mApplication, inParams);
   }

   private void addAccount(final Account inAccount) {
      mAccounts.put(inAccount.getType(), inAccount);
   }

   /**
    * True for the lsn account in every case; other types only when multitracking is on and the
    * screen is not the options page.
    */
   private boolean shouldTrackAccount(final Account inAccount) {
      return (this.multiTrackingEnabled() && !this.onOptionsPage())
         || inAccount.getType().equals(LsnAccount.TYPE);
   }

   /**
    * Uses the instance hierarchy, or the static default when it is blank; on the options page the
    * hierarchy is rewritten as below.
    */
   private String getHierarchyContext() {
      final String defaultHierarchy = Analytics.sDefaultHierarchy;
      String newHierarchy = this.getHierarchy();
      if (!StringUtils.isValidString(this.getHierarchy())) {
         newHierarchy = defaultHierarchy;
      }

      LocalNews ln = LocalNews.getInstance();

      // Own hierarchy present: for non-OEM builds the first segment is swapped for "lsn", e.g.
      // "abc,android_app,settings" becomes "lsn,android_app,settings"; without a comma it is kept.
      // Own hierarchy blank: OEM uses the configured default, others the constant.
      if (this.onOptionsPage()){
         if(StringUtils.isValidString(this.getHierarchy())){
            if(!ln.isOEM() && this.getHierarchy().indexOf(',') >= 0)
               // Assuming separation is after account heir
               newHierarchy = "lsn"+this.getHierarchy().substring(this.getHierarchy().indexOf(','));
         }
         else
            newHierarchy = ln.isOEM() ? defaultHierarchy : DEFAULT_HIERARCHY;         
      }

      return newHierarchy;
   }


   /********************************************************************************************************** 
    * Object to prepare a track call for the tribune+android analytics
    **********************************************************************************************************/
   private class TribuneAccount extends OmnitureAccount
   {
      public static final String TYPE = "tribune";
      public static final String DEBUG_REPORT_SUITE = "mobile.dev_na";

      public TribuneAccount(final Application inApplication, final Map<String, String> inParams)
      {
         super(inApplication, inParams);
      }

      @Override
      public String getType()   { return TribuneAccount.TYPE; }

      @Override
      public String getDebugReportSuite() { return TribuneAccount.DEBUG_REPORT_SUITE; }

      @Override
      protected void setupTracking()
      {
         final LocalNews ln = LocalNews.getInstance();

         mOmniture.pageName = Analytics.this.getPageName();
         // The channel is "home" followed directly by the middle segments;
         // "lsn,android_app,news,local,index" gives "homenews,local", four segments give "home"
         // plus the third, and three or fewer give just "home".
         final StringBuilder builtChannel = new StringBuilder("home");

         final String[] heirArray = Analytics.this.getHierarchyContext().split(",");
         if (heirArray.length > 3) {
            // Adds all except for first two and last element of hierarchy to channel
            for (int i = 2; i < heirArray.length - 1; i++) {
               builtChannel.append(heirArray[i]);
               if (i < heirArray.length - 2) {
                  builtChannel.append(",");
               }
            }
         }
         mOmniture.channel = builtChannel.toString();
         // The whole comma-separated hierarchy context is embedded after "mobile.".
         mOmniture.server = String.format("mobile.%s", Analytics.this.getHierarchyContext());

         // mTime, mDayTypeWeek and mDayOfTheWeek are filled by OmnitureAccount.track just before
         // setupTracking runs.
         mOmniture.prop1 = mTime;
         mOmniture.prop2 = mDayTypeWeek;
         mOmniture.prop3 = mDayOfTheWeek;
         mOmniture.prop5 = Analytics.this.getStoryID(); 
         mOmniture.prop6 = "OF";
         mOmniture.prop7 = "app";
         mOmniture.prop11 = Analytics.this.getImageRank();
         mOmniture.prop12 = Analytics.this.getContentType();
         mOmniture.prop16 = ln.getPlatform();
         mOmniture.prop17 = String.format("AndroidApp version %s", LocalNews.getInstance().getVersionStringWithBuildNumber());

         mOmniture.eVar1 = mTime;

         // Both hierarchy variables receive the tab name, not the hierarchy.
         mOmniture.hier1 = Analytics.this.getTabName();
         mOmniture.hier2 = Analytics.this.getTabName();
      }
   }

   /********************************************************************************************************** 
    * Object to prepare a track call for the dispatch+android analytics
    **********************************************************************************************************/
   private class DispatchAccount extends OmnitureAccount
   {
      public static final String TYPE = "dispatch";
      public static final String DEBUG_REPORT_SUITE = "lsnmdev";

      public DispatchAccount(final Application inApplication, final Map<String, String> inParams)
      {
         super(inApplication, inParams);
      }

      @Override
      public String getType()   { return DispatchAccount.TYPE; }

      @Override
      public String getDebugReportSuite() { return DispatchAccount.DEBUG_REPORT_SUITE; }

      @Override
      protected void setupTracking()
      {

         // Plus signs in page names are turned into spaces before they are sent as page name and
         // prop4.
         String pageName = Analytics.this.getPageName().replace("+"," "); 

         mOmniture.pageName = pageName;
         mOmniture.hier1 = Analytics.this.getHierarchyContext();
         mOmniture.prop4 = pageName;
         mOmniture.prop6 = Analytics.this.getTabName();

         mOmniture.prop12 = mTime;
         mOmniture.prop13 = String.format("AndroidApp %s", LocalNews.getInstance().getVersionStringWithBuildNumber());
         mOmniture.prop21 = mDayOfTheWeek; 
         mOmniture.prop22 = mDayTypeWeek; 
         mOmniture.prop24 = Analytics.this.getContentType();
      }
   }

   /********************************************************************************************************** 
    * Object to prepare a track call for the nexstar+android analytics 
    **********************************************************************************************************/
   private class NexstarAccount extends OmnitureAccount
   {
      public static final String TYPE = "nexstar";
      public static final String DEBUG_REPORT_SUITE = "nexstar-lsn-apptest-1";

      public NexstarAccount(final Application inApplication, final Map<String, String> inParams)
      {
         super(inApplication, inParams);
      }

      @Override
      public String getType()   { return NexstarAccount.TYPE; }

      @Override
      public String getDebugReportSuite() { return NexstarAccount.DEBUG_REPORT_SUITE; }

      @Override
      protected void setupTracking()
      {

         // For a page named "Big Fire" with content type "Story" and domain d, the page name
         // becomes "d/-BigFire"; other content types omit the dash.
         String pageName = Analytics.this.getPageName().replace(" ",""); // remove all spaces
         String sep = StringUtils.stringsAreEqual(Analytics.this.getContentType(),"Story") ? "-" : "";

         mOmniture.pageName = String.format("%s/%s%s", this.mPrimaryDomain, sep, pageName);
         mOmniture.events = "event13";
         mOmniture.hier1 = String.format("%s,%s",this.mPrimaryDomain, Analytics.this.getHierarchyContext()); 
         // prop16 keeps the page name with its spaces, unlike pageName above.
         mOmniture.prop16 = String.format("%s/ %s",this.mPrimaryDomain , Analytics.this.getPageName());
      }
   }

   /********************************************************************************************************** 
    * Object to prepare a track call for the cox+android analytics 
    **********************************************************************************************************/
   private class CoxAccount extends OmnitureAccount
   {
      public static final String TYPE = "cox";
      public static final String DEBUG_REPORT_SUITE = "coxtvdev";

      public CoxAccount(final Application inApplication, final Map<String, String> inParams)
      {
         super(inApplication, inParams);
      }

      @Override
      public String getType()   { return CoxAccount.TYPE; }

      @Override
      public String getDebugReportSuite() { return CoxAccount.DEBUG_REPORT_SUITE; }

      @Override
      protected void setupTracking()
      {
         final LocalWireless lw = LocalWireless.getInstance();
         final LocalNews ln = LocalNews.getInstance();

         // story names have pluses
         String pageName = Analytics.this.getPageName().replace('+', ' ');

         // The content provider's account name fills both hier1 and hier2, and may be "" when
         // there is no content provider.
         mOmniture.pageName = pageName;

         mOmniture.hier1 = this.mAccountName;
         mOmniture.hier2 = this.mAccountName;
         mOmniture.hier3 = Analytics.this.getHierarchyContext();

         // hier 4
         String[] hPieces = Analytics.this.getHierarchyContext().split(",");
         // prop14 is set only when the hierarchy has a fourth segment that is not "index"; e.g.
         // "lsn,android_app,news,weather" gives "weather".
         if(hPieces.length > 3)
         {
            String hier4 = hPieces[3];

            if(!hier4.equals("index"))
               mOmniture.prop14 = hier4;
         }

         mOmniture.prop16 = ln.getPlatform();
         mOmniture.prop24 = Analytics.this.getSlideshowName();      
         mOmniture.prop33 = Analytics.this.getStoryID();  
         // A missing content provider yields an empty station name instead of a null dereference.
         mOmniture.prop42 = (lw.getContentProvider() == null) ? "" : lw.getContentProvider().getStationName();


         // Extra value sent only for one specific OEM id.
         if(ln.getOEMID() == 1001)
            mOmniture.prop54 = "ajc";

      }
   }



   /********************************************************************************************************** 
    * Object to prepare a track call for the ABC+android analytics 
    **********************************************************************************************************/
   private class AbcAccount extends OmnitureAccount
   {
      public static final String TYPE = "abc";
      public static final String DEBUG_REPORT_SUITE = "wdgotv+ HitBoxMLC+dev";

      public AbcAccount(final Application inApplication, final Map<String, String> inParams)
      {
         super(inApplication, inParams);
      }

      @Override
      public String getType()   { return AbcAccount.TYPE; }

      @Override
      public String getDebugReportSuite() { return AbcAccount.DEBUG_REPORT_SUITE; }

      @Override
      protected void setupTracking()
      {
         final LocalWireless lw = LocalWireless.getInstance();

         // pageName looks like .carrier../page title..m/account name.....
         mOmniture.pageName = String.format(".%s../%s..m/%s.....", 
               Analytics.getCarrierCode(),
               Analytics.this.getPageName() ,
               (lw.getContentProvider() == null) ? "" : lw.getContentProvider().getAccountName());

         // Commas become slashes, so "lsn,android_app,index" is sent as "lsn/android_app/index".
         String heirachy = Analytics.this.getHierarchyContext().replaceAll(",", "/");
         mOmniture.hier1 = heirachy;
         // Removes everything from the first run of slashes or spaces onward, e.g. "News/Local"
         // and "News Local" both become "News".
         String channel = Analytics.this.getTabName().replaceAll("[/ ]{1,}(.*)", "");

         mOmniture.channel = channel;
      }
   }


   /********************************************************************************************************** 
    * Object to prepare a track call for the LSN+android analytics 
    **********************************************************************************************************/
   private class LsnAccount extends OmnitureAccount
   {
      public static final String TYPE = "lsn";
      public static final String DEBUG_REPORT_SUITE = "lsnmdev";

      public LsnAccount(final Application inApplication, final Map<String, String> inParams)
      {
         super(inApplication, inParams);
      }

      @Override
      public String getType()   { return LsnAccount.TYPE; }

      @Override
      public String getDebugReportSuite() { return LsnAccount.DEBUG_REPORT_SUITE; }

      @Override
      protected void setupTracking()
      {
         final LocalNews ln = LocalNews.getInstance();
         // Page name is sent twice, as pageName and prop4, after plus signs become spaces.
         String pageName = Analytics.this.getPageName().replace("+"," "); // replaces + with space

         mOmniture.pageName = pageName; // page name
         mOmniture.hier1 = Analytics.this.getHierarchyContext();
         mOmniture.events = "event2";
         mOmniture.prop4 = pageName;
         mOmniture.prop5 = "app";
         mOmniture.prop6 = Analytics.this.getTabName();

         final String appVerString = String.format("AndroidApp %s", LocalNews.getInstance().getVersionStringWithBuildNumber());
         mOmniture.prop12 = mTime;
         mOmniture.prop13 = appVerString;

         // Carrier code "OA" or "AD" depends on whether the app is an OEM build.
         mOmniture.prop14 = Analytics.this.getCarrierCode();
         mOmniture.prop15 = ln.getPlatform();
         mOmniture.prop17 = Analytics.this.getSponsorNameTop();
         mOmniture.prop18 = Analytics.this.getSponsorNameBottom();
         mOmniture.prop20 = ln.getCurrentLanguage();
         mOmniture.prop21 = mDayOfTheWeek;
         mOmniture.prop22 = mDayTypeWeek;
         mOmniture.prop23 = Analytics.this.getImageRank();
         mOmniture.prop24 = Analytics.this.getContentType();
      }
   }

   /********************************************************************************************************** 
    * Interface for an omniture account 
    **********************************************************************************************************/
   private interface Account
   {
      /**
       * Type string must match the key used in the parameter map so that addAccount stores one
       * account per type.
       */
      public String getType();
      public String getDebugReportSuite();
      public void track();
   }


   /**
    * Shared base that owns one AppMeasurement object per account and runs the common steps of each
    * hit before delegating to setupTracking.
    */
   private abstract class OmnitureAccount implements Account {
      protected final AppMeasurement mOmniture;

      // per-track values shared with the account subclasses
      protected String mPrimaryDomain;
      protected String mDayOfTheWeek;
      protected String mDayTypeWeek;
      protected String mTime;

      protected String mAccountName;

      /**
       * Connection settings come from the parameter set; missing keys leave the matching
       * AppMeasurement fields null.
       */
      public OmnitureAccount(final Application inApplication, final Map<String, String> inParams) {
         final LocalNews ln = LocalNews.getInstance();
         mOmniture = new AppMeasurement(inApplication);
         mOmniture.debugTracking = false;
         mOmniture.visitorNamespace = inParams.get("namespace");
         mOmniture.dc = inParams.get("dc");
         mOmniture.trackingServer = inParams.get("trackingServer");
         // Secure and plain tracking use the same server.
         mOmniture.trackingServerSecure = mOmniture.trackingServer;
         // With the dev flag set, the configured suite is ignored in favour of the built-in dev
         // suite.
         mOmniture.account = ln.useAnalyticsDevAccount() ? 
            Analytics.getDefaultReportSuite() : inParams.get("suite");
      }

      /**
       * Final so every subclass gets the same order: shared values first, then setupTracking, then
       * the options-page suite override, then sending.
       */
      public final void track() {
         final LocalWireless lw = LocalWireless.getInstance();
         final LocalNews ln = LocalNews.getInstance();

         // pull out the primary domain
         mPrimaryDomain = lw.getDefaultDomain();

         // Set up time variables used by most accounts
         final SimpleDateFormat formatter_day = new SimpleDateFormat ("EEEE", Locale.US);
         // Day name uses Locale.US so the "Sat"/"Sun" test below works on any device language.
         final Date date = new Date();
         mDayOfTheWeek = formatter_day.format(date); // dayOfTheWeek

         mDayTypeWeek = "Week Day"; // dayTypeWeek
         if (mDayOfTheWeek.startsWith("Sat") ||  mDayOfTheWeek.startsWith("Sun")) {
            mDayTypeWeek = "Weekend";
         }

         // round the time down to the quarter hour
         final Calendar rightNow = Calendar.getInstance();
         // Rounds down to the quarter hour, e.g. 10:37:22 becomes 10:30:00 and is formatted
         // "10:30AM"; subtracting the remainder never crosses into the previous hour.
         final int unroundedMinutes = rightNow.get(Calendar.MINUTE);
         final int mod = unroundedMinutes % 15;
         rightNow.add(Calendar.MINUTE, - mod );
         rightNow.set(Calendar.SECOND, 0);
         rightNow.set(Calendar.MILLISECOND, 0);

         final SimpleDateFormat formatter = new SimpleDateFormat ("hh:mmaa", Locale.US);
         mTime = formatter.format( rightNow.getTime() );

         // Page URL is set here for every account, so subclasses do not set it themselves.
         mOmniture.pageURL = Analytics.this.getPageURL();

         mAccountName = "";
         final ContentProvider contentProvider = lw.getContentProvider();
         if (contentProvider != null) {
            mAccountName = lw.getContentProvider().getAccountName(); // account name
         }

         // Must run after the time and account-name fields are filled, since subclasses read them.
         this.setupTracking();

         // Runs after setupTracking so it wins over any suite value; OEM builds without the dev
         // flag use the configured suite, all others the built-in default for the current dev
         // setting.
         if (Analytics.this.onOptionsPage())
         {
            if(ln.isOEM() && !ln.useAnalyticsDevAccount())
               mOmniture.account = Analytics.sDefaultReportSuite; 
            else
               mOmniture.account = Analytics.getDefaultReportSuite();
         }

         // The AppMeasurement object keeps its field values between calls, so values a subclass
         // sets only conditionally can persist into later hits.
         mOmniture.track();
      }

      protected abstract void setupTracking();
   }

   /**
    * Inner class because the account classes are inner classes of Analytics and need an enclosing
    * instance.
    */
   private class AccountFactory {
      public Account createAccount(final Application inApplication, final Map<String, String> inParams) {
         Account account = null;
	 // Matching is by exact type string; an unknown or missing type leaves the result null.
	 final String type = inParams.get("type");

	 if (StringUtils.stringsAreEqual(type, LsnAccount.TYPE)) {
	    account = new LsnAccount(inApplication, inParams);
	 } else if (StringUtils.stringsAreEqual(type, AbcAccount.TYPE)) {
	    account = new AbcAccount(inApplication, inParams);
	 } else if (StringUtils.stringsAreEqual(type, NexstarAccount.TYPE)) {
	    account = new NexstarAccount(inApplication, inParams);
	 } else if (StringUtils.stringsAreEqual(type, DispatchAccount.TYPE)) {
	    account = new DispatchAccount(inApplication, inParams);
	 } else if (StringUtils.stringsAreEqual(type, TribuneAccount.TYPE)) {
	    account = new TribuneAccount(inApplication, inParams);
	 } else if (StringUtils.stringsAreEqual(type, CoxAccount.TYPE)) {
	    account = new CoxAccount(inApplication, inParams);
	 }

         return account;
      }
   }
}
