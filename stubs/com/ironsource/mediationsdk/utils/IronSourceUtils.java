// Stand-in for the IronSource SDK's (not served) utilities: the current time in milliseconds.
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    public static long getTimestamp() {
        return System.currentTimeMillis();
    }
}
