package com.lorsalix.mamamia.act;

import android.os.Handler;
import android.os.Looper;

import com.lorsalix.mamamia.RecordUtils;

/**
 * Base of the screens that hand work to the UI thread. One runner serves every name the screens
 * call it by.
 */
public class BaseActivity2 extends BaseActivity {

    // Set when the login screen has dealt with an invalid account; MainAct clears it on resume.
    public static boolean accountInvalidHandled;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public void runOnUiDelayed(final RecordUtils.Task task, long delayMillis) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A task posted by a screen that has finished meanwhile is dropped.
                if (!isDestroyed()) {
                    task.run();
                }
            }
        }, delayMillis);
    }

    public void runOnUi(RecordUtils.Task task) { runOnUiDelayed(task, 0); }
    public void runOnUiTask(RecordUtils.Task task) { runOnUiDelayed(task, 0); }
    public void runTask(RecordUtils.Task task) { runOnUiDelayed(task, 0); }
    public void postTask(RecordUtils.Task task) { runOnUiDelayed(task, 0); }
    public void postToUi(RecordUtils.Task task) { runOnUiDelayed(task, 0); }
    public void runOnMainThread(RecordUtils.Task task) { runOnUiDelayed(task, 0); }
    public void runDelayed(RecordUtils.Task task, long delayMillis) { runOnUiDelayed(task, delayMillis); }
}
