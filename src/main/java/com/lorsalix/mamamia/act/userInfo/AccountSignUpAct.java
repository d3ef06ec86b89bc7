/*
 * Runs the account sign-up screen: the user enters a phone number, a verification code and a
 * password, and may pick, shoot, preview or delete an avatar. The code button starts a 60-second
 * countdown and requests a code, and a failed request cuts the countdown short. A successful
 * "register" call saves a guardian record and goes straight into logIn on the same LoadingDialog.
 * logIn stores the token and decides whether local guest data needs syncing. It pauses sync, hands
 * the account switch to AccountStore through syncThenLogIn, and completeLogin restarts the
 * services and returns RESULT_OK. The keyboard observer is registered in onResume and removed in
 * onPause, and ReminderService is bound from onCreate to onDestroy.
 */
package com.lorsalix.mamamia.act.userInfo;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.ImagePickAct;
import com.lorsalix.mamamia.act.authority.ServiceAgrAct;
import com.lorsalix.mamamia.act.photo.PhotoPreViewAct;
import com.lorsalix.mamamia.act.settings.SettingsLanguageAct;
import com.lorsalix.mamamia.net.HttpRequest;
import com.lorsalix.mamamia.dialogs.BitmapUtils;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.KeyboardUtil;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.AccountStore;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * AccountSignUpAct（注册）
 */
public class AccountSignUpAct extends ImagePickAct {

    /**
     * Last of the three input fields to gain focus; the keyboard listener in onResume gives focus
     * back to it after scrolling, and it stays null until a field is focused.
     */
    private View focusedView;
    /**
     * File path of the chosen avatar image, saved into the new guardian record on sign-up. The
     * empty string means no avatar and selects the short photo menu; it is also reset to null by
     * the delete action.
     */
    private String avatarPath;

    /**
     * Background pair for the verification-code button: the default look while the countdown runs,
     * the enabled look once it is clickable again.
     */
    private Drawable defaultButtonBackground, enabledButtonBackground;

    /**
     * Keyboard observer on the decor view, created in onResume and detached in onPause so that
     * only one is attached while the screen is visible.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Set by reminderConnection once the bound service connects and cleared in onDestroy; it is
     * null until then.
     */
    private ReminderService reminderService;
    /**
     * Kept so that onDestroy can unbind exactly the connection that onCreate bound.
     */
    private ServiceConnection reminderConnection;

    /**
     * Starting from an empty path rather than null lets the TextUtils.isEmpty checks treat "no
     * avatar yet" and "deleted" the same way.
     */
    public AccountSignUpAct() {
        avatarPath = "";
    }


    /**
     * Returns how far to scroll so the log-in link sits just above a keyboard of imeHeight pixels.
     * It takes the space left below the link's bottom edge (screen height minus its top plus its
     * visible height) away from the keyboard height. For example, a 1920 px screen, a link top at
     * 1500 and a visible height of 100 leave 320 px below; an 800 px keyboard then gives a scroll
     * of 480. A negative result scrolls the other way.
     */
    private int computeKeyboardScroll(int imeHeight){

        View logInV = findViewById(R.id.logIn);
        Rect r = new Rect();

        // getGlobalVisibleRect gives only the visible part, so a partly clipped link counts with
        // its visible height.
        logInV.getGlobalVisibleRect(r);
        int[] location = new int[2];
        logInV.getLocationOnScreen(location);
        int displayHeight = RecordUtils.getScreenHeight(this);
        int offset = location[1] + r.height();
        int underSize = displayHeight - offset;

        return imeHeight - underSize;
    }

