/*
 * Keeps one process-wide instance holding the signed-in user's details and the draft of a media
 * submission. Profile and draft fields are persisted in a private SharedPreferences file through
 * the has, get and set helpers, which treat a missing key and an empty value alike. The password,
 * token, site and affiliate values live only in fields of the instance and are lost with the
 * process. The constructor reads the context from LocalNews.getInstance(), so that context must be
 * available before the first getInstance call. reset clears the draft, and logout clears the
 * credentials.
 */
package com.garrivan.localnews41.kickapps;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.LocalNews;

public class UserInformation
{
    /**
     * Created lazily by getInstance and never replaced afterwards, so every caller shares the same
     * in-memory credentials.
     */
    private static UserInformation sInstance;
    private static final String PREFERENCES = "kickapps.preferences";
    private static final String MEDIA_PATH_KEY = "kickapps.media.path";
    private static final String MEDIA_TYPE_KEY = "kickapps.media.type";
    private static final String STORY_KEY = "kickapps.story";
    private static final String LOCATION_KEY = "kickapps.location";
    private static final String CATEGORY_KEY = "kickapps.category";
    private static final String CATEGORY_INDEX_KEY = "kickapps.category.index";
    private static final String USERNAME_KEY = "kickapps.username";
    private static final String EMAIL_KEY = "kickapps.email";
    private static final String BIRTHDAY_KEY = "kickapps.birthday";
    private static final String GENDER_KEY = "kickapps.gender";
    
    private final Context mContext;
    private final SharedPreferences mPreferences;
    private String mRestToken;
    private String mRestfulKey;
    private String mPassword;
    private String mSiteID;
    private String mAffiliateUserName;
    private String mAffiliateEmail;
    private String mAffiliateSiteName;
    
    public static UserInformation getInstance()
    {
        if(sInstance == null)
        {
            sInstance = new UserInformation();
        }
        return sInstance;
    }
    
    /**
     * True when a token is held, or when a persisted username and an in-memory password are both
     * present.
     */
    public boolean isAuthenticated()
    {
        return hasRestToken() || (hasUsername() && hasPassword());
    }
    
    public boolean hasMediaPath()
    {
        return has(MEDIA_PATH_KEY);
    }
    
    public String getMediaPath()
    {
        return get(MEDIA_PATH_KEY, "");
    }
    
    public void setMediaPath(String inMediaPath)
    {
        set(MEDIA_PATH_KEY, inMediaPath);
    }
        
    public boolean hasVideo() 
    {
        // An unset type reads back from getMediaType as the empty string, and that is what gets
        // compared with the constant.
        return getMediaType().equals(Kickapps.MEDIA_TYPE_VIDEO);
    }
    
    public boolean hasPhoto() 
    {
        return getMediaType().equals(Kickapps.MEDIA_TYPE_PHOTO);
    }
    
    public boolean hasMediaType()
    {
        return has(MEDIA_TYPE_KEY);
    }
    
    public String getMediaType()
    {
        return get(MEDIA_TYPE_KEY, "");
    }
    
    public void setMediaType(String inMediaType)
    {
        set(MEDIA_TYPE_KEY, inMediaType);
    }
    
    public boolean hasStory()
    {
        return has(STORY_KEY);
    }
    
    public String getStory()
    {
        return get(STORY_KEY, "");
    }
    
    public void setStory(String inStory)
    {
        set(STORY_KEY, inStory);
    }
    
    public boolean hasLocation()
    {
        return has(LOCATION_KEY);
    }
    
    public String getLocation()
    {
        return get(LOCATION_KEY, "");
    }
    
    public void setLocation(String inLocation)
    {
        set(LOCATION_KEY, inLocation);
    }
    
    public boolean hasCategory()
    {
        return has(CATEGORY_KEY);
    }
    
    public String getCategory()
    {
        return get(CATEGORY_KEY, "");
    }
    
    public void setCategory(String inCategory)
    {
        set(CATEGORY_KEY, inCategory);
    }
    
    public boolean hasCategoryIndex()
    {
        return has(CATEGORY_INDEX_KEY);
    }
    
    /**
     * On the first read of an absent key, the default "0" is written to the file. A stored value
     * that isn't an integer makes parseInt throw NumberFormatException.
     */
    public int getCategoryIndex()
    {
        return Integer.parseInt(get(CATEGORY_INDEX_KEY, "0"));
    }
    
    /**
     * Stored as decimal text because every persisted field is a string; for example, 3 becomes
     * "3".
     */
    public void setCategoryIndex(int inIndex)
    {
        set(CATEGORY_INDEX_KEY, Integer.toString(inIndex));
    }
    
    public boolean hasUsername()
    {
        return has(USERNAME_KEY);
    }
    
    public String getUsername()
    {
        return get(USERNAME_KEY, "");
    }
    
    public void setUsername(String inUsername)
    {
        set(USERNAME_KEY, inUsername);
    }
    
    public boolean hasEmail()
    {
        return has(EMAIL_KEY);
    }
    
