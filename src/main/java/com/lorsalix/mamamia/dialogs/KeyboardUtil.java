package com.lorsalix.mamamia.dialogs;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardUtil
{
    public interface KeyboardListener
    {
        void onKeyboardChanged(boolean visible, int keyboardHeightPx);
    }

    /**
     * Adds a global-layout listener to decorView and returns it, so the caller can remove it. The
     * listener fires only when the soft keyboard shows or hides, with its height in px (0 when
     * hidden). A gap of more than a quarter of the root height counts as the keyboard, so a
     * navigation bar alone does not.
     */
    public static ViewTreeObserver.OnGlobalLayoutListener observe(final View decorView, final KeyboardListener listener) {
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean visible = false;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                decorView.getWindowVisibleDisplayFrame(frame);
                int rootHeight = decorView.getRootView().getHeight();
                int keyboardHeight = rootHeight - frame.bottom;
                boolean nowVisible = keyboardHeight > rootHeight / 4;
                if (nowVisible != visible) {
                    visible = nowVisible;
                    listener.onKeyboardChanged(visible, visible ? keyboardHeight : 0);
                }
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return layoutListener;
    }
}
