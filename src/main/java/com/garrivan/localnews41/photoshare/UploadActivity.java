/*
 * Sends the current story as soon as the screen is created. uploadStory writes an XML description
 * of the story to storage, packs it with any attached photo or movie into the ZIP file, deletes
 * the XML, picks the remote name and starts UploadTask. The task shows a cancelable spinner and
 * uploads the ZIP over FTP to the host, directory and credentials given by the stored account URL.
 * It then reports the outcome in a toast, deletes the local ZIP and closes the activity. All
 * inputs come from PhotoShare.
 */
package com.garrivan.localnews41.photoshare;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.telvarix.android.io.FileUtils;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.OEM;
import com.garrivan.localnews41.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;

public class UploadActivity extends LSNActivity {

    private final static String TAG = UploadActivity.class.getName();


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Upload story
        uploadStory();
    }


    /**
     * Only doInBackground runs on a worker thread; the pre-execute, post-execute and cancel steps
     * touch the dialog and activity on the UI thread.
     */
    private class UploadTask extends AsyncTask<Object, Object, Object> {
        private ProgressDialog mProgressDialog;


        @Override
        protected void onPreExecute(){
            mProgressDialog = new ProgressDialog(UploadActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getResources().getString(R.string.story_sending));
            // Cancelable, so the back key dismisses the dialog and fires the cancel listener
            // below.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface inDialog, int inWhich){
                    cancelTask();
                }
            });
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface inDialog){
                    cancelTask();
                }
            });
            mProgressDialog.show();
        }


        /**
         * Returns a Boolean that is true only when login and storeFile both succeed. A malformed
         * account URL, or any connection or transfer error, arrives as an IOException
         * (SocketException included) and yields false.
         */
        @Override
        protected Object doInBackground(Object... inParams){
            PhotoShare photoShare = PhotoShare.getInstance();
            FTPClient conn = new FTPClient();
            boolean result;
            InputStream inputStream;
            String username;
            String password;

            try{
                // Create file object
                final File inputFile = new File(photoShare.getFullPathForZip());

                // Create URL object
                URL url = new URL(photoShare.getAccount());

                // Determine username and password
                StringBuffer usernameB = new StringBuffer();
                StringBuffer passwordB = new StringBuffer();
                // Fills the buffers from the URL's user info, or with the anonymous login when
                // there is none.
                getCredentials(url, usernameB, passwordB);

                // Determine path, host, and user
                String path = url.getPath();
                String host = url.getHost();
                username = usernameB.toString();
                password = passwordB.toString();
                inputStream = null;

                // Connect to server
                conn.connect(host);

                // The inner try closes the file stream however the transfer ends, leaving the
                // connection to the outer finally.
                try{
                    // Log in to server
                    result = conn.login(username, password);
                    // If login fails, the transfer is skipped and false is returned.
                    if(result){
                        // Change directory and set up passive mode
                        conn.changeWorkingDirectory(path);
                        // Passive mode and binary type are set before the transfer; binary keeps
                        // the ZIP bytes unchanged.
                        conn.enterLocalPassiveMode();

                        // Set up binary file type
                        conn.setFileType(FTPClient.BINARY_FILE_TYPE);

                        // Transfer file
                        inputStream = new BufferedInputStream(new FileInputStream(inputFile));
                        // The remote file takes the name saved under the upload key in
                        // uploadStory, not the local name photoshare.zip.
                        result = conn.storeFile(photoShare.getUpload(), inputStream);
                        if(!result){
                            Log.e("UploadActivity", "FTP Upload failed!");
                        }
                    }
                }
                finally{
                    if(inputStream != null){
                        inputStream.close();
                    }
                }
            }
            catch(SocketException e){
                Log.e(TAG, "Could not upload data because " + e.getMessage());
                result = false;
            }
            catch(IOException e){
                Log.e(TAG, "Could not upload data because " + e.getMessage());
                result = false;
            }
            finally{
                // Log out from server
                try{
                    // logout is tried first, and disconnect runs even if logout throws; errors
                    // from either are only logged and never change the returned result.
                    try{
                        conn.logout();
                    }
                    finally{
                        conn.disconnect();
                    }
                }
                catch(IOException e){
                    Log.e(TAG, "Could not close connection because " + e.getMessage());
                }
            }

            return result;
        }


        /**
         * Runs on the UI thread after the upload. It closes the spinner, shows a published or
         * network-error toast and deletes the local ZIP whether or not the upload worked, so each
         * send rebuilds it in uploadStory.
         */
        @Override
        protected void onPostExecute(Object inResult){
            mProgressDialog.dismiss();
            mProgressDialog = null;

            // Get photo share
            PhotoShare photoShare = PhotoShare.getInstance();

            // Create dialog
            Toast toast = Toast.makeText(UploadActivity.this, getResources().getString(Boolean.TRUE.equals(inResult) ? R.string.story_published : R.string.network_error_message), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // Delete temporary resources
            FileUtils.deleteFile(photoShare.getFullPathForZip());

            // End upload activity
            UploadActivity.this.finish();
        }


        @Override
        protected void onProgressUpdate(Object... inValues){
            mProgressDialog.incrementProgressBy(10);
        }


        /**
         * cancel(true) interrupts the worker thread, and AsyncTask then skips onPostExecute, so
         * this method shows its own toast and finishes the activity itself.
         */
        private void cancelTask(){
            // Cancel off thread work
            this.cancel(true);

            // Create dialog
            Toast toast = Toast.makeText(UploadActivity.this, getResources().getString(R.string.story_cancel), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

            // End upload activity
            UploadActivity.this.finish();
        }


        /**
         * URL-decodes the user info as UTF-8 and splits it at the first colon: "user:pw" gives
         * user and pw, while "user:" and "user" both give an empty password, and a password may
         * itself contain colons. If decoding fails, the raw user info is kept. With no user info,
         * the anonymous login is used.
         */
        private void getCredentials(URL inURL, StringBuffer outUsername, StringBuffer outPassword){
            int offset;
            String userInfo = inURL.getUserInfo();

            if(userInfo != null){
                try{
                    userInfo = URLDecoder.decode(inURL.getUserInfo(), "UTF-8");
                }
                catch(UnsupportedEncodingException e){
                    Log.e(TAG, "Could not get credentials from URL because " + e.getMessage());
                }

                // Break username & password
                offset = userInfo.indexOf(':');
                if(offset == -1){
                    outUsername.append(userInfo);
                    outPassword.append("");
                }
                else{
                    outUsername.append(userInfo.substring(0, offset));
                    outPassword.append(offset < (userInfo.length() - 1) ? userInfo.substring(offset + 1) : "");
                }
            }
            else{
                // Anonymous connection
                outUsername.append("anonymous");
                outPassword.append("FTPClient@");
            }
        }
    }


    ///////////////////////////////////// Private Methods ///////////////////////////////////////

    private void uploadStory(){
        // Runs on the UI thread before the task starts, so the XML and the ZIP are built before
        // the progress dialog appears.
        PhotoShare photoShare = PhotoShare.getInstance();

        // Determine media attributes
        final boolean photoAttached = photoShare.hasPhoto();
        final boolean movieAttached = photoShare.hasMovie();
        final String email = photoShare.getEmail();
        final String title = photoShare.getTitle();
        final String story = photoShare.getStory();
        String mediaName = "(none)";
        String mediaNodeName = "image";

        // A photo wins over a movie, matching updateBackground; with neither, the media element is
        // <image>(none)</image>. The name written here is built from the UUID, while the ZIP entry
        // below is named after the last component of the stored path.
        if(photoAttached){
            mediaName = String.format("%s.jpg", photoShare.getUUIDString());
        }
        else if(movieAttached){
            mediaName = String.format("%s.mov", photoShare.getUUIDString());
            mediaNodeName = "movie";
        }

        // Title and story go into CDATA sections and the email is entity-escaped, so user text
        // cannot break the markup; the date comes from Date.toString in the device's default time
        // zone.
        final String xml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                         "<xml>\n" +
                                         "  <date>%s</date>\n" +
                                         "  <oid>%d</oid>\n" +
                                         "  <sid>%d</sid>\n" +
                                         "  <story>\n" +
                                         "    <title><![CDATA[%s]]></title>\n" +
                                         "    <email>%s</email>\n" +
                                         "    <text><![CDATA[%s]]></text>\n" +
                                         "    <%s>%s</%s>\n" +
                                         "  </story>\n" +
                                         "</xml>",
                                         new Date().toString(),
                                         OEM.ID,
                                         41,
                                         escapeCData(title),
                                         escapeXml(email),
                                         escapeCData(story),
                                         mediaNodeName,
                                         mediaName,
                                         mediaNodeName);
        // Write XML file to storage
        String xmlPath = photoShare.getFullPathForXML();
        // Written to a file because ZIP entries are added from file paths.
        FileUtils.writeToFile(xml, xmlPath);

        // Create ZIP file with the XML and the attached media
        ZipArchive zip = new ZipArchive(photoShare.getFullPathForZip());
        // Nothing is added if the archive cannot be opened. Media is added only after the XML
        // entry succeeds, and closeFile runs whenever opening succeeded.
        boolean result = zip.openFile();
        if(result){
            if(zip.addEntry(xmlPath, photoShare.getFilenameForXML())){
                // Add photo or movie to ZIP file
                if(photoAttached){
                    zip.addEntry(photoShare.getPhoto(), FileUtils.getLastPathComponent(photoShare.getPhoto()));
                }
                else if(movieAttached){
                    zip.addEntry(photoShare.getMovie(), FileUtils.getLastPathComponent(photoShare.getMovie()));
                }
            }
            zip.closeFile();
        }

        // Delete temporary file
        FileUtils.deleteFile(xmlPath);

        // Set up ZIP file name
        photoShare.setUpload(String.format("photoshare-%s.zip", photoShare.getUUIDString()));

        // Create upload task and invoke it
        UploadTask task = new UploadTask();
        // execute runs onPreExecute on this thread and doInBackground on a worker, so uploadStory
        // returns without waiting for the upload.
        task.execute();
    }


    // Escape markup characters for plain element text
    private static String escapeXml(String inText){
        // The ampersand is replaced first so that the ampersands in the entities added by the
        // later replacements are not escaped again; for example, "a<b" becomes "a&lt;b".
        return inText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }


    // Split any CDATA terminator so the text cannot close the section
    private static String escapeCData(String inText){
        // Each "]]>" ends the current section after "]]" and opens a new one that starts with ">":
        // "x]]>y" becomes "x]]]]><![CDATA[>y", which reads back as "x]]>y".
        return inText.replace("]]>", "]]]]><![CDATA[>");
    }

}
