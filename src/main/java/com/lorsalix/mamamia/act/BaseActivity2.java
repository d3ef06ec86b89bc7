package com.lorsalix.mamamia.act;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;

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

    /**
     * The title bar of the simple screens: the back icon runs onBackPressed; the right action shows
     * rightIconId and runs onRight, or is hidden when onRight is null.
     */
    protected void initTitleBar(int titleId, int rightIconId, View.OnClickListener onRight) {
        ((ImageView) findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_back));
        ((TextView) findViewById(R.id.captionTitle)).setText(titleId);
        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (onRight == null) {
            findViewById(R.id.rightLayout).setVisibility(View.INVISIBLE);
            return;
        }
        ((ImageView) findViewById(R.id.rightIcon)).setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, rightIconId));
        findViewById(R.id.rightLayout).setOnClickListener(onRight);
    }
}
