// Stand-in for Android's delivery of a broadcast that carries data (a package: or file: URI) to the manifest's receivers: Robolectric registers them by their actions alone, so it delivers none of these (test sources only).
package com.zenrivio.standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * A broadcast without data goes through Robolectric as it is. One with data reaches each receiver
 * whose manifest intent filter takes it (scheme, MIME type), as Android resolves it: a new
 * instance of the receiver, on the calling (main) thread; then each receiver the app registered
 * whose filter takes it.
 */
public final class ManifestBroadcasts {
    private ManifestBroadcasts() {
    }

    public static void send(Context context, Intent intent) throws Exception {
        if (null == intent.getData() && null == intent.getType()) {
            context.sendBroadcast(intent);
            return;
        }
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            if (context.getPackageName().equals(info.activityInfo.packageName)) {
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name)
                        .getDeclaredConstructor().newInstance();
                receiver.onReceive(context.getApplicationContext(), new Intent(intent));
            }
        }
        // the receivers the app registered while running get it as well
        context.sendBroadcast(intent);
    }
}
