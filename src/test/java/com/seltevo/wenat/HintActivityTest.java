/*
 * Tests the school choice screen that a fresh-install start opens in VPN mode. open() builds
 * TabActivity, follows the activity it starts and lets the spinners fill. Each test then picks
 * entries with select(), clicks the save row and reads the stored values back from the "vpnpro"
 * preferences through pref(). The expected lists and host names come from assets/school.json, so
 * changing that asset changes these expectations.
 */
package com.seltevo.wenat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.seltevo.wenat.activitys.HintActivity;
import com.seltevo.wenat.activitys.TabActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * In VPN mode, a fresh install's start opens the school choice, whose spinners come
 * from assets/school.json and whose save stores the chosen gateway in prefs "vpnpro".
 */
public class HintActivityTest extends AppTestBase {

    @Test
    public void freshStartOpensSchoolChoiceThatSavesTheZone() throws Exception {
        HintActivity h = open();
        // With nothing picked, each lower spinner holds the children of the first entry above it:
        // the first province's cities, that city's schools, and the first school's zones.
        assertEquals(Arrays.asList("湖北省", "湖南省"), items(h, R.id.sp_Province));
        assertEquals(Arrays.asList("武汉市"), items(h, R.id.sp_City));
        assertEquals(Arrays.asList("示例大学", "示例学院"), items(h, R.id.sp_School));
        assertEquals(Arrays.asList("东校区", "西校区"), items(h, R.id.sp_Campus));
        // Position 1 is the second zone; its serviceip and versionip are the values the save must
        // store.
        select(h, R.id.sp_Campus, 1);
        h.findViewById(R.id.mSs_Llcommit).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("vpn-west.campus-a.example", pref("ServiceIP"));
        assertEquals("update.campus-a.example", pref("VersionIP"));
        assertEquals(true, h.isFinishing());
    }

    @Test
    public void schoolWithoutZonesSavesItsOwnGateway() throws Exception {
        HintActivity h = open();
        select(h, R.id.sp_School, 1);
        // The second school has no zones, so the zone spinner is hidden and the gateway comes from
        // the school entry itself.
        assertEquals(View.GONE, h.findViewById(R.id.sp_Campus).getVisibility());
        h.findViewById(R.id.mSs_Llcommit).performClick();
        assertEquals("vpn.campus-b.example", pref("ServiceIP"));
        assertEquals("update.campus-b.example", pref("VersionIP"));
    }

    /** A province whose entry has no cities hides the lower spinners and saves none of their old choices. */
    @Test
    public void provinceWithoutCitiesSavesNoOldChoice() throws Exception {
        HintActivity h = open();
        // Removing one province's city list by reflection gives a province with no cities without
        // editing the asset.
        Field cities = HintActivity.class.getDeclaredField("mCitiesDataMap");
        cities.setAccessible(true);
        ((Map<?, ?>) cities.get(h)).remove("湖南省");
        select(h, R.id.sp_Province, 1);
        assertEquals(View.GONE, h.findViewById(R.id.sp_City).getVisibility());
        h.findViewById(R.id.mSs_Llcommit).performClick();
        assertEquals("湖南省", pref("Provice"));
        // Empty strings rather than the earlier first-province choices show that the hidden
        // spinners' stale selections were cleared.
        assertEquals("", pref("City"));
        assertEquals("", pref("School"));
        assertNull(pref("ServiceIP"));
    }

    /** A zone name that a later school has too keeps the gateway of the school it was picked in. */
    @Test
    public void sameZoneNameInTwoSchoolsKeepsEachGateway() throws Exception {
        HintActivity h = open();
        // Feeding a second JSON document through the private parser adds a school that has a zone
        // with the same name but another gateway. The save must still store the gateway of the
        // zone picked under the first school.
        Method parse = HintActivity.class.getDeclaredMethod("BeginJsonCitisData", String.class);
        parse.setAccessible(true);
        parse.invoke(h, "{\"vpnservice\": [{\"p\": \"湖南省\", \"c\": [{\"name\": \"长沙市\", \"s\": [{\"school\": \"测试大学\","
                + " \"q\": [{\"zone\": \"东校区\", \"serviceip\": \"vpn-east.campus-d.example\", \"versionip\": \"update.campus-d.example\"}]}]}]}]}");
        h.findViewById(R.id.mSs_Llcommit).performClick();
        assertEquals("东校区", pref("Zoon"));
        assertEquals("vpn-east.campus-a.example", pref("ServiceIP"));
        assertEquals("update.campus-a.example", pref("VersionIP"));
    }

    /** Starts TabActivity as on a fresh install and opens the activity it starts. */
    private HintActivity open() throws Exception {
        // On a fresh install TabActivity starts the school choice itself; the assertion fails if
        // it starts anything else.
        Robolectric.buildActivity(TabActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HintActivity.class.getName(), next.getComponent().getClassName());
        HintActivity h = Robolectric.buildActivity(HintActivity.class, next).setup().get();
        settle();
        return h;
    }

    /** Picks an entry as the user would; the selection listeners run on the next layout. */
    private static void select(HintActivity h, int spinner, int position) {
        ((Spinner) h.findViewById(spinner)).setSelection(position);
        settle();
    }

    private static void settle() {
        // idleFor moves the looper clock 100 ms forward and runs every task due by then, including
        // tasks posted with a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static List<Object> items(HintActivity h, int spinner) {
        Spinner s = (Spinner) h.findViewById(spinner);
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < s.getAdapter().getCount(); i++) {
            list.add(s.getAdapter().getItem(i));
        }
        return list;
    }

    private String pref(String key) {
        SharedPreferences p = app.getSharedPreferences("vpnpro", Context.MODE_PRIVATE);
        // Returns null for a key that was never written, which is how the no-cities test tells an
        // unset gateway from an empty one.
        return p.getString(key, null);
    }
}
