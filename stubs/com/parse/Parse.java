package com.parse;

import android.content.Context;

/**
 * Stand-in for the Parse push SDK, which can't be had here: it keeps the keys it is given and
 * talks to no server.
 */
public class Parse {
    static String applicationId;
    static String clientKey;

    public static void initialize(Context context, String applicationId, String clientKey) {
        Parse.applicationId = applicationId;
        Parse.clientKey = clientKey;
    }
}
