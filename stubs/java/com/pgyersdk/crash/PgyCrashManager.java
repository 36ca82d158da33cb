/*
 * Stand-in: takes the place of the crash-report service's PgyCrashManager. It keeps whether it is
 * registered and sends nothing anywhere.
 */
package com.pgyersdk.crash;

import android.content.Context;

public class PgyCrashManager {
    private static boolean registered;

    public static void register(Context context) {
        registered = true;
    }

    public static void unregister() {
        registered = false;
    }
}
