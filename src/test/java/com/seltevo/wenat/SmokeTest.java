package com.seltevo.wenat;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.seltevo.wenat.activitys.TabActivity;
import com.seltevo.wenat.fragments.BroadbandFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends AppTestBase {
    @Test
    public void portalLogin() throws Exception {
        Config.vpn_portal_flag = true;
        final TabActivity a = Robolectric.buildActivity(TabActivity.class).setup().get();
        waitFor(() -> a.findViewById(R.id.bt_login) != null);
        Thread.sleep(1500);
        waitFor(() -> true);
        ((EditText) a.findViewById(R.id.et_username)).setText(USER);
        ((EditText) a.findViewById(R.id.et_password)).setText(PASS);
        a.findViewById(R.id.bt_login).performClick();
        waitFor(() -> a.findViewById(R.id.bt_breakoff) != null);
        assertTrue(server.hasSession(USER));
    }
}
