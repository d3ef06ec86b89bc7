/*
 * Lets a user reset a password by phone number: one button asks the server for a verification code
 * and another sends phone, code and new password. initThemeAndInputs colours the views from the
 * saved theme and wires one shared click listener that switches on view id. A code request locks
 * its button under a 60-second countdown, which showAuthErrorAndStopTimer ends early on errors.
 * After a successful reset, local account records are updated by how the phone relates to stored
 * accounts. For the current account, logoutCurrentAccount and then onAccountInvalidated log out on
 * a background thread and finish the screen.
 */
package com.lorsalix.mamamia.act.userInfo;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.net.HttpRequest;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.sync.AccountStore;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ResetPwdAct extends BaseActivity2
{
    /**
     * Backgrounds for the code button. The countdown swaps the button to the disabled one while it
     * runs and back to the enabled one in onFinish.
     */
    private Drawable disabledBtnBackground;
    private Drawable enabledBtnBackground;

    /**
     * Shared error path for the code request: shows the message for the server code, or -1 for a
     * network or parse failure. onFinish is called by hand because CountDownTimer.cancel does not
     * invoke it. Without that call the button would stay unclickable with the last countdown text
     * until the full 60 seconds.
     */
    private void showAuthErrorAndStopTimer(CountDownTimer _timer, int _code)
    {
        Toast.makeText(this, RecordUtils.getErrorMessage(_code), Toast.LENGTH_SHORT).show();
        _timer.onFinish();
        _timer.cancel();
    }

    /**
     * Sets up the title bar: the left layout records a back event and closes the screen, the right
     * icon is hidden but keeps its space, and the caption shows the reset-password title.
     */
    private void initTitleBar()
    {
        ImageView backBtnIcon = (ImageView) findViewById(R.id.leftIcon);
        backBtnIcon.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_back));
        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppMain.getInstance().getStatCollector().record("UI.Click.ResetPwdAct.Back");
                EventTracker.track(ResetPwdAct.this, "ResetPwdAct_Back");

                finish();
            }
        });
        findViewById(R.id.rightIcon).setVisibility(View.INVISIBLE);
        TextView title = (TextView) findViewById(R.id.captionTitle);
        title.setText(R.string.account_psw_reset);
    }

    /**
     * Reads the button, text and underline colours from the theme saved under THEME_ID, or
     * AppThemeBlue when none is stored. It then builds the button drawables and attaches every
     * focus, text, check and click listener. Listeners capture the final locals declared here, so
     * these must stay effectively final.
     */
    private void initThemeAndInputs()
    {
        SettingsStore ss = SettingsStore.getInstance();
        int themeId = ss.getInt("THEME_ID", R.style.AppThemeBlue);
        TypedArray a = obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        // A missing attribute yields 0.
        final int colorBg1 = a.getColor(R.styleable.ThemeAttrs_mainButtonColor, 0);
        final int colorBg2 = a.getColor(R.styleable.ThemeAttrs_mainButtonPressedColor, 0);
        int colorFont3 = a.getColor(R.styleable.ThemeAttrs_themeTextColor, 0);
        int colorFont4 = a.getColor(R.styleable.ThemeAttrs_themeTextPressedColor, 0);
        final int colorUndNor = a.getColor(R.styleable.ThemeAttrs_lineColor, 0);
        final int colorUndFc = a.getColor(R.styleable.ThemeAttrs_highlightTextColor, 0);
        // The TypedArray must be recycled once the colours are read. The colour ints are already
        // copied, so nothing uses the array after this point.
        a.recycle();

        // All eight corner-radius entries get the same 4dp pixel value, so every corner of the
        // button backgrounds is rounded equally whichever pairs the helper reads.
        final float[] outRadii = new float[8];
        int dp2px = RecordUtils.dpToPx(this, 4);
        for (int i = 0; i < outRadii.length; i++)
            outRadii[i] = dp2px;

        Drawable normalBtnBg = ThemeDrawables.createStateCornerDrawable(
                colorBg2, colorBg1, outRadii);
        ColorStateList normalBtnText = ThemeDrawables.createStateColorList(colorFont4, colorFont3);

        // One tint colour is used for the clear icons and the show/hide-password eye icons. The
        // same deleteBtnIcon instance goes to both clear buttons.
        int colorAccessory = ThemeDrawables.ThemeColors.getColorFourth();
        ThemeDrawables.TintedBitmapDrawable deleteBtnIcon = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_delete, colorAccessory);
        ((ImageView) findViewById(R.id.delete1)).setImageDrawable(deleteBtnIcon);
        ((ImageView) findViewById(R.id.delete3)).setImageDrawable(deleteBtnIcon);
        ThemeDrawables.TintedBitmapDrawable eyeBtnIcon = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_edit_eye_open, colorAccessory);
        ThemeDrawables.TintedBitmapDrawable eyeUnBtnIcon = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_edit_eye_close, colorAccessory);
        ((CheckBox) findViewById(R.id.check3)).setButtonDrawable(ThemeDrawables.createCheckedSelector(eyeBtnIcon, eyeUnBtnIcon));

        final View line1 = findViewById(R.id.underLine1);
        final View line2 = findViewById(R.id.underLine2);
        final View line3 = findViewById(R.id.underLine3);

        final EditText edit1 = (EditText) findViewById(R.id.edit1);
        final EditText edit2 = (EditText) findViewById(R.id.edit2);
        final EditText edit3 = (EditText) findViewById(R.id.edit3);

        disabledBtnBackground = ThemeDrawables.createStrokedRoundRect(0, dp2px, 0, colorBg2);
        // Built from the same colours as normalBtnBg, but as a separate drawable. The code button
        // gets this one and resetPwd gets normalBtnBg.
        enabledBtnBackground = ThemeDrawables.createStateCornerDrawable(colorBg2, colorBg1, outRadii);

        final TextView code = (TextView) findViewById(R.id.auth_code_btn);
        code.setBackgroundDrawable(enabledBtnBackground);
        code.setTextColor(ThemeDrawables.createStateColorList(colorFont4, colorFont3));
        TextView resetPwd = (TextView) findViewById(R.id.reset_pwd);
        resetPwd.setTextColor(normalBtnText);
        resetPwd.setBackgroundDrawable(normalBtnBg);

        edit1.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The clear icon for the phone field is shown only while the field has text. For
                // example, deleting the last character hides it.
                if (TextUtils.isEmpty(edit1.getText().toString()))
                    findViewById(R.id.delete1).setVisibility(View.GONE);
                else
                    findViewById(R.id.delete1).setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        edit3.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Same rule as for edit1, applied to the password field and its delete3 icon.
                if (TextUtils.isEmpty(edit3.getText().toString()))
                    findViewById(R.id.delete3).setVisibility(View.GONE);
                else
                    findViewById(R.id.delete3).setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // Focus highlights the underline with the highlight colour and restores the clear icon if
        // text exists. Losing focus resets the underline and always hides the icon, so at most the
        // focused field shows its clear icon.
        edit1.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    AppMain.getInstance().getStatCollector().record("UI.Click.ResetPwdAct.AccountInput");
                    EventTracker.track(ResetPwdAct.this, "ResetPwdAct_AccountInput");

                    line1.setBackgroundColor(colorUndFc);
                    if (!TextUtils.isEmpty(edit1.getText().toString()))
                        findViewById(R.id.delete1).setVisibility(View.VISIBLE);
                }
                else
                {
                    line1.setBackgroundColor(colorUndNor);
                    findViewById(R.id.delete1).setVisibility(View.GONE);
                }
            }
        });

        // The code field has no clear icon, so focus changes only recolour its underline and
        // record the event.
        edit2.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    AppMain.getInstance().getStatCollector().record("UI.Click.ResetPwdAct.AuthCodeInput");
                    EventTracker.track(ResetPwdAct.this, "ResetPwdAct_AuthCodeInput");

                    line2.setBackgroundColor(colorUndFc);
                }
                else
                {
                    line2.setBackgroundColor(colorUndNor);
                }
            }
        });

        // Same focus handling as edit1, for the password field, its underline3 and delete3.
        edit3.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    AppMain.getInstance().getStatCollector().record("UI.Click.ResetPwdAct.PswInput");
                    EventTracker.track(ResetPwdAct.this, "ResetPwdAct_PswInput");

                    line3.setBackgroundColor(colorUndFc);
                    if (!TextUtils.isEmpty(edit3.getText().toString()))
                        findViewById(R.id.delete3).setVisibility(View.VISIBLE);
                }
                else
                {
                    line3.setBackgroundColor(colorUndNor);
                    findViewById(R.id.delete3).setVisibility(View.GONE);
                }
            }
        });

        ((ViewGroup) findViewById(R.id.check3).getParent()).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((CheckBox) findViewById(R.id.check3)).setChecked(!((CheckBox) findViewById(R.id.check3)).isChecked());
            }
        });

        ((CheckBox) findViewById(R.id.check3)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checked shows the password as plain text and unchecked masks it. The event name
                // recorded differs for each direction.
                if (isChecked)
                {
                    AppMain.getInstance().getStatCollector().record("UI.Click.ResetPwdAct.PswTrans");
                    EventTracker.track(ResetPwdAct.this, "ResetPwdAct_PswTrans");

                    edit3.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else
                {
                    AppMain.getInstance().getStatCollector().record("UI.Click.ResetPwdAct.PswHideTrans");
                    EventTracker.track(ResetPwdAct.this, "ResetPwdAct_PswHideTrans");

                    edit3.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // Keeps the clear icon hidden while the password field is unfocused. Any
                // visibility the text watcher set during the toggle is undone here.
                if (!edit3.isFocused())
                    findViewById(R.id.delete3).setVisibility(View.GONE);

            }
        });

        // Every underline starts in the normal colour, before any field gains focus.
        line1.setBackgroundColor(colorUndNor);
        line2.setBackgroundColor(colorUndNor);
        line3.setBackgroundColor(colorUndNor);

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A single listener serves all four clickable views. Each case first records its
                // own stat and tracking event.
                switch (v.getId())
                {
                    case R.id.auth_code_btn:
                    {
                        AppMain.getInstance().getStatCollector().record("UI.Click.ResetPwdAct.AuthCode");
                        EventTracker.track(ResetPwdAct.this, "ResetPwdAct_AuthCode");

                        String phoneno = edit1.getText().toString();
                        // The phone is checked before the network, so an invalid number shows its
                        // alert even when offline.
                        if (!RecordUtils.isValidPhoneNumber(phoneno))
                        {
                            Toast.makeText(ResetPwdAct.this, getString(R.string.account_check_photo_alert), Toast.LENGTH_SHORT).show();
                            break;
                        }

                        final CountDownTimer timer;
                        // The network check comes before the button is disabled, so when offline
                        // the timer never starts and the button stays usable.
                        if (!HttpRequest.isNetworkAvailable(ResetPwdAct.this))
                        {
                            Toast.makeText(ResetPwdAct.this, getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // The button is locked before the request goes out, so repeated taps
                        // cannot send more code requests during the 60 seconds.
                        code.setClickable(false);
                        code.setBackgroundDrawable(disabledBtnBackground);
                        // Counts down 60 seconds in one-second ticks. It is stopped early only
                        // through showAuthErrorAndStopTimer.
                        timer = new CountDownTimer(60000, 1000)
                        {
                            @Override
                            public void onTick(long millisUntilFinished)
                            {
                                // Remaining milliseconds are shown in whole seconds by integer
                                // division, for example 42300 ms shows 42.
                                code.setText(String.format(getString(R.string.account_auth_time_hint),
                                        String.valueOf(millisUntilFinished / 1000)));
                            }

                            @Override
                            public void onFinish()
                            {
                                // Restores the clickable button, its enabled background and its
                                // original label. This runs both at the natural end and when an
                                // error stops the timer.
                                if (code != null)
                                {
                                    code.setClickable(true);
                                    code.setBackgroundDrawable(enabledBtnBackground);
                                    code.setText(R.string.account_auth_get);
                                }
                            }
                        };
                        timer.start();

                        JSONStringer jsonStringer = new JSONStringer();
                        try
                        {
                            // The request body is a single object with key phoneno, for example
                            // {"phoneno":"<entered phone>"}.
                            jsonStringer.object().key("phoneno").value(phoneno).endObject();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        // The loading dialog covers only the code request and is dismissed in both
                        // the success and failure callbacks.
                        final LoadingDialog loadingDialog = new LoadingDialog(ResetPwdAct.this);
                        loadingDialog.show();
                        loadingDialog.setMessage("");
                        loadingDialog.setProgress(0);

                        new HttpRequest("getauthenticationcode", jsonStringer.toString(),
                                new HttpRequest.HttpRequestCallback() {
                                    @Override
                                    public boolean onStream(final InputStream _return, final int _length) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onSuccess(final String responseText) {
                                        // The callbacks post their work through runOnUiTask
                                        // because they update views, toasts and the timer.
                                        runOnUiTask(new RecordUtils.Task() {
                                            @Override
                                            public void run() {
                                                loadingDialog.dismiss();
                                                try {
                                                    JSONObject responseJson = new JSONObject(responseText);
                                                    // A code of 1000 is the only success value. Any
                                                    // other code, a missing code key or unparsable text
                                                    // stops the countdown at once so a new code can be
                                                    // requested.
                                                    int rescode = responseJson.getInt("code");
                                                    if (rescode == 1000)
                                                        Toast.makeText(ResetPwdAct.this, getResources().getString(R.string.account_auth_code_get_suc), Toast.LENGTH_SHORT).show();
                                                    else
                                                        showAuthErrorAndStopTimer(timer, rescode);
                                                }
                                                catch (JSONException e)
                                                {
                                                    e.printStackTrace();
                                                    showAuthErrorAndStopTimer(timer, -1);
                                                }
                                            }
                                        });
                                        return false;
                                    }

                                    @Override
                                    public boolean onFailure(String responseText) {
                                        //（通信）调用失败
                                        runOnUiTask(new RecordUtils.Task() {
                                            @Override
                                            public void run() {
                                                loadingDialog.dismiss();
                                                showAuthErrorAndStopTimer(timer, -1);
                                            }
                                        });
                                        return false;
                                    }
                                }
                        ).start();
                        break;
                    }
                    case R.id.reset_pwd:
                    {
                        AppMain.getInstance().getStatCollector().record("UI.Click.ResetPwdAct.Reset");
                        EventTracker.track(ResetPwdAct.this, "ResetPwdAct_Reset");

                        // The phone field is read twice, into phoneNo for validation and into
                        // account for the request and the local account updates, so both hold the
                        // same text.
                        final String psw = edit3.getText().toString();
                        final String authCode = edit2.getText().toString();
                        String phoneNo = edit1.getText().toString();

                        final String account = edit1.getText().toString();

                        // Checks run in order: phone, six-digit code, password rules, then
                        // network. The first one that fails shows its alert and nothing is sent.
                        if (!RecordUtils.isValidPhoneNumber(phoneNo))
                        {
                            Toast.makeText(ResetPwdAct.this, getString(R.string.account_check_photo_alert), Toast.LENGTH_SHORT).show();
                            break;
                        }

                        if (!RecordUtils.isSixDigitCode(authCode))
                        {
                            Toast.makeText(ResetPwdAct.this, getString(R.string.account_check_auth_alert), Toast.LENGTH_SHORT).show();
                            break;
                        }

                        if (!RecordUtils.isValidPassword(psw))
                        {
                            Toast.makeText(ResetPwdAct.this, getString(R.string.account_check_pwd_alert), Toast.LENGTH_SHORT).show();
                            break;
                        }

                        if (!HttpRequest.isNetworkAvailable(ResetPwdAct.this)) {
                            Toast.makeText(ResetPwdAct.this, getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        JSONStringer jsonStringer = new JSONStringer();
                        try
                        {
                            // The request body is one object with the keys account, pwd and code.
                            jsonStringer.object().key("account").value(account)
                                    .key("pwd").value(psw)
                                    .key("code").value(authCode).endObject();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        new HttpRequest("resetpwd", jsonStringer.toString(),
                                new HttpRequest.HttpRequestCallback() {
                                    @Override
                                    public boolean onStream(final InputStream _return, final int _length) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onSuccess(final String responseText) {
                                        runOnUiTask(new RecordUtils.Task() {
                                            @Override
                                            public void run() {
                                                try
                                                {
                                                    // A missing code key makes getInt throw, which falls
                                                    // through to the generic -1 error toast.
                                                    JSONObject responseJson = new JSONObject(responseText);
                                                    int rescode = responseJson.getInt("code");
                                                    if (rescode == 1000)
                                                    {
                                                        Toast.makeText(ResetPwdAct.this, getString(R.string.account_psw_reset_suc), Toast.LENGTH_SHORT).show();

                                                        // Both values come from settings: the current
                                                        // account id, or "-1" when none is set, and the
                                                        // saved accounts set, which is empty when absent.
                                                        final String accountId = SettingsStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1");
                                                        final Set<String> accounts = SettingsStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET", new TreeSet<String>());
                                                        // For the signed-in account, the new password is
                                                        // stored and a full logout follows. The screen
                                                        // closes later from onAccountInvalidated rather than
                                                        // here.
                                                        if (accountId.equals(account))
                                                        {
                                                            AccountStore.savePassword(account, psw);
                                                            logoutCurrentAccount();
                                                        }
                                                        else
                                                        {
                                                            // For another saved account, the new password is
                                                            // stored and that account is marked invalid without
                                                            // touching the current session.
                                                            if (accounts.contains(account))
                                                            {
                                                                AccountStore.savePassword(account, psw);
                                                                AccountMngAct.markAccountInvalid(account);
                                                            }
                                                            else
                                                            {
                                                                Logger.error("TAG","重设密码的不是当前账号 - - ");
                                                                // For an account not stored locally, a record is
                                                                // created from the phone, blank fields, a male
                                                                // gender and the current time, with its id taken
                                                                // from the response's userid. If userid is missing,
                                                                // getInt throws before anything is saved, the -1
                                                                // error toast appears and the screen stays open.
                                                                RecordUtils.Guardian guardian = new RecordUtils.Guardian(account, "", "",
                                                                        "", RecordUtils.Gender.MALE, System.currentTimeMillis());
                                                                guardian.id = responseJson.getInt("userid");
                                                                AccountMngAct.saveAccountInfo(guardian);
                                                                AccountStore.savePassword(account, psw);
                                                                // Removes any settings entry keyed directly by the
                                                                // account string, after the account info and
                                                                // password are saved.
                                                                SettingsStore.getInstance().remove(account);
                                                                Logger.error("TAG","更新后移除账号信息 - - ");
                                                            }
                                                            // Only the two non-current branches close the screen
                                                            // here.
                                                            finish();
                                                        }
                                                    }
                                                    else
                                                        Toast.makeText(ResetPwdAct.this, RecordUtils.getErrorMessage(rescode), Toast.LENGTH_SHORT).show();
                                                }
                                                catch (JSONException e)
                                                {
                                                    Toast.makeText(ResetPwdAct.this, RecordUtils.getErrorMessage(-1), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        return false;
                                    }

                                    @Override
                                    public boolean onFailure(String responseText) {
                                        //（通信）调用失败
                                        runOnUiTask(new RecordUtils.Task() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(ResetPwdAct.this, RecordUtils.getErrorMessage(-1), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        return false;
                                    }
                                }
                        ).start();
                        break;
                    }
                    case R.id.delete1:
                        AppMain.getInstance().getStatCollector().record("UI.Click.ResetPwdAct.AccountDelete");
                        EventTracker.track(ResetPwdAct.this, "ResetPwdAct_AccountDelete");

                        edit1.setText("");
                        break;
                    case R.id.delete3:
                        AppMain.getInstance().getStatCollector().record("UI.Click.ResetPwdAct.PswDelete");
                        EventTracker.track(ResetPwdAct.this, "ResetPwdAct_PswDelete");

                        edit3.setText("");
                }
            }
        };

        code.setOnClickListener(listener);
        resetPwd.setOnClickListener(listener);
        findViewById(R.id.delete1).setOnClickListener(listener);
        findViewById(R.id.delete3).setOnClickListener(listener);

    }

    /**
     * Runs the logout off the main thread. The current account id is read before its settings key
     * is removed, so the id can still be passed to AccountStore.logout later.
     */
    private void logoutCurrentAccount() {
        new Thread() {
            @Override
            public void run() {
                final String accountId = SettingsStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1");
                AccountMngAct.markAccountInvalid(accountId);
                SettingsStore.getInstance().remove("SETTING_KEY_CUR_ACCOUNT");

                // Picture sync, sync manager and reminders are switched off before any sync
                // handling, so no new work starts for the account being logged out.
                PictureSyncService.setEnabled(false);
                SyncManager.getInstance().setEnabled(false);
                ReminderService.setEnabled(false);

                // If syncing, stop it
                if (SyncManager.getInstance().isSyncing()) {
                    // The finish listener is registered before requestStop, so the cleanup still
                    // runs once the running sync ends. That cleanup releases the cache, logs out
                    // the account and calls onAccountInvalidated.
                    SyncManager.getInstance().addSyncListener(new SyncManager.SyncFinishListener() {
                        @Override
                        public void onSyncFinished(boolean _success, int _resultCode) {
                            AppMain.getInstance().releaseCacheManager();
                            AccountStore.logout(accountId);
                            onAccountInvalidated();
                        }
                    });

                    CloudSyncService.setEnabled(false);
                    SyncManager.getInstance().requestStop();

                } else {
                    // With no sync running, the same cleanup as in the listener runs right away on
                    // this thread, in the same order: release the cache, then log out, then
                    // onAccountInvalidated.
                    CloudSyncService.setEnabled(false);
                    AppMain.getInstance().releaseCacheManager();
                    AccountStore.logout(accountId);
                    onAccountInvalidated();
                }
                super.run();
            }
        }.start();
    }

    /**
     * Picks a default baby and role after logout, turns reminders back on, sets the accountInvalid
     * flag and then finishes the screen on the UI thread.
     */
    private void onAccountInvalidated() {
        SettingsStore ss = SettingsStore.getInstance();

        List<RecordUtils.Baby> babies = new ArrayList<>();
        // The baby list is read only when the cache is ready. Otherwise it stays empty, and a null
        // result from getBabies is handled below too.
        if (AppMain.getInstance().isCacheReady())
            babies = AppMain.getInstance().getCacheManager().getBabies();

        String curBabyId = "-1";
        // The first baby becomes current, for example a list [A, B] stores A's babyId. An empty
        // list stores "-1".
        if (babies != null && babies.size() > 0) {
            curBabyId = babies.get(0).babyId;
        }
        ss.setString("CURRENT_BABY_ID", curBabyId);

        // The role is stored per baby and falls back to Mother when unset. It is applied only when
        // a real baby was chosen and the cache is still ready.
        if (!curBabyId.equals("-1") && AppMain.getInstance().isCacheReady())
            AppMain.getInstance().getCacheManager().setCurrentRole(ss.getString(ss.babyRoleKey(curBabyId), "Mother"));

        ReminderService.setEnabled(true);

        ss.setBoolean("accountInvalid", true);
        runOnUiTask(new RecordUtils.Task() {
            @Override
            public void run() {
                // accountInvalidHandled is set before finish, on the UI thread, through
                // runOnUiTask.
                accountInvalidHandled = true;
                finish();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the init methods run, because both look up their views
        // with findViewById.
        setContentView(R.layout.act_reset_pwd);
        initTitleBar();
        initThemeAndInputs();
    }

}
