/*
 * Uses the library as an app would: loads the native hbilib library, initializes HAInterface with
 * a Robolectric activity, then prints the device info and the connection status. If a url system
 * property is set, it also fetches that URL through HA.doHttpsRequest.
 */
package com.midara.hbilib;

import android.app.Activity;

import com.midara.analytics.HA;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The library as an app uses it: mvn -B test -Dtest=Example [-Durl=http://127.0.0.1:8000/index.html]
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        System.loadLibrary("hbilib");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HAInterface.Initialize(activity);

        for (String value : HA.fillDeviceInfo()) {
            System.out.println(value);
        }
        System.out.println("connection status: " + HA.connectionStatus());

        String url = System.getProperty("url");
        if (url != null) {
            URL u = new URL(url);
            // The URL is split into its authority, its path without the leading slash, and its
            // scheme, which is the argument order doHttpsRequest takes.
            String[] result = HA.doHttpsRequest(u.getAuthority(), u.getPath().replaceFirst("^/", ""), u.getProtocol(), new String[0], new String[0], null);
            System.out.println(result[0] + " " + result[1]);
        }
    }
}
