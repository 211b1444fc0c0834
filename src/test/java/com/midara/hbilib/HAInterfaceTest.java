/*
 * Checks the device facts HA reports once HAInterface.Initialize has given it an activity. Before
 * each test the native hbilib library is loaded and a fresh Robolectric activity is built. Each
 * test sets shadow values on the telephony, settings, display or connectivity services. It then
 * reads them back from HA.fillDeviceInfo, which returns a positional string array, or from
 * HA.connectionStatus, which returns an int code.
 */
package com.midara.hbilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.midara.analytics.HA;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HAInterfaceTest {
    private Activity activity;

    /**
     * This runs before every test, so HA holds the current test's activity and not one left over
     * from an earlier test.
     */
    @Before
    public void initialize() {
        System.loadLibrary("hbilib");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        HAInterface.Initialize(activity);
    }

    @Test
    public void initializeHandsActivityToHA() {
        assertSame(activity, HA.mActivity);
    }

    @Test
    public void fillDeviceInfo() {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "secure-id");
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        // At 160 dpi, a 320 by 480 display is reported as phone, and further down 1280 by 800 at
        // the same density is reported as tablet.
        display.setXdpi(160);
        display.setYdpi(160);
        display.setWidth(320);
        display.setHeight(480);

        String[] info = HA.fillDeviceInfo();

        // The array has sixteen fixed slots: 4 is the operator name, 6 the language, 8 the Android
        // ID, 10 and 11 the width and height, 12 the form factor, 13 the package name and 15 the
        // CPU architecture.
        assertEquals(16, info.length);
        assertEquals("Carrier", info[4]);
        assertEquals(Locale.getDefault().getLanguage(), info[6]);
        assertEquals("secure-id", info[8]);
        assertEquals("320", info[10]);
        assertEquals("480", info[11]);
        assertEquals("phone", info[12]);
        assertEquals(activity.getPackageName(), info[13]);
        assertEquals(System.getProperty("os.arch"), info[15]);

        display.setWidth(1280);
        display.setHeight(800);
        assertEquals("tablet", HA.fillDeviceInfo()[12]);
    }

    @Test
    public void androidIdFallsBackToSystemThenEmpty() {
        ContentResolver resolver = activity.getContentResolver();
        // With the secure ANDROID_ID cleared and nothing in Settings.System, slot 8 is the empty
        // string. Once Settings.System holds a value under the same key, slot 8 reports that
        // value.
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, null);
        assertEquals("", HA.fillDeviceInfo()[8]);

        Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, "system-id");
        assertEquals("system-id", HA.fillDeviceInfo()[8]);
    }

    @Test
    public void connectionStatus() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The codes are 1 when Wi-Fi is connected, 2 when only mobile is connected, and 0 when
        // neither is connected.
        setNetwork(manager, ConnectivityManager.TYPE_WIFI, true);
        assertEquals(1, HA.connectionStatus());

        setNetwork(manager, ConnectivityManager.TYPE_WIFI, false);
        setNetwork(manager, ConnectivityManager.TYPE_MOBILE, true);
        assertEquals(2, HA.connectionStatus());

        setNetwork(manager, ConnectivityManager.TYPE_MOBILE, false);
        assertEquals(0, HA.connectionStatus());
    }

    /**
     * Replaces the shadow's NetworkInfo for one network type, setting both the detailed and the
     * coarse state to connected or disconnected, with subtype 0 and availability true.
     */
    private static void setNetwork(ConnectivityManager manager, int type, boolean connected) {
        shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
