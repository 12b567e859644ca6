/*
 * Builds a zip archive on disk one file at a time through a single ZipOutputStream held in a
 * field. Callers must call openFile first, then addEntry once per file, then closeFile. Each step
 * reports failure by returning false or by logging, never by throwing.
 */
package com.garrivan.localnews41.photoshare;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for creating zip files.
 */
public class ZipArchive
{
    /**
     * Log tag is the fully qualified class name.
     */
    private static final String TAG = ZipArchive.class.getName();
    /**
     * Size of each chunk copied from a source file into the archive.
     */
    private static final int BUFFER_SIZE = 4096;
    private final String mZipFile;
    /**
     * Stays null until openFile succeeds; addEntry writes through it and closeFile finishes it.
     */
    private ZipOutputStream mZipOutputStream;


    public ZipArchive(final String inZipFile)
    {
        mZipFile = inZipFile;
    }


    public boolean openFile()
    {
        boolean success = false;

        try
        {
            BufferedOutputStream bufferedOutputStream =
                new BufferedOutputStream(new FileOutputStream(mZipFile));

            // The archive wraps a buffered file stream, so entry data is compressed and written in
            // the order the entries are added.
            mZipOutputStream = new ZipOutputStream(bufferedOutputStream);
            success = true;
        }
        catch (FileNotFoundException e)
        {
            // On failure the stream field stays null and false is returned.
            Log.e(TAG, "Could not create zip file because " + e.getMessage());
        }

        return success;
    }


    public boolean addEntry(final String inFullPath, final String inEntryName)
    {
        boolean success = false;

        try
        {
            InputStream bufferedInputStream =
                new BufferedInputStream(new FileInputStream(inFullPath));

            ZipEntry zipEntry = new ZipEntry(inEntryName);

            // putNextEntry also closes any entry still open, so consecutive calls need no explicit
            // closeEntry. The entry name is the path stored inside the archive and is independent
            // of inFullPath.
            mZipOutputStream.putNextEntry(zipEntry);

            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;

            // read returns -1 at end of file, and only bytesRead bytes of each chunk are written.
            // A 10000-byte file goes out as 4096, 4096 and 1808 bytes.
            while ((bytesRead = bufferedInputStream.read(buffer)) != -1)
            {
                mZipOutputStream.write(buffer, 0, bytesRead);
            }

            bufferedInputStream.close();
            success = true;
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "Could not add file because " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.e(TAG, "Could not add file because " + e.getMessage());
        }

        return success;
    }


    public void closeFile()
    {
        try
        {
            // The null check lets closeFile run after a failed or skipped openFile. Closing writes
            // the zip's trailing directory, so the archive is incomplete until this runs.
            if (mZipOutputStream != null)
            {
                mZipOutputStream.flush();
                mZipOutputStream.close();
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Could not close file because " + e.getMessage());
        }
    }
}
