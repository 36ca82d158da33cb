/*
 * Stand-in: takes the place of the feedback service's PgyFeedbackShakeManager (shake to send
 * feedback). It keeps the threshold and whether it is registered, and does nothing else.
 */
package com.pgyersdk.feedback;

import android.app.Activity;

public class PgyFeedbackShakeManager {
    private static int shakingThreshold;
    private static boolean registered;

    public static void setShakingThreshold(int threshold) {
        shakingThreshold = threshold;
    }

    public static void register(Activity activity) {
        registered = true;
    }

    public static void unregister() {
        registered = false;
    }
}
