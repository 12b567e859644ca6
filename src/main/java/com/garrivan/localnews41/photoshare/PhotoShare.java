/*
 * Keeps the state of one story being shared (account, email, title, story, photo and movie paths,
 * upload name and a UUID) as strings in a private SharedPreferences file, and builds the paths of
 * the files that go with it. Every field goes through has, get and set. Because set removes a key
 * for null or empty values, an emptied field and a missing field are the same, and has reports
 * true only for non-empty text. The UUID is created on first read and then persisted, so every
 * name derived from it stays the same until reset clears it.
 */
package com.garrivan.localnews41.photoshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.telvarix.android.io.FileUtils;
import com.garrivan.localnews41.LocalNews;

import java.io.File;
import java.util.UUID;

public class PhotoShare {


    /**
     * Resolved when the singleton is constructed, so LocalNews must already hold a context by the
     * first getInstance call.
     */
    private final Context mContext = LocalNews.getInstance().getContext();
    private final SharedPreferences mPreferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    private static PhotoShare sInstance = null;

    private static final String PREFERENCES = "photoshare.preferences";
    private static final String ACCOUNT_KEY = "photoshare.account";
    private static final String EMAIL_KEY = "photoshare.email";
    private static final String MOVIE_KEY = "photoshare.movie";
    private static final String PHOTO_KEY = "photoshare.photo";
    private static final String STORY_KEY = "photoshare.story";
    private static final String TITLE_KEY = "photoshare.title";
    private static final String UPLOAD_KEY = "photoshare.upload";
    private static final String UUID_KEY = "photoshare.uuid";


    /**
     * Creates the instance on the first call; later calls return the same object, so every caller
     * shares one preferences store.
     */
    public static PhotoShare getInstance(){
        if(sInstance == null){
            sInstance = new PhotoShare();
        }

        return sInstance;
    }

    private PhotoShare(){
    }


    public String getFilenameForMovie(){
        return String.format("%s.mov", getUUIDString());
    }


    public String getFilenameForPhoto(){
        return String.format("%s.jpg", getUUIDString());
    }


    public String getFilenameForXML(){
        return "photoshare.xml";
    }


    public String getFilenameForZip(){
        return "photoshare.zip";
    }


    public String getFullPathForMovie(){
        return getFullPathFor(getFilenameForMovie());
    }


    public String getFullPathForPhoto(){
        return getFullPathFor(getFilenameForPhoto());
    }


    public String getFullPathForXML(){
        return getFullPathFor(getFilenameForXML());
    }


    public String getFullPathForZip(){
        return getFullPathFor(getFilenameForZip());
    }


    public boolean hasAccount(){
        return has(ACCOUNT_KEY);
    }


    public String getAccount(){
        return get(ACCOUNT_KEY, "");
    }


    public void setAccount(String inAccount){
        set(ACCOUNT_KEY, inAccount);
    }


    public boolean hasEmail(){
        return has(EMAIL_KEY);
    }


    public String getEmail(){
        return get(EMAIL_KEY, "");
    }


    public void setEmail(String inEmail){
        set(EMAIL_KEY, inEmail);
    }


    public boolean hasMovie(){
        return has(MOVIE_KEY);
    }


    public String getMovie(){
        return get(MOVIE_KEY, "");
    }


    public void setMovie(String inMovie){
        set(MOVIE_KEY, inMovie);
    }


    public boolean hasPhoto(){
        return has(PHOTO_KEY);
    }


    public String getPhoto(){
        return get(PHOTO_KEY, "");
    }


    public void setPhoto(String inPhoto){
        set(PHOTO_KEY, inPhoto);
    }


    public boolean hasStory(){
        return has(STORY_KEY);
    }


    public String getStory(){
        return get(STORY_KEY, "");
    }


    public void setStory(String inStory){
        set(STORY_KEY, inStory);
    }


    public boolean hasTitle(){
        return has(TITLE_KEY);
    }


    public String getTitle(){
        return get(TITLE_KEY, "");
    }


    public void setTitle(String inTitle){
        set(TITLE_KEY, inTitle);
    }


    public boolean hasUpload(){
        return has(UPLOAD_KEY);
    }


    public String getUpload(){
        return get(UPLOAD_KEY, "");
    }


    public void setUpload(String inUpload){
        set(UPLOAD_KEY, inUpload);
    }


    public boolean hasUUIDString(){
        return has(UUID_KEY);
    }


    /**
     * get stores the default when the key is absent, so the first call saves a new random UUID and
     * later calls return that same one; the UUID built on later calls is discarded. After reset
     * removes the key, the next call creates and saves a fresh one.
     */
    public String getUUIDString(){
        return get(UUID_KEY, UUID.randomUUID().toString());
    }


    public void setUUIDString(String inUUIDString){
        set(UUID_KEY, inUUIDString);
    }


    /**
     * Files are deleted before the UUID is cleared because the movie and photo paths are built
     * from it; clearing it first would make these calls target names for a new UUID. Email is not
     * cleared, so it carries over to the next story.
     */
    public void reset(){
        // Delete photo and movie
        FileUtils.deleteFile(getFullPathForMovie());
        FileUtils.deleteFile(getFullPathForPhoto());

        // Delete ZIP file
        FileUtils.deleteFile(getFullPathForZip());

        // Reset preferences
        setAccount("");
        setTitle("");
        setStory("");
        setMovie("");
        setPhoto("");
        setUpload("");
        setUUIDString("");
    }


    private boolean has(String inKey){
        boolean hasKey = false;

        // A key counts as present only when it holds a non-empty string.
        if(mPreferences.contains(inKey)){
            String value = mPreferences.getString(inKey, "");
            if(value.length() > 0){
                hasKey = true;
            }
            else{
                hasKey = false;
            }
        }

        return hasKey;
    }


    /**
     * When the key is absent the default is written first; for an empty default, set removes the
     * key instead, so nothing is stored and the empty default is returned.
     */
    private String get(String inKey, String inDefault){
        // Check for saved value
        if(!has(inKey)){
            set(inKey, inDefault);
        }

        // Load stored settings
        String value = mPreferences.getString(inKey, inDefault);

        // Use default value if no stored value is available
        if(value.length() <= 0){
            value = inDefault;
        }

        return value;
    }


    /**
     * Null or empty values remove the key rather than storing empty text, which is what keeps has
     * false for cleared fields; commit writes synchronously before returning.
     */
    private void set(String inKey, String inValue){
        // Update settings
        SharedPreferences.Editor editor = mPreferences.edit();

        // Update setting
		if(inValue == null || inValue.length() == 0){
		    editor.remove(inKey);
		}
 		else{
 		    editor.putString(inKey, inValue);
        }

        // Write pending changes to persistent store
        editor.commit();
    }


    private String getFullPathFor(String inFileName){
        String root = Environment.getExternalStorageDirectory().toString();
        String packageName = mContext.getPackageName();
        String path = String.format("%s/%s", root, packageName);

        // Create path, if needed
        createIfNeeded(path);

        return String.format("%s/%s", path, inFileName);
    }


    private void createIfNeeded(String inPath){
        File file = new File(inPath);
        // mkdirs returns false when the directory already exists; the result is not checked.
        file.mkdirs();
    }

}
