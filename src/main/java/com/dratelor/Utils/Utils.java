/*
 * Turns the query part of an HTTP GET url into a map of URL-decoded keys and values, pair by pair.
 */
package com.dratelor.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class Utils {

    /**
     * Parses the query of an HTTP GET url, "a=1&b=x%20y", into its decoded keys and values.
     */
    public static HashMap<String, String> genMsgMapFromHttpGet(String query) {
        HashMap<String, String> map = new HashMap<String, String>();
        // A null query throws NullPointerException here; an empty query gives an empty map.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty key ("=v") are dropped; "a=b=c" keeps "b=c" as
            // the value of "a".
            if (eq > 0) {
                try {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Java guarantees UTF-8 support, so this branch is not reached in practice.
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }
}
