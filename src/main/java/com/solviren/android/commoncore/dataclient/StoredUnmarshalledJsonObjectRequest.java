/*
 * Extends a JSON-unmarshalling Volley request so that a successfully parsed response also has its
 * raw body written to a file chosen by the subclass. parseNetworkResponse lets the parent parse
 * first. Only on success does it decode the body to a string through VolleyUtil and call
 * storeResponse. A failed write turns the result into an error response, so the caller gets an
 * error instead of the parsed data. Parse failures are returned unchanged and nothing is written.
 */
package com.solviren.android.commoncore.dataclient;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.solviren.android.commoncore.log.L;
import com.solviren.android.commoncore.util.FileUtil;
import com.solviren.android.commoncore.util.VolleyUtil;

import java.io.File;

/**
 * If the unmarshalled json is valid (ie, the result of the parsing was success),
 * then it will be stored (will write the raw json string to a file).
 */
public abstract class StoredUnmarshalledJsonObjectRequest<T> extends UnmarshalledJsonObjectRequest<T> {

    /**
     * Returns the file the raw response is written to.
     */
    protected abstract File getStorageFile();

    /**
     * Both constructors pass the Uri on as a string; the second leaves the HTTP method to the
     * parent's default.
     */
    public StoredUnmarshalledJsonObjectRequest(int method, Uri uri, String requestBody,
                                               @NonNull Response.Listener<T> responseListener,
                                               @Nullable Response.ErrorListener errorListener) {
        super(method, uri.toString(), requestBody, responseListener, errorListener);

    }

    public StoredUnmarshalledJsonObjectRequest(Uri uri, String requestBody, @NonNull Response.Listener<T> responseListener,
                                               @Nullable Response.ErrorListener errorListener) {
        super(uri.toString(), requestBody, responseListener, errorListener);
    }

    private boolean storeResponse(String responseData) {
        File file = getStorageFile();
        // With no file from the subclass, nothing is written and the response becomes an error.
        if (file == null) {
            L.e("no storage file location specified");
            return false;
        }
        // getAbsoluteFile gives a parent directory even for a bare relative name. The result of
        // mkdirs is ignored, so a failure to create the directory surfaces through the write
        // instead.
        File parentDir = file.getAbsoluteFile().getParentFile();
        if (parentDir != null) {
            // ensure the file path exists
            //noinspection ResultOfMethodCallIgnored
            parentDir.mkdirs();
        }
        return FileUtil.writeToFile(responseData, file, true);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse networkResponse) {
        // The parent's result is kept so that a successful call returns the parsed value, not the
        // stored text.
        Response<T> response = super.parseNetworkResponse(networkResponse);
        if (response.isSuccess()) {
            String responseData = VolleyUtil.parseString(networkResponse);
            boolean stored = storeResponse(responseData);
            if (!stored) {
                // The message calls getStorageFile again, so a null file shows up as "null" in the
                // text.
                return VolleyUtil.responseError(new Exception("unable to store response in " + getStorageFile()));
            }
        }
        return response;
    }
}
