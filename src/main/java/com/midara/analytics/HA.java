/*
 * Gathers device and app details from the registered Activity and runs blocking HTTP requests for
 * callers, returning plain string arrays. Each request runs on its own worker thread while the
 * caller waits on a latch with a size-based timeout, then forces the connection closed and reads
 * the result from atomics. Pending workers sit in a shared list guarded by its own monitor so
 * terminateAll can close them from another thread. SetActivity must be called before
 * fillDeviceInfo or connectionStatus, since both dereference the stored Activity.
 */
package com.midara.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class HA {
    public final static String TAG = "MidaraAnalytics";

    /**
     * Gates every log call; when false nothing is written to logcat.
     */
    public static boolean DEBUG = false;

    public static int screenWidth;
    public static int screenHeight;
    /**
     * Megabytes free on the data partition, filled by getFreeSpace.
     */
    public static int freeSpace;

    /**
     * Source of the package manager, system services, content resolver and window manager for
     * every device query below.
     */
    public static Activity mActivity = null;

    public static String appVersion = "";
    public static String osVersion = "";
    public static String architecture = "";
    public static String manufacturer = "";
    public static String model = "";
    public static String carrier = "";
    public static String location = "";
    public static String language = "";
    public static String gaid = "";
    public static String androidId = "";
    /**
     * Regenerated on each fillDeviceInfo call, so it identifies a single call rather than the
     * device.
     */
    public static String uuid = "";
    public static String bundleId;
    public static String deviceType;

    public static void SetActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns {status code, body}; params and headers are flat key/value arrays, and a null
     * postPayload selects GET.
     */
    public static String[] doHttpsRequest(final String endpoint, final String location, String protocol, String[] params, String[] headers, byte[] postPayload) {
        log("doHttps " + endpoint + " " + location);

        final CountDownLatch latch = new CountDownLatch(1);
        // Wait budget is 60 seconds plus 10 per whole KiB of payload; 5000 bytes gives 5000/1024 =
        // 4, so 60 + 40 = 100 seconds.
        long time = 60;

        if (postPayload != null) { //POST
            time += postPayload.length / 1024 * 10;
        }

        Downloader d = new Downloader(latch, endpoint, location, protocol, params, headers, postPayload);
        // Registered before start so terminateAll can reach the worker while it runs.
        synchronized (downloaders) {
            log("doHttps pendings " + downloaders.size());
            downloaders.add(d);
        }
        d.start();

        try {
            latch.await(time, TimeUnit.SECONDS);
            // Runs whether the latch fired or timed out, closing a request that outlived its
            // budget; on timeout the code and body hold whatever the worker had stored so far.
            d.terminate();
        } catch (InterruptedException e) {
        }

        log("doHttps finished waiting");

        synchronized (downloaders) {
            downloaders.remove(d);
            log("doHttps remaining pendings " + downloaders.size());
        }

        int code = d.errorCode.get();
        String resp = d.response.get();

        // A failed or unfinished request leaves the body null, so callers always receive a string.
        if (resp == null) {
            resp = "";
        }

        log("doHttps " + code + " " + resp);

        return new String[]{Integer.toString(code), resp};
    }

    /**
     * One request per thread; results are published through atomics because the waiting caller
     * reads them from a different thread.
     */
    private static class Downloader extends Thread {
        public InputStream in;
        public OutputStream os;
        /**
         * Stays 404 unless the request reaches the end of run, so any exception or timeout is
         * reported as 404.
         */
        public AtomicInteger errorCode = new AtomicInteger(404);
        public AtomicReference<String> response = new AtomicReference<>();
        public HttpURLConnection con = null;
        public CountDownLatch latch;

        public String endpoint;
        public String location;
        public String protocol;
        public String[] params;
        public String[] headers;
        public byte[] postPayload;

        public Downloader(CountDownLatch latch, String endpoint, String location, String protocol, String[] params, String[] headers, byte[] postPayload) {
            this.latch = latch;
            this.endpoint = endpoint;
            this.location = location;
            this.protocol = protocol;
            this.params = params;
            this.headers = headers;
            this.postPayload = postPayload;
        }

        @Override
        public void run() {
            try {
                log("httpsGet " + endpoint + " " + location);

                URL url = makeUrl();

                log("url is " + url.toString());
                con = (HttpURLConnection) url.openConnection();

                // Connect may take up to 60 seconds, but each read stalls for at most 10.
                con.setConnectTimeout(1000 * 60);
                con.setReadTimeout(10 * 1000);


                if (postPayload != null) { //POST
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                } else {
                    con.setRequestMethod("GET");
                }

                fillHeaders(con);

                if (postPayload != null) { //POST
                    log("post payload size is " + postPayload.length);
                    // Writing the body before connect is allowed; obtaining the output stream
                    // itself opens the connection.
                    os = con.getOutputStream();
                    os.write(postPayload);
                    os.close(); os = null;
                } else {
                    log("no payload");
                }

                con.connect();

                int newCode = con.getResponseCode();

                in = con.getInputStream();
                // The status is stored only after the body is read, so an exception from
                // getInputStream leaves errorCode at its default even when a status was received.
                response.set(read(in));

                errorCode.set(newCode);

                log("err code " + errorCode);
                log("payload " + response);
                log("done");

            } catch (Exception ex) {
                log("ERROR "  + ex.getMessage());
                ex.printStackTrace();
            } finally {
                // Cleanup happens before countDown, so by the time the caller wakes the connection
                // is already closed.
                terminate();
            }

            latch.countDown();
        }

        //This should reliably stop the stream and connection
        public void terminate() {
            log("terminating ");
            if (con != null) {
                con.disconnect();
                con = null;
            }

            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex){}
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex){}
            }
        }

        private URL makeUrl() throws Exception {
            Uri.Builder builder = new Uri.Builder();
            // Authority and path are inserted pre-encoded, while query keys and values are
            // percent-encoded by appendQueryParameter.
            builder.scheme(protocol)
                    .encodedAuthority(endpoint)
                    .appendEncodedPath(location);

            // Pairs are read two at a time: {"a","1","b","2"} becomes ?a=1&b=2. An odd length
            // throws ArrayIndexOutOfBoundsException, which run catches.
            for (int i = 0; i < params.length; i += 2) {
                builder.appendQueryParameter(params[i], params[i+1]);
            }

            return new URL(builder.build().toString());
        }

        private void fillHeaders(HttpURLConnection con) {
            // Same flat pairing as params; a later duplicate name replaces the earlier value.
            for (int i=0; i<headers.length; i+=2) {
                con.setRequestProperty(headers[i], headers[i + 1]);
            }
        }

        /**
         * Reads 128-byte chunks until end of stream, decoding each chunk with the platform default
         * charset and appending it.
         */
        private String read(InputStream stream) throws Exception {
            byte[] buf = new byte[128];
            StringBuilder res = new StringBuilder();

            while(true) {
                int r = stream.read(buf);

                if (r < 0) {
                    return res.toString();
                }

                res.append(new String(buf, 0, r));
            }
        }
    }

    /**
     * Shared between request callers and terminateAll; every access in doHttpsRequest and
     * terminateAll locks on the list itself.
     */
    public static ArrayList<Downloader> downloaders = new ArrayList<>();

    /**
     * Fills the static fields and returns 16 strings in fixed order: app version, OS version,
     * manufacturer, model, carrier, location, language, GAID, Android ID, UUID, width, height,
     * device type, bundle id, free MB, architecture.
     */
    public static String[] fillDeviceInfo() {
        log("fillDeviceInfo");

        String[] result;

        try {
            // If the package lookup fails, appVersion and bundleId keep their previous values, and
            // bundleId starts out null.
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            appVersion = packageInfo.versionName;
            bundleId = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        osVersion = Build.VERSION.RELEASE;

        architecture = System.getProperty("os.arch");

        manufacturer = Build.MANUFACTURER;

        model = Build.MODEL;

        TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        carrier = tm.getNetworkOperatorName();

        location = "";
        language = Locale.getDefault().getLanguage();

        // For manufacturer "Amazon" the advertising-ID lookup is skipped and gaid keeps its prior
        // value, initially "".
        if (!"Amazon".equals(manufacturer)) {
            gaid = getGaid();
        }

        androidId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Falls back to the System settings table when the Secure lookup is empty, and ends as ""
        // rather than null.
        if (androidId == null || androidId.length() == 0) {
            androidId = Settings.System.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                androidId = "";
            }
        }

        // Must run before the array is built, since it sets screenWidth, screenHeight and
        // deviceType.
        getDisplayMetrics();

        getFreeSpace();

        uuid = UUID.randomUUID().toString();

        result = new String[] {
                appVersion,
                osVersion,
                manufacturer,
                model,
                carrier,
                location,
                language,
                gaid,
                androidId,
                uuid,
                screenWidth + "", screenHeight + "",
                deviceType,
                bundleId,
                freeSpace + "",
                architecture
        };

        // Swaps in a fresh pending list, replacing the one accumulated so far.
        downloaders = new ArrayList<>();

        log("fillDeviceInfo done!");

        return result;
    }

    public static void terminateAll() {
        log("terminate all");
        if (downloaders != null) {
            synchronized (downloaders) {
                for (Downloader d : downloaders) {
                    d.terminate();
                }
            }
        }
        log("terminate all done!");
    }

    private static AtomicReference<String> gaidHolder;

    /**
     * Looks up the advertising ID by reflection, so Play services is not needed at compile time,
     * and waits at most one second.
     */
    private static String getGaid() {
        final CountDownLatch latch = new CountDownLatch(1);
        long time = 1;//blocking main thread for 1 second at most

        gaidHolder = new AtomicReference<>();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> AdvertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Method getAdvertisingInfo = AdvertisingIdClient.getMethod("getAdvertisingIdInfo",Context.class);
                    Object advertisingInfo = getAdvertisingInfo.invoke(null,mActivity);

                    Method getId = advertisingInfo.getClass().getMethod("getId");
                    String id = (String) getId.invoke(advertisingInfo);
                    log("got gaid " + id);
                    gaidHolder.set(id);

                    // Only success counts the latch down; any exception leaves the caller waiting
                    // the full second.
                    latch.countDown();

                } catch (ClassNotFoundException e1) {
                    log("gaid ClassNotFound ");

                } catch (InvocationTargetException e1) {
                    log("gaid invokeException");

                } catch (Exception e1) {
                    log("exception");
                }

            }
        });

        try {
            t.start();
            latch.await(time,TimeUnit.SECONDS);
        } catch (InterruptedException e) { }

        String id = gaidHolder.get();
        if (id == null) {
            id = "";
        }
        // Clearing the holder drops a result that arrives after the wait: a late set throws
        // NullPointerException, which the generic catch logs.
        gaidHolder = null;

        return id;
    }

    /**
     * Classifies by physical diagonal, pixels divided by dpi. For example 1080x1920 at 420 dpi
     * gives 2.57 by 4.57 inches, a diagonal of about 5.24, so "phone"; 6.5 inches or more counts
     * as "tablet".
     */
    private static void getDisplayMetrics() {
        final DisplayMetrics metrics = new DisplayMetrics();

        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        float heightInches = metrics.heightPixels/metrics.ydpi;
        float widthInches = metrics.widthPixels/metrics.xdpi;

        double diagonalInches = Math.sqrt(heightInches*heightInches+widthInches*widthInches);

        if (diagonalInches >= 6.5) {
            deviceType="tablet";
        } else {
            deviceType="phone";
        }
    }

    private static void getFreeSpace() {
        long free;

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        // API 18 added the long getters; the older branch casts to long before multiplying so the
        // product does not overflow int.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            free = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }

        // Bytes to MiB by two divisions by 1024: 3221225472 bytes becomes 3072.
        freeSpace = (int) (free/1024/1024);
    }

    /**
     * Returns 1 for Wi-Fi, 2 for mobile and 0 for neither or no manager; Wi-Fi wins when both are
     * up.
     */
    public static int connectionStatus() {
        ConnectivityManager connMgr = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr != null) {
            NetworkInfo wifiNetwork = null;
            try {
                wifiNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            } catch (SecurityException e) {}

            NetworkInfo mobileNetwork = null;
            try {
                mobileNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            } catch (SecurityException e) {}

            if (wifiNetwork != null && wifiNetwork.isConnectedOrConnecting()) {
                return 1;
            } else if (mobileNetwork != null && mobileNetwork.isConnectedOrConnecting()) {
                return 2;
            }
        }
        return 0;
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }
}
