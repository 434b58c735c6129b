// Stand-in for the Bugtags SDK (a bug-report service): the activity hooks the screens call.
// Nothing is collected or reported, so each hook does nothing.
package com.bugtags.library;

import android.app.Activity;
import android.view.MotionEvent;

public class Bugtags {
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
    }
}
