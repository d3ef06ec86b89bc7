package com.lorsalix.mamamia.uiCustomVs.view.loadView;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;

/**
 * A modal spinner with a label chosen by state, an optional message and an optional progress
 * text. show() does nothing for a finishing or destroyed Activity. Call it on the UI thread.
 */
public class LoadingDialog extends RecordUtils.SafeDialog
{
    public enum LoadingState { LOADING, LOADING_LOGIN, LOADING_SIGN_UP, LOADING_CHANGE, LOADING_QUIT }

    private ProgressBar progressBar;
    private TextView label;
    private TextView progressText;

    public LoadingDialog(Context context) {
        super(context, R.style.NormalDialog);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        label = (TextView) findViewById(R.id.label);
        progressText = (TextView) findViewById(R.id.progressText);
        setState(LoadingState.LOADING);
    }

    public void setState(LoadingState state) {
        switch (state) {
            case LOADING_LOGIN:
                label.setText(R.string.account_sign_in_ing);
                break;
            case LOADING_SIGN_UP:
                label.setText(R.string.account_sign_up_ing);
                break;
            case LOADING_CHANGE:
                label.setText(R.string.account_change_ing);
                break;
            case LOADING_QUIT:
                label.setText(R.string.account_sign_out_ing);
                break;
            default:
                label.setText(R.string.loading);
        }
    }

    // An empty message keeps the state's label.
    public void setMessage(String message) {
        if (!TextUtils.isEmpty(message))
            label.setText(message);
    }

    /**
     * Style 0 (the default) is the running indicator; any other style shows the progress value.
     */
    public void setStyle(int style) {
        progressBar.setIndeterminate(style == 0);
    }

    public void setProgressValue(int progress) {
        progressBar.setProgress(progress);
    }

    public void setProgress(int progress) { setProgressValue(progress); }

    public void setProgressText(String text) {
        progressText.setText(text);
        progressText.setVisibility(View.VISIBLE);
    }
}
