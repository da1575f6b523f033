// Stand-in for androidx.core's ActivityCompat (not served by Maven Central): hands on to the
// platform's permission calls.
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

public final class ActivityCompat {
    private ActivityCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Needs API 23, unlike androidx, which also handles older platforms.
        activity.requestPermissions(permissions, requestCode);
    }
}
