/*
 * Hands the Activity and two storage directories to native code, then registers the Activity with
 * HA so its device queries can run.
 */
package com.midara.hbilib;

import android.app.Activity;
import android.os.Environment;

import com.midara.analytics.HA;

public class HAInterface {
    public static native void nativeSetContext(Activity ctx);
    public static native void nativeInitStorage(String initialFilePath, String extFilePath);

    public static void Initialize(Activity ctx) {
        nativeSetContext(ctx);

        // Takes the parent of a named file path to get the app's internal files directory; the
        // file itself need not exist.
        String initialFilePath = ctx.getApplicationContext().getFileStreamPath("aaa")
                .getParentFile().toString();

        String extFilePath = "";

        String state = Environment.getExternalStorageState();
        // With no mounted external storage, native code receives an empty external path.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            extFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            extFilePath += "/Android/data/" + ctx.getApplicationContext().getPackageName() + "/files/";
        }

        nativeInitStorage(initialFilePath, extFilePath);
        HA.SetActivity(ctx);
    }
}
