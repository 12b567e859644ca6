package com.telvarix.apex.net;

import com.telvarix.apex.diagnostics.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class NetworkUtils {

    private static final String TAG = NetworkUtils.class.getName();

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     * @return what could be read (everything, unless an I/O error stopped the reading)
     */
    public static String convertStreamToString(InputStream inStream) {
        StringBuilder buffer = new StringBuilder();
        try {
            Reader reader = new InputStreamReader(inStream, "UTF-8");
            char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } catch (IOException e) {
            Log.error(TAG, "Could not read stream because %s", e.getMessage());
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                Log.error(TAG, "Could not close stream because %s", e.getMessage());
            }
        }
        return buffer.toString();
    }
}
