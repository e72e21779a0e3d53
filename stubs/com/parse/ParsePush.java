package com.parse;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Parse's push channels: the subscribed channels are kept in memory; no network.
 */
public class ParsePush {
    static final Set<String> channels = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static void subscribeInBackground(String channel) {
        channels.add(channel);
    }

    public static void unsubscribeInBackground(String channel) {
        channels.remove(channel);
    }

    public static Set<String> getSubscribedChannels() {
        return channels;
    }
}
