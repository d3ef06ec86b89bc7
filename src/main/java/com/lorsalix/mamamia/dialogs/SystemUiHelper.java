/*
 * Sets system UI visibility flags on an activity's decor view according to a level, adding each
 * flag only on Android versions that define it.
 */
package com.lorsalix.mamamia.dialogs;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class SystemUiHelper {

    /**
     * Level 0 keeps the bars visible but lets content extend beneath them. Level 1 hides the
     * navigation and status bars in immersive mode. Any other level leaves the current flags
     * untouched, because the switch has no default case.
     */
    public static void setSystemUiMode(Activity activity, int level) {
        int flags = 0;
        View decorView = activity.getWindow().getDecorView();
        switch(level) {
            case 0:
                // Lay out content behind the system bars (when supported)
                flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
                          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : 0;
                decorView.setSystemUiVisibility(flags);
                break;
            case 1:
                // Flags are ORed in stages, so an older device still gets the subset it supports.
                // Below Ice Cream Sandwich, flags stays 0 and the call clears any earlier flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                // Hide the status bar (when supported)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
                // Immersive mode (when supported)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;

                decorView.setSystemUiVisibility(flags);
        }
    }
}
