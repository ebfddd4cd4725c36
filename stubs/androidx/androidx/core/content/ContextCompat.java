/* Stand-in for the AndroidX Core library class ContextCompat: only the member the project calls. */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    protected ContextCompat() {
    }

    /**
     * PERMISSION_GRANTED or PERMISSION_DENIED for this process, as the framework answers it.
     */
    public static int checkSelfPermission(Context context, String permission) {
        // Every permission goes straight to the framework here. AndroidX's ContextCompat instead
        // answers POST_NOTIFICATIONS below API 33 from whether notifications are enabled.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
