// Stand-in for the LayaAir runtime's APK updater (not served by any registry). There is no update
// server: it answers 1, nothing to update.
package layaair.autoupdateversion;

import android.content.Context;
import android.webkit.ValueCallback;

public class AutoUpdateAPK {
    /**
     * Answers 1 at once inside the constructor without asking anything, unlike the LayaAir
     * updater, which checks its update server.
     */
    public AutoUpdateAPK(Context context, ValueCallback<Integer> callback) {
        callback.onReceiveValue(1);
    }
}
