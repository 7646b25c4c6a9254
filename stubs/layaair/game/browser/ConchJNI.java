// Stand-in for the LayaAir runtime's bridge to the game's script (not served by any registry).
// There is no script engine: each script is logged under the tag "ConchJNI".
package layaair.game.browser;

import android.util.Log;

public class ConchJNI {
    public static final String TAG = "ConchJNI";

    /**
     * The script is only logged under TAG and never run. The LayaAir runtime runs it in the game's
     * script engine.
     */
    public static void RunJS(String script) {
        Log.i(TAG, script);
    }
}
