/*
 * Turns URL strings into URL objects, rethrowing the checked parse failure as an unchecked one.
 */
package com.solviren.android.commoncore.util;

import java.net.MalformedURLException;
import java.net.URL;

public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * @throws IllegalArgumentException if the string is not a valid URL
     */
    public static URL getUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            // The bad string goes into the message, and the original exception is kept as the
            // cause.
            throw new IllegalArgumentException("invalid url: " + url, e);
        }
    }
}
