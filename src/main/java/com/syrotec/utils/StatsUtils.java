/*
 * Holds a single shared non-blocking StatsD client with prefix "cbg" on port 8125, and turns
 * dotted IP strings into underscore form.
 */
package com.syrotec.utils;

import com.timgroup.statsd.NonBlockingStatsDClient;
import com.timgroup.statsd.StatsDClient;

public class StatsUtils {
    private static final StatsDClient statsd = new NonBlockingStatsDClient("cbg", "statsd.internal.example", 8125);

    public static StatsDClient getStatsdClient() {
        return statsd;
    }

    public static String fmtIP(String ip) {
        return ip.replace(".", "_");
    }
}
