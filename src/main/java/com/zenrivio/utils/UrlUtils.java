/*
 * Extracts the path part of a URL by dropping the scheme and host, stripping leading slashes and
 * removing all whitespace.
 */
package com.zenrivio.utils;

import android.webkit.URLUtil;

import java.net.MalformedURLException;

public class UrlUtils {
    public static String getAbsolutePathAfterDomainName(final String urlIn)
            throws MalformedURLException {
        if (urlIn == null) {
            throw new IllegalArgumentException("Argument passed is null");
        }

        if (!URLUtil.isValidUrl(urlIn)) {
            throw new MalformedURLException("Invalid url passed");
        }

        String url = new String(urlIn);
        int i = url.indexOf("://");

        if (i != -1) {
            i += 3;
            url = url.substring(i);
        }

        i = url.indexOf('/');

        String filePath = "";
        if (i != -1) {
            filePath = url.substring(i).replaceAll("^[/]+", "");
        }

        return filePath.replaceAll("\\s", "");
    }
}
