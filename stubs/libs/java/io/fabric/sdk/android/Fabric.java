// Stand-in for Fabric (io.fabric.sdk.android:fabric, class io.fabric.sdk.android.Fabric), which no
// registry serves. It starts the kits it is given; the only kit here is the Crashlytics stand-in,
// which reports to android.util.Log and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    /**
     * Returns void; the library returns the Fabric instance.
     */
    public static void with(Context context, Crashlytics... kits) {
        for (Crashlytics kit : kits) {
            kit.start();
        }
    }
}