    /**
     * Reports a failed code request and hands the button back at once instead of waiting out the
     * countdown.
     */
    private void onAuthCodeFailed(final CountDownTimer timer){

        runTask(new RecordUtils.Task() {
            @Override
            public void run() {
                Toast.makeText(AccountSignUpAct.this, getResources().getString(R.string.account_auth_code_get_fail), Toast.LENGTH_SHORT).show();
                // onFinish is called directly to restore the button's text, background and
                // clickability, and cancel then stops the remaining ticks from overwriting that
                // text.
                timer.onFinish();
                timer.cancel();
            }
        });
    }
    /**
     * Shared failure ending for sign-up and log-in: it closes the LoadingDialog and shows the
     * message RecordUtils maps from the server code. The callers pass -1 when the response could
     * not be parsed or the request itself failed.
     */
    private void dismissWithError(final LoadingDialog dialog, final int code){
        runTask(new RecordUtils.Task() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(AccountSignUpAct.this, RecordUtils.getErrorMessage(code), Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Last step of every login that goes through syncThenLogIn. It switches the sync flags back
     * on, starts the cloud and picture sync services only if they are not already running, and
     * remembers the current baby for this account. It then returns RESULT_OK with the intent built
     * by signUp and closes the screen.
     */
    private void completeLogin(final String account, final String psw, final LoadingDialog dialog, final Intent intent) {
        // The cache manager is fetched again here after syncThenLogIn released it before the
        // account switch.
        AppMain.getInstance().getCacheManager();
        // start Service.
        CloudSyncService.setAutoSync(true);
        // These flags mirror the ones logIn turned off before the switch; without them auto sync,
        // picture sync, SyncManager and reminders stay disabled after login.
        CloudSyncService.setPendingSync(true);
        PictureSyncService.setPendingSync(true);
        SyncManager.getInstance().setEnabled(true);
        ReminderService.setReady(true);

        AppMain appMain = AppMain.getInstance();
        // The isServiceRunning check guards against starting a second start request for a service
        // that is already up.
        if(!appMain.isServiceRunning("com.lorsalix.mamamia.service.CloudSyncService")) {
            Intent syncService = new Intent(appMain, CloudSyncService.class);
            appMain.startService(syncService);
        }
        // start PictureSyncService.
        if(!appMain.isServiceRunning("com.lorsalix.mamamia.service.PictureSyncService")) {
            Intent syncPicService = new Intent(appMain, PictureSyncService.class);
            appMain.startService(syncPicService);
        }
        // "-1" is the stored default meaning no baby is selected, so nothing is written under the
        // per-account key in that case.
        String curBabyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");
        if(!curBabyId.equals("-1"))
            SettingsStore.getInstance().setString(AccountMngAct.lastBabyKey(account), curBabyId);
        // The result is set before finish so the calling activity receives this intent, which
        // carries the account and the sign-up flag.
        setResult(RESULT_OK, intent);
        finish();
        dialog.dismiss();
        Logger.error("TAG", "Login 5");
    }
    /**
     * Hands the account switch to AccountStore. The listener is registered before
     * AccountStore.login so neither onLocalDataFound nor onSyncRequired can be missed. Both paths
     * end in completeLogin, which turns back on the sync flags cleared in logIn.
     */
    private void syncThenLogIn(final String account, final String psw, final LoadingDialog dialog, final Intent intent, final boolean needSync) {

        // The cache manager is released before AccountStore switches accounts, and completeLogin
        // fetches it again afterwards.
        AppMain.getInstance().releaseCacheManager();
        // add a listener.
        AccountStore.setListener(new AccountStore.AccountListener() {
            @Override
            public void onLocalDataFound() {
                Logger.error("TAG", "Login 3-2");
                runTask(new RecordUtils.Task() {
                    @Override
                    public void run() {
                        // Asks whether to move the local data into the account. Apply migrates the
                        // local database and then completes the login; cancel completes it without
                        // migrating and then refreshes the reminders through the bound service.
                        DialogHelper.showNormalDialog(false, AccountSignUpAct.this,
                                new DialogHelper.ConfirmCallback() {
                                    @Override
                                    public void onPrimary() {
                                        AppMain.getInstance().getStatCollector().record("UI.Click.Select.AccountSignUpAct.SignUp.Dialog.Apply");
                                        EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_SignUp_Dialog_Apply");
                                        Logger.error("TAG", "Login 4-1");
                                        AccountStore.migrateLocalDb();
                                        completeLogin(account, psw, dialog, intent);
                                    }

                                    @Override
                                    public void onSecondary() {
                                        Logger.error("TAG", "Login 4-2");
                                        AppMain.getInstance().getStatCollector().record("UI.Click.Select.AccountSignUpAct.SignUp.Dialog.Cancel");
                                        EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_SignUp_Dialog_Cancel");
                                        completeLogin(account, psw, dialog, intent);
                                        reminderService.refreshReminders();
                                    }
                                }, getString(R.string.warning_move_db), null
                        );
                    }
                });
            }
            @Override
            public void onSyncRequired() {
                Logger.error("TAG", "Login 3-1");
                runTask(new RecordUtils.Task() {
                    @Override
                    public void run() {
                        // When AccountStore reports only that a sync is needed, no question is
                        // asked and the login completes directly.
                        completeLogin(account, psw, dialog, intent);
                    }
                });
            }
        });
        // sync chores.
        AccountStore.login(account, psw, needSync);
    }
    /**
     * Logs the given account in after registration. It returns true once the request has been
     * started, not when the login succeeds, and false when there is no network or the request body
     * cannot be built. Results arrive through the callback: code 1000 leads either to an immediate
     * finish or to the account switch, and anything else ends in dismissWithError.
     */
    private boolean logIn(final String account, final String psw, final Intent intent, final LoadingDialog dialog) {

        // The sign-up dialog is reused here; only its state changes to the login stage.
        dialog.setState(LoadingDialog.LoadingState.LOADING_LOGIN);

        // Without a network the dialog is closed here, because no callback will run to close it
        // later.
        if (!HttpRequest.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            return false;
        }

        boolean result = false;
        try {

            JSONStringer stringer = new JSONStringer();
            // Body of the "login" request: account, password and a type of 1 sent as a long.
            stringer.object().key("account").value(account).key("pwd").value(psw).key("type").value(1l)
                    .endObject();
            HttpRequest request = new HttpRequest("login", stringer.toString(), new HttpRequest.HttpRequestCallback() {
                @Override
                public boolean onStream(InputStream is, int retCode) {
                    return false;
                }

                @Override
                public boolean onSuccess(String response) {
                    try {

                        JSONObject object = new JSONObject(response);
                        int retCode = object.getInt("code");
                        // 1000 is the only code treated as success; any other code is passed to
                        // dismissWithError so its message can be shown.
                        if (retCode == 1000) {
                            Logger.error("TAG", "Login 1");
                            JSONObject jo = new JSONObject(response);
                            String token = jo.getString("token");
                            SettingsStore settings = SettingsStore.getInstance();
                            // The token is stored under a key derived from the account, so each
                            // account keeps its own token.
                            settings.setString(settings.tokenName(account), token);
                            // The locally saved guardian record for this account, which signUp has
                            // just written, gets the server's user id and is saved again.
                            RecordUtils.Guardian guardian = AccountMngAct.loadAccount(account);
                            guardian.id = jo.getInt("userid");
                            AccountMngAct.saveAccountInfo(guardian);

                            // A stored current account other than "-1" means someone is already
                            // logged in. In that case only the credentials are cached, and the
                            // result carries "-1" as its account extra instead of switching
                            // accounts.
                            if(!SettingsStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1").equals("-1")){
                                Logger.error("TAG", "Login 2");
                                runTask(new RecordUtils.Task() {
                                    @Override
                                    public void run() {

                                        dialog.dismiss();
                                        AccountMngAct.cacheAccountCredentials(account, psw);
                                        // Overwrites the "account" extra that signUp put in this
                                        // intent.
                                        intent.putExtra("account", "-1");
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                });
                            }
                            else {
                                Logger.error("TAG", "Login 3");

                                // 数据保护机制
                                boolean isNeedSync = true;
                                // Decides whether existing local data should be synced into the
                                // new account; isNeedSync starts as true. With no saved accounts
                                // and a ready cache: zero babies gives false; a single baby with
                                // the default guest id gives true only if it has records; a single
                                // other baby or more than one baby keeps true. No saved accounts
                                // and no ready cache gives false, and any saved account gives
                                // false.
                                Set<String> accountList = SettingsStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET", new TreeSet<String>());
                                if(accountList.size() == 0) {
                                    if(AppMain.getInstance().isCacheReady()) {
                                        // 检测本地的数据是否为游客数据
                                        List<RecordUtils.Baby> babyList = AppMain.getInstance().getCacheManager().getBabies();
                                        if(babyList.size() <= 1) {
                                            if(babyList.size() == 1){
                                                if(babyList.get(0).babyId.equals(AppConfig.defaultAccountId))
                                                { // 游客账户
                                                    // The guest baby's data is worth syncing only if it
                                                    // has at least one record; an empty guest profile
                                                    // gives false.
                                                    isNeedSync = AppMain.getInstance().getCacheManager().listRecords(babyList.get(0).babyId).size()> 0 ? true:false;
                                                }
                                            } else{
                                                isNeedSync = false;
                                            }
                                        }
                                    }
                                    else{
                                        // 首次启动
                                        isNeedSync = false;
                                    }
                                }
                                else { // 非首次启动
                                    isNeedSync = false;
                                }

                                // 设置为最新账户
                                AccountMngAct.saveAccountCredentials(account, psw);

                                // stop Service.
                                PictureSyncService.setPendingSync(false);
                                // Sync work is switched off before the account switch so it does
                                // not run against the old account while AccountStore changes over;
                                // completeLogin switches it back on.
                                SyncManager.getInstance().setEnabled(false);
                                ReminderService.setReady(false);

                                // data handle task.
                                if (SyncManager.getInstance().isSyncing()) {

                                    // Copied into a final local so the anonymous listener below
                                    // can read it.
                                    final boolean needSync2 = isNeedSync;
                                    // While a sync is running, the switch waits for it: the
                                    // listener starts syncThenLogIn once the sync reports that it
                                    // has finished, whether it succeeded or not.
                                    SyncManager.getInstance().addSyncListener(new SyncManager.SyncFinishListener() {
                                        @Override
                                        public void onSyncFinished(boolean succ, int errCode) {
                                            Logger.error("TAG", "Login 2-1");
                                            syncThenLogIn(account, psw, dialog, intent, needSync2);
                                        }
                                    });
                                    // Auto sync is turned off in both branches, here before the
                                    // stop request is made.
                                    CloudSyncService.setAutoSync(false);
                                    SyncManager.getInstance().requestStop();
                                }
                                else {
                                    Logger.error("TAG", "Login 2-2");
                                    CloudSyncService.setAutoSync(false);
                                    // No sync is running, so the account switch starts at once.
                                    syncThenLogIn(account, psw, dialog, intent, isNeedSync);
                                }
                            }
                        }
                        else {
                            // The dialog stays open until this call closes it on the failure path.
                            dismissWithError(dialog, object.getInt("code"));
                        }
                    } catch (JSONException e) {
                        // A response that is not the expected JSON is reported with the generic
                        // code -1.
                        dismissWithError(dialog, -1);
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                public boolean onFailure(String errMsg) {
                    dismissWithError(dialog, -1);
                    return false;
                }
            });
            request.start();
            // true only means the request was handed off; the login outcome is reported through
            // the callback.
            result = true;
        } catch (JSONException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Registers account (the phone number) with the code id and password psw. It returns true once
     * the "register" request has started and false if the request body cannot be built. On code
     * 1000 it saves a local guardian record and chains straight into logIn on the same dialog, so
     * the LoadingDialog shown here stays open across both requests.
     */
    private boolean signUp(final String account, final String id, final String psw) {

        final String signUp = getResources().getString(R.string.account_sign_up_ing);
        // The button label changes to the in-progress text while the request runs and is set back
        // in both onSuccess and onFailure.
        final TextView signUpTv = (TextView) findViewById(R.id.signUp);
        signUpTv.setText(signUp);
        // The dialog is created here and closed later by dismissWithError, logIn or completeLogin,
        // depending on how the chain ends.
        final LoadingDialog dialog = new LoadingDialog(this);

        dialog.show();
        dialog.setProgress(0);
        dialog.setState(LoadingDialog.LoadingState.LOADING_SIGN_UP);
        try {
            // Body of the "register" request: phoneno, code and pwd.
            JSONStringer stringer = new JSONStringer();
            stringer.object().key("phoneno").value(account).key("code").value(id).key("pwd").value(psw)
                    .endObject();

            HttpRequest request = new HttpRequest("register", stringer.toString(), new HttpRequest.HttpRequestCallback() {
                @Override
                public boolean onStream(InputStream is, int retCode) {
                    return false;
                }

                @Override
                public boolean onSuccess(String response) {
                    try {

                        // The label is restored before the code is checked, so it returns to
                        // normal whatever the result.
                        runTask(new RecordUtils.Task() {
                            @Override
                            public void run() {
                                signUpTv.setText(getResources().getString(R.string.account_sign_up));
                            }
                        });

                        JSONObject object = new JSONObject(response);
                        int retCode = object.getInt("code");

                        if (retCode == 1000) {
                            runTask(new RecordUtils.Task() {
                                @Override
                                public void run() {
                                    Toast.makeText(AccountSignUpAct.this, getResources().getString(R.string.account_sign_up_success), Toast.LENGTH_SHORT).show();
                                    // This intent travels through logIn and completeLogin and
                                    // becomes the activity result, carrying RESULT_BOOL_SIGN_UP_OK
                                    // and the account.
                                    Intent intent = new Intent();
                                    intent.putExtra("RESULT_BOOL_SIGN_UP_OK", true);
                                    intent.putExtra("account", account);

                                    // Masks the middle of the number for the display name, keeping
                                    // the first three characters and everything from index 7. For
                                    // example, 12345678901 becomes 123****8901. The account needs
                                    // at least 7 characters, which the phone-number check before
                                    // signUp is there to ensure.
                                    String display = account.substring(0, 3) + "****" + account.substring(7);
                                    // The new guardian gets the chosen avatar path, the masked
                                    // display name, a default gender and the current time.
                                    AccountMngAct.saveAccountInfo(new RecordUtils.Guardian(account, avatarPath, "", display, RecordUtils.Gender.MALE, System.currentTimeMillis()));
                                    // Logs in straight away with the same credentials and dialog.
                                    logIn(account, psw, intent, dialog);
                                }
                            });
                        } else {
                            // The server code is passed on so its message can be shown.
                            dismissWithError(dialog, retCode);
                        }

                    } catch (JSONException e) {
                        dismissWithError(dialog, -1);
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                public boolean onFailure(String errMsg) {
                    runTask(new RecordUtils.Task() {
                        @Override
                        public void run() {
                            // On a failed request the label is also restored before the dialog is
                            // closed.
                            signUpTv.setText(getResources().getString(R.string.account_sign_up));
                        }
                    });
                    dismissWithError(dialog, -1);
                    return false;
                }
            });

            request.start();

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    //初始化界面
    private void initViews() {

        /*颜色主题相关*/
        // 获取主题属性
        int[] attrs = R.styleable.ThemeAttrs;

        // 0 is returned for an unset attribute.
        int theme = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
        // Reads the colours from the theme chosen in settings, not from the activity's own theme;
        // R.style.AppThemeBlue is used when nothing is stored.
        TypedArray ta = obtainStyledAttributes(theme, attrs);
        // Main and pressed button colours feed both the sign-up button and the verification-code
        // button backgrounds.
        final int mainColor = ta.getColor(R.styleable.ThemeAttrs_mainButtonColor, 0);
        final int deepColor = ta.getColor(R.styleable.ThemeAttrs_mainButtonPressedColor, 0);
        final int themeTextColorFirst = ta.getColor(R.styleable.ThemeAttrs_themeTextColor, 0);
        final int themeTextColorThird = ta.getColor(R.styleable.ThemeAttrs_themeTextPressedColor, 0);
        final int linelineColor = ta.getColor(R.styleable.ThemeAttrs_lineColor, 0);
        final int lineSelectedColor = ta.getColor(R.styleable.ThemeAttrs_highlightTextColor, 0);
        // The TypedArray is recycled as soon as all six colours have been read.
        ta.recycle();

        // 4 dp converted to pixels, e.g. 12 px at a density of 3. cornerRadii holds eight equal
        // radii, an x and y value for each of the four corners.
        int corner = 4;
        float[] cornerRadii = new float[8];
        corner = RecordUtils.dpToPx(this, corner);
        for (int i = 0; i < cornerRadii.length; ++i) {
            cornerRadii[i] = corner;

        }

        // The off and on backgrounds for the sign-up button are separate objects from the field
        // pair built below. The sign-up button and the code button therefore each hold their own
        // Drawable instances.
        final Drawable drawableOff = ThemeDrawables.createStrokedRoundRect(0, corner, 0, deepColor);
        final Drawable drawableOn = ThemeDrawables.createStateCornerDrawable(deepColor, mainColor, cornerRadii);

        defaultButtonBackground = ThemeDrawables.createStrokedRoundRect(0, corner, 0, deepColor);
        enabledButtonBackground = ThemeDrawables.createStateCornerDrawable(deepColor, mainColor, cornerRadii);
        // Text colours for the enabled sign-up button, with the first colour given to the pressed
        // state and the second to the normal state.
        final ColorStateList signUpButtonTextColorList = ThemeDrawables.createStateColorList(themeTextColorThird, themeTextColorFirst);

        /*----*/

        ThemeDrawables.TintedBitmapDrawable delIcon;
        int textColorFourth = ThemeDrawables.ThemeColors.getColorFourth();
        // One tinted delete icon is set on both clear buttons.
        delIcon = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_delete, textColorFourth);
        ((ImageView) findViewById(R.id.delete1)).setImageDrawable(delIcon);
        ((ImageView) findViewById(R.id.delete2)).setImageDrawable(delIcon);


        ThemeDrawables.TintedBitmapDrawable checkIcon_open = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_edit_eye_open, textColorFourth);
        ThemeDrawables.TintedBitmapDrawable checkIcon_close = new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_edit_eye_close, textColorFourth);
        CheckBox checkBox = (CheckBox) findViewById(R.id.check2);


        // The checkbox shows the open-eye icon when checked (password visible) and the closed-eye
        // icon when unchecked.
        Drawable eyeToggleDrawable = ThemeDrawables.createCheckedSelector(checkIcon_open, checkIcon_close);
        checkBox.setButtonDrawable(eyeToggleDrawable);


        final TableLayout bindLayout = (TableLayout) findViewById(R.id.bindLayout);
        final EditText account = (EditText) findViewById(R.id.edit1);
        final EditText psw = (EditText) findViewById(R.id.edit2);
        final EditText id = (EditText) findViewById(R.id.edit3);
        final TextView authText = (TextView) findViewById(R.id.auth_code_btn);
        final TextView signUp = (TextView) findViewById(R.id.signUp);
        final View underLine1 = findViewById(R.id.underLine1);
        final View underLine2 = findViewById(R.id.underLine2);
        final View underLine3 = findViewById(R.id.underLine3);

        /*通用*/
        ImageView back = (ImageView) findViewById(R.id.leftIcon);
        // The back icon is built from ic_back by a ThemeDrawables helper.
        Drawable d =  ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_back);
        back.setImageDrawable(d);

        findViewById(R.id.rightText).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.rightText)).setTextSize(17);
        ((TextView)findViewById(R.id.rightText)).setText(getResources().getString(R.string.settings_language));
        ((TextView)findViewById(R.id.rightText)).setTextColor( ThemeDrawables.getThemeTextColorList());

        ((TextView)findViewById(R.id.logIn)).setTextColor( ThemeDrawables.getThemeTextColorList());

        // tips
        String service_caption = getResources().getString(R.string.service_agreement_myBaby);
        // The agreement caption is inserted into the tip text, and the span below is placed over
        // its first occurrence.
        String alertTip = String.format(getResources().getString(R.string.account_sign_up_tip), service_caption);

        SpannableStringBuilder spannableString = new SpannableStringBuilder(alertTip);
        // Tapping the caption opens the service agreement screen. The span range comes from
        // indexOf, so the formatted tip must contain the caption; otherwise indexOf returns -1 and
        // setSpan gets an invalid range.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 用户微服务协议
                AppMain.getInstance()
                        .getStatCollector()
                        .record("UI.Click.AccountSignUpAct.ServiceAgreement");
                EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_ServiceAgreement");

                Intent intent = new Intent(AccountSignUpAct.this, ServiceAgrAct.class);
                intent.putExtra("agree", "service_agreement");
                startActivity(intent);
            }
        }, alertTip.indexOf(service_caption), alertTip.indexOf(service_caption) + service_caption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The same range is coloured with the highlight colour so the link stands out.
        spannableString.setSpan(new ForegroundColorSpan(lineSelectedColor), alertTip.indexOf(service_caption), alertTip.indexOf(service_caption) + service_caption.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.tips)).setText(spannableString);
        ((TextView) findViewById(R.id.tips)).setMovementMethod(LinkMovementMethod.getInstance());

        // The whole caption table starts invisible but still takes its space in the layout.
        findViewById(R.id.captionTLayout).setVisibility(View.INVISIBLE);
        // The sign-up button starts with its off look because all fields are empty.
        signUp.setBackgroundDrawable(drawableOff);
        signUp.setText(getResources().getString(R.string.account_sign_up));
        signUp.setTextColor(themeTextColorThird);

        // The code button starts clickable with the enabled background; the countdown switches it
        // to defaultButtonBackground.
        authText.setBackgroundDrawable(enabledButtonBackground);
        authText.setTextColor( ThemeDrawables.createStateColorList(themeTextColorThird, themeTextColorFirst));


        /* 修改各控件的属性 */
        underLine1.setBackgroundColor(linelineColor);
        // All three underlines start in the normal line colour, and the focus listeners switch
        // them to the highlight colour.
        underLine2.setBackgroundColor(linelineColor);
        underLine3.setBackgroundColor(linelineColor);
        // 监听输入框内容变化
        account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The button look is recomputed from both fields rather than from s, because a
                // change to either field can flip the result. Only account and password decide it;
                // the code field does not.
                String accountText = account.getText().toString();
                String pswText = psw.getText().toString();
                if (!TextUtils.isEmpty(accountText) && !TextUtils.isEmpty(pswText) ) {
                    signUp.setBackgroundDrawable(drawableOn);
                    signUp.setTextColor(signUpButtonTextColorList);
                } else {
                    signUp.setBackgroundDrawable(drawableOff);
                    signUp.setTextColor(themeTextColorThird);
                }
                // The account's clear button is shown only while the field holds text.
                if (TextUtils.isEmpty(accountText)) {
                    findViewById(R.id.delete1).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.delete1).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        id.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same rule as the account watcher: the look depends on the account and password
                // fields, read fresh each time.
                String accountText = account.getText().toString();
                String pswText = psw.getText().toString();
                if (!TextUtils.isEmpty(accountText) && !TextUtils.isEmpty(pswText)) {
                    signUp.setBackgroundDrawable(drawableOn);
                    signUp.setTextColor(signUpButtonTextColorList);
                } else {
                    signUp.setBackgroundDrawable(drawableOff);
                    signUp.setTextColor(themeTextColorThird);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        psw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same button rule again, so that typing in any of the three fields updates the
                // look.
                String accountText = account.getText().toString();
                String pswText = psw.getText().toString();
                if (!TextUtils.isEmpty(accountText) && !TextUtils.isEmpty(pswText)) {
                    signUp.setBackgroundDrawable(drawableOn);
                    signUp.setTextColor(signUpButtonTextColorList);
                } else {
                    signUp.setBackgroundDrawable(drawableOff);
                    signUp.setTextColor(themeTextColorThird);
                }
                // The password's clear button follows whether the password field is empty.
                if (TextUtils.isEmpty(pswText)) {
                    findViewById(R.id.delete2).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.delete2).setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        account.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    AppMain.getInstance()
                            .getStatCollector()
                            .record("UI.Click.AccountSignUpAct.AccountInput");
                    EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_AccountInput");

                    // Remembered so the keyboard listener can give focus back to this field after
                    // scrolling.
                    focusedView = v;
                    underLine1.setBackgroundColor(lineSelectedColor);
                    //输入文本后显示
                    if (!TextUtils.isEmpty(account.getText().toString())) {
                        findViewById(R.id.delete1).setVisibility(View.VISIBLE);
                    }

                } else {
                    // On losing focus the underline goes back to normal and the clear button
                    // hides, even if text remains.
                    underLine1.setBackgroundColor(linelineColor);
                    findViewById(R.id.delete1).setVisibility(View.GONE);
                }


            }
        });
        id.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    AppMain.getInstance()
                            .getStatCollector()
                            .record("UI.Click.AccountSignUpAct.AuthCodeInput");
                    EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_AuthCodeInput");

                    // The code field has no clear button, so only its underline changes.
                    focusedView = v;
                    underLine3.setBackgroundColor(lineSelectedColor);

                } else {
                    underLine3.setBackgroundColor(linelineColor);
                }


            }
        });
        psw.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    AppMain.getInstance()
                            .getStatCollector()
                            .record("UI.Click.AccountSignUpAct.PswInput");
                    EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_PswInput");

                    // A clear button is shown on focus only when there is already text to clear.
                    focusedView = v;
                    underLine2.setBackgroundColor(lineSelectedColor);
                    if (!TextUtils.isEmpty(psw.getText().toString())) {

                        findViewById(R.id.delete2).setVisibility(View.VISIBLE);
                    }

                } else {
                    // The password's underline and clear button reset when the field loses focus.
                    underLine2.setBackgroundColor(linelineColor);
                    findViewById(R.id.delete2).setVisibility(View.GONE);

                }


            }
        });

        // Clicking anywhere in the checkbox's parent toggles it, which makes the tap target larger
        // than the small checkbox.
        ViewGroup checkParent = (ViewGroup) findViewById(R.id.check2).getParent();
        checkParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) findViewById(R.id.check2);
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        ((CheckBox) findViewById(R.id.check2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked shows the password as plain text, unchecked masks it again.
                if (isChecked) {
                    psw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    AppMain.getInstance()
                            .getStatCollector()
                            .record("UI.Click.AccountSignUpAct.PswTrans");
                    EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_PswTrans");
                } else {
                    psw.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    AppMain.getInstance()
                            .getStatCollector()
                            .record("UI.Click.AccountSignUpAct.PswHideTrans");
                    EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_PswHideTrans");
                }
                // 未获得焦点时隐藏删除按钮
                if (!psw.isFocused()) {

                    findViewById(R.id.delete2).setVisibility(View.GONE);
                }

            }
        });
        // A single click handler serves every button on the screen, switching on the view id.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.icon_txt:
                    case R.id.icon:

                        AppMain.getInstance()
                                .getStatCollector()
                                .record("UI.Click.AccountSignUpAct.Icon.Pop");
                        EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_Icon_Pop");

                        //拍照和从图库中获取
                        final Dialog dialogs[] = new Dialog[2];

                        // Two sections for the list dialog: the action items, then a section
                        // holding only Cancel.
                        int[][] itemsId = new int[2][];

                        // With no avatar only take and choose are offered. Once one exists,
                        // preview and delete are added around them, so item positions differ
                        // between the two menus.
                        if (TextUtils.isEmpty(avatarPath)) {
                            int array[] = {R.string.photo_take, R.string.photo_choose};
                            itemsId[0] = array;
                        } else {
                            int array[] = {R.string.photo_preview, R.string.photo_take, R.string.photo_choose, R.string.photo_delete};
                            itemsId[0] = array;
                        }

                        int[] cancel = {R.string.cancel};
                        itemsId[1] = cancel;

                        // One listener for each section, in the same order as itemsId.
                        AdapterView.OnItemClickListener[] listeners = new AdapterView.OnItemClickListener[itemsId.length];
                        listeners[0] = new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                TextView tv = (TextView) view;
                                // Items are matched by their shown text rather than by position,
                                // because positions change between the two menus; an item text
                                // that matches none of the four strings does nothing but close the
                                // menu.
                                if (tv.getText().toString().compareTo(getResources().getString(R.string.photo_take)) == 0) {
                                    AppMain.getInstance()
                                            .getStatCollector()
                                            .record("UI.Click.Select.AccountSignUpAct.Icon.Pop.Take");

                                    takePhotoToCrop(new ImagePickAct.ImageCallback() {
                                        @Override
                                        public void onImageReady(Bitmap bitmap, String path) {
                                            // The new image is shown first, then the previous
                                            // avatar file, if it is another, is deleted and the new
                                            // path stored. The same happens for a picked image.
                                            setAvatar(BitmapUtils.decodeBitmap(path, 200, 1));
                                            if (!TextUtils.isEmpty(avatarPath) && !avatarPath.equals(path)) {
                                                new File(avatarPath).delete();
                                            }
                                            // The stored path is replaced only after the old file
                                            // is removed, so the new file is never the one
                                            // deleted.
                                            avatarPath = path;
                                        }
                                    });
                                } else if (tv.getText().toString().compareTo(getResources().getString(R.string.photo_preview)) == 0) {
                                    AppMain.getInstance()
                                            .getStatCollector()
                                            .record("UI.Click.Select.AccountSignUpAct.Icon.Pop.PreView");

                                    // The preview screen gets the current avatar path.
                                    Intent intent = new Intent(AccountSignUpAct.this, PhotoPreViewAct.class);
                                    intent.putExtra("imagePath", avatarPath);
                                    startActivity(intent);
                                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                } else if (tv.getText().toString().compareTo(getResources().getString(R.string.photo_choose)) == 0) {

                                    AppMain.getInstance()
                                            .getStatCollector()
                                            .record("UI.Click.Select.AccountSignUpAct.Icon.Pop.Choose");

                                    // 从相册选择
                                    pickImageToCrop(new ImagePickAct.ImageCallback() {
                                        @Override
                                        public void onImageReady(Bitmap bitmap, String path) {
                                            // Same order as for a taken photo: show the new image,
                                            // delete the old file if its path differs, then store
                                            // the new path.
                                            setAvatar(BitmapUtils.decodeBitmap(path, 200, 1));
                                            if (!TextUtils.isEmpty(avatarPath) && !avatarPath.equals(path)) {
                                                new File(avatarPath).delete();
                                            }
                                            avatarPath = path;
                                        }
                                    }, true);
                                }
                                else if (tv.getText().toString().compareTo(getResources().getString(R.string.photo_delete)) == 0) {
                                    AppMain.getInstance()
                                            .getStatCollector()
                                            .record("UI.Click.Select.AccountSignUpAct.Icon.Pop.Delete");
                                    EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_Icon_Pop_Delete");

                                    {
                                        // Delete asks again in a second list dialog, held in
                                        // dialogs[1], with a single delete item and a Cancel
                                        // section.
                                        int[][] itemsId = new int[2][];
                                        int[] items = {R.string.photo_delete};
                                        itemsId[0] = items;

                                        int[] cancel = {R.string.cancel};
                                        itemsId[1] = cancel;

                                        AdapterView.OnItemClickListener[] listeners = new AdapterView.OnItemClickListener[itemsId.length];
                                        listeners[0] = new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                AppMain.getInstance()
                                                        .getStatCollector()
                                                        .record("UI.Click.Select.AccountSignUpAct.Icon.Pop.Delete.Pop.Del");

                                                // Any exception while deleting the file, clearing
                                                // the path or updating the avatar is swallowed, so
                                                // the confirm dialog may stay open if it happens
                                                // before the cancel call.
                                                try {
                                                    new File(avatarPath).delete();
                                                    avatarPath = null;

                                                    dialogs[1].cancel();
                                                    setAvatar(BitmapUtils.decodeBitmap(avatarPath, 200, 1));
                                                } catch (Exception e2) {
                                                }
                                            }
                                        };

                                        listeners[1] = new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                AppMain.getInstance()
                                                        .getStatCollector()
                                                        .record("UI.Click.Select.AccountSignUpAct.Icon.Pop.Delete.Pop.Cancel");

                                                dialogs[1].cancel();
                                            }
                                        };
                                        // dialogs is a final array so the listeners above can
                                        // reach dialogs created after them.
                                        dialogs[1] = DialogHelper.showIosListDialog(AccountSignUpAct.this, itemsId, listeners);
                                    }
                                }
                                // Every choice in the first section closes the photo menu,
                                // including delete after it has opened its confirm dialog.
                                dialogs[0].cancel();
                            }
                        };
                        listeners[1] = new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                AppMain.getInstance()
                                        .getStatCollector()
                                        .record("UI.Click.Select.AccountSignUpAct.Icon.Pop.Cancel");

                                dialogs[0].cancel();
                            }
                        };
                        // The photo menu is stored in dialogs[0] for the item and cancel listeners
                        // to close.
                        dialogs[0] = DialogHelper.showIosListDialog(AccountSignUpAct.this, itemsId, listeners);
                        break;

                    case R.id.delete1:
                        AppMain.getInstance()
                                .getStatCollector()
                                .record("UI.Click.AccountSignUpAct.AccountDelete");
                        EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_AccountDelete");

                        // Clearing the text fires the account watcher, which updates the button
                        // look and hides the clear button.
                        account.setText("");
                        break;
                    case R.id.delete2:
                        AppMain.getInstance()
                                .getStatCollector()
                                .record("UI.Click.AccountSignUpAct.PswDelete");
                        EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_PswDelete");

                        psw.setText("");
                        break;
                    case R.id.leftLayout:
                        AppMain.getInstance()
                                .getStatCollector()
                                .record("UI.Click.AccountSignUpAct.Back");
                        EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_Back");

                        onBackPressed();
                        break;
                    case R.id.rightLayout:
                        AppMain.getInstance()
                                .getStatCollector()
                                .record("UI.Click.AccountSignUpAct.Language");
                        EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_Language");

                        startActivity(new Intent(AccountSignUpAct.this, SettingsLanguageAct.class));
                        break;
                    case R.id.signUp:
                        AppMain.getInstance()
                                .getStatCollector()
                                .record("UI.Click.AccountSignUpAct.SignUp");
                        EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_SignUp");

                        // Despite its name, photo_str holds the phone number from the account
                        // field.
                        String photo_str = account.getText().toString();
                        String psw_str = psw.getText().toString();
                        String authStr = id.getText().toString();

                        // Checks run in order (phone, six-digit code, password, network), and the
                        // first one that fails shows its message and stops before signUp.
                        if (RecordUtils.isValidPhoneNumber(photo_str) == false) {
                            Toast.makeText(AccountSignUpAct.this, getString(R.string.account_check_photo_alert), Toast.LENGTH_SHORT).show();
                            break;
                        }

                        if (RecordUtils.isSixDigitCode(authStr) == false) {
                            Toast.makeText(AccountSignUpAct.this, getString(R.string.account_check_auth_alert), Toast.LENGTH_SHORT).show();

                            break;
                        }

                        if (RecordUtils.isValidPassword(psw_str) == false) {
                            Toast.makeText(AccountSignUpAct.this, getString(R.string.account_check_pwd_alert), Toast.LENGTH_SHORT).show();

                            break;
                        }

                        if (!HttpRequest.isNetworkAvailable(AccountSignUpAct.this)) {
                            Toast.makeText(AccountSignUpAct.this, getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();

                            break;
                        }


                        // signUp returns at once; its result and the LoadingDialog come back
                        // through the request callbacks.
                        signUp(photo_str, authStr, psw_str);
                        break;
                    case R.id.auth_code_btn:
                        AppMain.getInstance()
                                .getStatCollector()
                                .record("UI.Click.AccountSignUpAct.AuthCode");
                        EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_AuthCode");

                        // The number must be valid before a code is requested, or nothing happens
                        // besides the message.
                        if (RecordUtils.isValidPhoneNumber(account.getText().toString()) == false) {
                            Toast.makeText(AccountSignUpAct.this, getString(R.string.account_check_photo_alert), Toast.LENGTH_SHORT).show();

                            break;
                        }
                        if (!HttpRequest.isNetworkAvailable(AccountSignUpAct.this)) {
                            Toast.makeText(AccountSignUpAct.this, getString(R.string.internet_exception), Toast.LENGTH_SHORT).show();

                            break;
                        }

                        // 倒计时期间按钮不可点击
                        authText.setClickable(false);
                        // The button is disabled and shown in its default look for the whole
                        // countdown; onFinish restores both.
                        authText.setBackgroundDrawable(defaultButtonBackground);
                        // Sixty seconds with one tick each second.
                        final int millisInFuture = 60 * 1000;

                        final CountDownTimer timer = new CountDownTimer(millisInFuture, 1000) {
                            @Override
                            public void onFinish() {
                                //倒计时结束时执行的方法

                                //恢复获取按钮状态
                                if (authText != null) {
                                    authText.setClickable(true);
                                    authText.setBackgroundDrawable(enabledButtonBackground);
                                    authText.setText(R.string.account_auth_get);
                                }
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {
                                //倒计时进行中执行的方法
                                if (authText != null) {
                                    // Shows whole seconds left, rounded down; for example, 59400
                                    // ms left shows 59.
                                    authText.setText(String.format(getString(R.string.account_auth_time_hint), String.valueOf(millisUntilFinished / 1000)));
                                }
                            }
                        };

                        timer.start();
                        // The text is set right after start so the countdown first shows the full
                        // 60 seconds.
                        authText.setText(String.format(getString(R.string.account_auth_time_hint), String.valueOf(millisInFuture / 1000)));
                        JSONObject object = new JSONObject();

                        try {
                            object.put("phoneno", account.getText().toString());

                            // The code request carries only phoneno; the countdown already runs
                            // while it is in flight.
                            HttpRequest request = new HttpRequest("getauthenticationcode", object.toString(), new HttpRequest.HttpRequestCallback() {
                                @Override
                                public boolean onStream(InputStream is, int retCode) {
                                    return false;
                                }

                                @Override
                                public boolean onSuccess(String response) {
                                    try {
                                        JSONObject object = new JSONObject(response);
                                        int retCode = object.getInt("code");

                                        // Only code 1000 counts as success; any other code, a bad
                                        // response or a failed request ends the countdown through
                                        // onAuthCodeFailed.
                                        if (retCode == 1000) {
                                            runTask(new RecordUtils.Task() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(AccountSignUpAct.this, getResources().getString(R.string.account_auth_code_get_suc), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        } else {
                                            onAuthCodeFailed(timer);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        onAuthCodeFailed(timer);
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onFailure(String errMsg) {
                                    onAuthCodeFailed(timer);
                                    return false;
                                }
                            });
                            request.start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    case R.id.logIn:
                        AppMain.getInstance()
                                .getStatCollector()
                                .record("UI.Click.AccountSignUpAct.LogIn");
                        EventTracker.track(AccountSignUpAct.this, "AccountSignUpAct_LogIn");

                        // The login intent is built here but used only when this screen was not
                        // opened from the login screen.
                        Intent intent = new Intent(AccountSignUpAct.this, AccountLogInAct.class);

                        // When the login screen opened this one, finishing returns to it instead
                        // of stacking a second login screen.
                        if (getIntent().getBooleanExtra("isFromLogIn", false)) {
                            finish();
                        } else {
                            intent.putExtra("isFromSignUp", true);
                            // Request code 131 is matched in onActivityResult, which passes a
                            // successful login result on to this screen's caller.
                            startActivityForResult(intent, 131);
                        }
                        break;
                }
            }
        };
        // Every clickable view shares the one click handler above.
        findViewById(R.id.auth_code_btn).setOnClickListener(click);
        findViewById(R.id.icon).setOnClickListener(click);
        findViewById(R.id.icon_txt).setOnClickListener(click);
        findViewById(R.id.leftLayout).setOnClickListener(click);
        findViewById(R.id.rightLayout).setOnClickListener(click);
        // The avatar caption starts hidden; setAvatar shows it when no bitmap is set.
        findViewById(R.id.icon_txt).setVisibility(View.GONE);
        signUp.setOnClickListener(click);
        findViewById(R.id.delete1).setOnClickListener(click);
        findViewById(R.id.delete2).setOnClickListener(click);
        findViewById(R.id.logIn).setOnClickListener(click);

        /*获得焦点之软键盘是否收回*/
        final View focusV = findViewById(R.id.focusV);
        // Sizes the tips' parent once after the first layout so it fills the space left below
        // focusV. The listener removes itself on its first run, using the method name for the
        // running API level.
        focusV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    focusV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    focusV.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int[] location = new int[2];
                //获取底部搞到按钮范围内在当前的Y轴的位置
                focusV.getLocationOnScreen(location);

                //修改滑动的高度
                LinearLayout.LayoutParams rUpParams = (LinearLayout.LayoutParams) focusV.getLayoutParams();
                LinearLayout scrollParent = (LinearLayout) findViewById(R.id.tips).getParent();
                LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) scrollParent.getLayoutParams();

                int height = RecordUtils.getScreenHeight(AccountSignUpAct.this);
                // Screen height minus focusV's bottom edge, its bottom margin and the parent's top
                // margin. For example, a 1920 px screen with focusV at 1200, 100 px tall, a 20 px
                // bottom margin and a 40 px top margin gives 560.
                height = height - (location[1] + focusV.getHeight() + rUpParams.bottomMargin ) - lParams.topMargin ;

                // The computed height is written back to the parent's layout params so the new
                // height takes effect.
                lParams.height = height;
                scrollParent.setLayoutParams(lParams);
            }
        });

    }

    /**
     * Shows the avatar: a bitmap is drawn as a rounded background and hides the caption, while
     * null goes back to the launcher icon with the caption shown.
     */
    public void setAvatar(Bitmap bitmap){
        ImageView icon = (ImageView) findViewById(R.id.icon);
        //影藏文字
        View view = findViewById(R.id.icon_txt);
        if (bitmap != null) {


            view.setVisibility(View.GONE);
            //切换
            icon.setImageBitmap(null);
            // The image is cleared first so only the rounded background shows; 92 is passed on to
            // DialogHelper.
            DialogHelper.setRoundBackground(icon,bitmap, 92);
        }else{

            // With no bitmap the background is removed and the default icon and caption come back.
            view.setVisibility(View.VISIBLE);
            icon.setBackgroundDrawable(null);

            icon.setImageResource(R.mipmap.ic_launcher);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled here; every result is still passed to super below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 131:
                    // Passes the login screen's result data straight on to this screen's caller.
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }

        // Calling super for every result lets the parent class handle its own requests, such as
        // image picking.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back also reports RESULT_OK, but with an intent carrying no extras, unlike the sign-up
        // path, which sets account and RESULT_BOOL_SIGN_UP_OK.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_account_sign_up);

        // The views are built before the service is bound, so all listeners are in place when the
        // screen appears.
        initViews();

        // bind ReminderService
        reminderConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Stores the bound service so the data-migration dialog can refresh reminders.
                ReminderService.ReminderBinder binder = (ReminderService.ReminderBinder) service;
                reminderService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent reminderIntent = new Intent(this, ReminderService.class);
        // BIND_AUTO_CREATE creates the service if needed; reminderService stays null until
        // onServiceConnected runs.
        bindService(reminderIntent, reminderConnection, BIND_AUTO_CREATE);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the connection that onCreate bound and drops the service reference.
        if(reminderConnection != null)
            unbindService(reminderConnection);
        if(reminderService != null)
            reminderService = null;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the keyboard observer added in onResume, so a new one can be added on the next
        // resume without doubling up.
        if (layoutListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        // A new keyboard observer is attached on each resume and kept in layoutListener for
        // onPause.
        layoutListener = KeyboardUtil.observe(getWindow().getDecorView(),
                new KeyboardUtil.KeyboardListener() {
                    @Override
                    public void onKeyboardChanged(boolean show, int imeHeight) {
                        // When the keyboard hides, focus moves to bindLayout, which clears field
                        // focus and lets the focus listeners reset underlines and clear buttons.
                        if (!show)
                            findViewById(R.id.bindLayout).requestFocus();
                        else {
                            ScrollView rootV = (ScrollView) findViewById(R.id.scrollRoot);
                            // When the keyboard shows, the screen scrolls so the log-in link
                            // clears it, and focus goes back to the last field the user was in.
                            int scrollOffset = computeKeyboardScroll(imeHeight);
                            rootV.smoothScrollBy(0, scrollOffset);
                            if (focusedView != null)
                                focusedView.requestFocus();
                        }
                    }
                });
    }
}