    public String getEmail()
    {
        return get(EMAIL_KEY, "");
    }
    
    public void setEmail(String inEmail)
    {
        set(EMAIL_KEY, inEmail);
    }
    
    public boolean hasBirthday()
    {
        return has(BIRTHDAY_KEY);
    }
    
    public String getBirthday()
    {
        return get(BIRTHDAY_KEY, "");
    }
    
    public void setBirthday(String inBirthday)
    {
        set(BIRTHDAY_KEY, inBirthday);
    }
    
    public boolean hasGender()
    {
        return has(GENDER_KEY);
    }
    
    public String getGender()
    {
        return get(GENDER_KEY, "");
    }
    
    public void setGender(String inGender)
    {
        set(GENDER_KEY, inGender);
    }
    
    public boolean hasPassword()
    {
        // The in-memory fields are checked with StringUtils.isValidString rather than with the
        // preference helpers.
        return StringUtils.isValidString(mPassword);
    }
    
    public String getPassword()
    {
        return mPassword;
    }
    
    public void setPassword(String inPassword)
    {
        mPassword = inPassword;
    }
    
    public boolean hasRestToken()
    {
        return StringUtils.isValidString(mRestToken);
    }
    
    public String getRestToken()
    {
        return mRestToken;
    }
    
    public void setRestToken(String inToken)
    {
        mRestToken = inToken;
    }
    
    public boolean hasSiteID()
    {
        return StringUtils.isValidString(mSiteID);
    }
    
    public String getSiteID()
    {
        return mSiteID;
    }
    
    public void setSiteID(String inSiteID)
    {
        mSiteID = inSiteID;
    }
    
    public boolean hasAffiliateUserName()
    {
        return StringUtils.isValidString(mAffiliateUserName);
    }
    
    public String getAffiliateUserName()
    {
        return mAffiliateUserName;
    }
    
    public void setAffiliateUserName(String inUserName)
    {
        mAffiliateUserName = inUserName;
    }
    
    public boolean hasAffiliateEmail()
    {
        return StringUtils.isValidString(mAffiliateEmail);
    }
    
    public String getAffiliateEmail()
    {
        return mAffiliateEmail;
    }
    
    public void setAffiliateEmail(String inEmail)
    {
        mAffiliateEmail = inEmail;
    }
    
    public boolean hasRestfulKey()
    {
        return StringUtils.isValidString(mRestfulKey);
    }
    
    public String getRestfulKey()
    {
        return mRestfulKey;
    }
    
    public void setRestfulKey(String inRestfulKey)
    {
        mRestfulKey = inRestfulKey;
    }
    
    public boolean hasAffiliateSiteName()
    {
        return StringUtils.isValidString(mAffiliateSiteName);
    }
    
    public String getAffiliateSiteName()
    {
        return mAffiliateSiteName;
    }
    
    public void setAffiliateSiteName(String inSiteName)
    {
        mAffiliateSiteName = inSiteName;
    }
    
    /**
     * Clears only the draft submission fields, leaving username, email, birthday, gender and the
     * in-memory credentials in place. The index is stored as "0" rather than removed.
     */
    public void reset()
    {
        setMediaPath("");
        setMediaType("");
        setStory("");
        setLocation("");
        setCategory("");
        setCategoryIndex(0);
    }
    
    /**
     * Empties the two in-memory values that isAuthenticated checks, while the persisted profile
     * stays.
     */
    public void logout() 
    {
        setPassword("");
        setRestToken("");
    }
    
    /**
     * Private so that instances come only from getInstance; MODE_PRIVATE limits the preference
     * file to this app.
     */
    private UserInformation()
    {
        mContext = LocalNews.getInstance().getContext();
        mPreferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
    
    /**
     * A key counts as present only when it holds a non-empty string, so a key holding "" reads as
     * absent.
     */
    private boolean has(String inKey)
    {
        boolean hasKey = false;
        if(mPreferences.contains(inKey))
        {
            String value = mPreferences.getString(inKey, "");
            if(value.length() > 0)
            {
                hasKey = true;
            }
            else
            {
                hasKey = false;
            }
        }
        return hasKey;
    }
    
    private String get(String inKey, String inDefault)
    {
        // A missing key is first set to the default. An empty default removes the key, while a
        // non-empty default such as "0" is written to the file.
        if(!has(inKey))
        {
            set(inKey, inDefault);
        }
        String value = mPreferences.getString(inKey, inDefault);
        // An empty stored value falls back to the default, so callers get "" only when the default
        // itself is "".
        if(value.length() <= 0)
        {
            value = inDefault;
        }
        return value;
    }
    
    // A null or empty value removes the key instead of storing it
    private void set(String inKey, String inValue)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        if(inValue == null || inValue.length() == 0) 
        {
            editor.remove(inKey);
        } 
        else 
        {
            editor.putString(inKey, inValue);
        }
        // commit() writes the change synchronously before set returns.
        editor.commit();
    }
}
