/*
 * Launches TabActivity under Robolectric against the server that AppTestBase starts, and runs it
 * for about three seconds. If it started an activity, the launcher follows the first one and then
 * prints the visible screen as text. The wenat.portal system property sets portal mode before the
 * activity is built.
 */
package com.seltevo.wenat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.seltevo.wenat.activitys.TabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: launches TabActivity in its host (Robolectric) with the stand-in
 * server running, and prints what the screen shows. -Dwenat.portal=true starts in portal mode.
 * Not part of the test run: surefire runs only classes named *Test.
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        Config.vpn_portal_flag = Boolean.getBoolean("wenat.portal");
        Activity shown = Robolectric.buildActivity(TabActivity.class).setup().get();
        // For three seconds it alternates one main-looper pass (waitFor with an always-true
        // condition idles once) with 100 ms sleeps, so background replies can post back and be
        // handled.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            waitFor(() -> true);
            Thread.sleep(100);
        }
        // Only the first started activity is followed, for example the school choice that a fresh
        // install opens; it is built with that same Intent so its extras arrive.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, next).setup().get();
            waitFor(() -> true);
        }
        System.out.println("== " + shown.getClass().getSimpleName()
                + (Config.vpn_portal_flag ? " (portal mode)" : " (VPN mode)"));
        print(shown.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not shown, or lies wholly off screen, prints nothing, and neither do its
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("[" + (field.length() > 0 ? field.getText() : field.getHint()) + "____]");
        } else if (view instanceof Spinner) {
            System.out.println("[" + ((Spinner) view).getSelectedItem() + " v]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
