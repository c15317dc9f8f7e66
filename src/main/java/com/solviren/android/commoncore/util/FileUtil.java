package com.solviren.android.commoncore.util;

import android.content.Context;
import android.content.res.Resources;

import com.solviren.android.commoncore.log.L;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class FileUtil {

    /**
     * Returns the full contents of the InputStream specified as a string, decoded with the given
     * encoding. The encoding must not be null. The stream is closed afterwards.
     *
     * @param inputStream the InputStream to be read.
     * @param encodingString The encoding to use.  (ex: "UTF-8").
     * @return the contents of the input stream as a string in the specified encoding, or null if
     * the stream is null.
     * @throws java.io.IOException
     */
    public static String convertStreamToString(final InputStream inputStream, String encodingString) throws IOException {
        // A null stream returns null here, unlike the UTF-8 overload, which returns an empty
        // string.
        if (inputStream == null) {
            return null;
        }
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            // An unknown encoding throws UnsupportedEncodingException before any read, and the
            // finally block still closes the stream.
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, encodingString));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        }
        finally {
            // A failure while closing is swallowed, so it never hides the content that was read or
            // an earlier exception.
            try {
                inputStream.close();
            } catch (Exception e) {
                // Closing failures are ignored.
            }
        }
        return writer.toString();
    }

    /**
     * Returns the full contents of the InputStream specified as a string, decoded as UTF-8.
     * The stream is closed afterwards.
     *
     * @param inputStream the InputStream to be read.
     * @return the contents of the input stream as a string, or an empty string if the stream is null.
     * @throws IOException
     */
    public static String convertStreamToString(final InputStream inputStream) throws IOException {
        // A null stream returns "" rather than null.
        if (inputStream == null) {
            return "";
        }
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        }
        finally {
            // A failure while closing propagates as IOException even when the read succeeded. Only
            // the underlying stream needs closing, since the readers hold no other resource.
            inputStream.close();
        }
        return writer.toString();
    }

    /**
     * Read the full contents of a file in the "res/raw" directory into a string.
     *
     * @param context The Android {@link Context} with access to resources.
     * @param resourceId The resource identifier for a raw resource.
     * @return The string contents of the file.
     * @throws IOException
     * @throws Resources.NotFoundException
     */
    public static String readRawResourceAsString(final Context context, final int resourceId) throws IOException {
        return readRawResourceAsString(context.getResources(), resourceId);
    }
    
    /**
     * Read the full contents of a file in the "res/raw" directory into a string.
     * 
     * @param res
     * @param resourceId
     * @return The string contents of the file.
     * @throws IOException
     * @throws android.content.res.Resources.NotFoundException
     */
    private static String readRawResourceAsString(final Resources res, final int resourceId) throws IOException {
        // convertStreamToString closes this stream, including on failure.
        final InputStream stream = res.openRawResource(resourceId);
        return convertStreamToString(stream);
    }

    /**
     * Writes to a file with the given filepath, but no folders will be made if they do not exist in the
     * filepath provided.
     * @param inputStream
     * @param file
     * @param overwrite
     * @return True if the file writing was successful, else false.
     */
    private static boolean writeToFile(InputStream inputStream, File file, boolean overwrite) {
        OutputStream outputStream = null;
        try {
            // Only write to the file if it doesn't already exist, or overwriting is allowed.
            if (!file.exists() || overwrite) {
                // Append is false, so an existing file is truncated before writing.
                outputStream = new FileOutputStream(file, false);
                // 4 KB buffer.
                byte[] data = new byte[0x1000];
                int read;
                while((read = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, read);
                }
                return true;
            }
        } catch(IOException e) {
            // An IOException part way through leaves the bytes already written in the file and
            // returns false.
            L.e("Error writing to " + file.getAbsolutePath(), e);
        }
        finally {
            try {
                // The input stream is closed on every path, including when nothing was written.
                inputStream.close();
            } catch (IOException e) {
                L.w("Error closing streams", e);
            }
            if( outputStream != null ) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    L.w("Error closing streams", e);
                }
            }
        }
        return false;
    }

    /**
     * Writes to a file with the given filepath, but no folders will be made if they do not exist in the
     * filepath provided.
     * @param string
     * @param file
     * @param overwrite
     * @return True if the file writing was successful, else false.
     */
    public static boolean writeToFile(String string, File file, boolean overwrite) {
        try {
            // Every Java platform must support UTF-8, so the catch below is not expected to run.
            final byte[] bytes = string.getBytes("UTF-8");
            final InputStream is = new ByteArrayInputStream(bytes);
            return writeToFile(is, file, overwrite);
        } catch(UnsupportedEncodingException e) {
            L.e("Bytes could not be retrieved for the content string as UTF-8.", e);
        }
        return false;
    }
}
