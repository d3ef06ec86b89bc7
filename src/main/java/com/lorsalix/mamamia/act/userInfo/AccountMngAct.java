/*
 * Manages the accounts remembered on the device: it lists them, switches the current account,
 * deletes accounts and stores each account's token and profile RC4-encrypted in SettingsStore. The
 * static helpers keep the set SETTING_KEY_ACCOUNTS_SET, the current-account key, the per-account
 * token cache and the per-account profile JSON in step. A switch runs as a chain: a row click
 * starts verifyAndSwitch, which checks the token with the server; then startAccountSwitch logs in
 * on the executor, and finishAccountSwitch waits for the next sync to finish before picking a baby
 * and closing with a result. Deleting the last account runs a similar chain through completeLogin.
 * Background sync, picture sync and reminders are paused during a switch or deletion and
 * re-enabled when it ends.
 */
package com.lorsalix.mamamia.act.userInfo;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.BabyManager;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.dialogs.BitmapCache;
import com.lorsalix.mamamia.dialogs.BitmapUtils;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.RecordUtils.Baby;
import com.lorsalix.mamamia.RecordUtils.Gender;
import com.lorsalix.mamamia.RecordUtils.Guardian;
import com.lorsalix.mamamia.RecordUtils.Task;
import com.lorsalix.mamamia.net.HttpRequest;
import com.lorsalix.mamamia.net.Rc4Cipher;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.AccountStore;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list UI, the executor and the reminderService binding are created in onCreate, and
 * reminderService is needed by both switch completions.
 */
public class AccountMngAct extends BaseActivity2 {

    /**
     * One row of the account list, built from a stored account id by newAccountItem; selected
     * marks the account that is current in SettingsStore.
     */
    public static class AccountItem implements Serializable, Comparable {
        String      accountId = "";
        String      maskedName = "";
        String      avatarPath = "";
        String      avatarUrl = "";
        boolean     selected = false;

        @Override
        public int compareTo(Object o) {
            return compareWith((AccountItem)o);
        }

        /**
         * Returns 0 for every pair, so Collections.sort in reloadAccounts is stable and leaves the
         * rows in the iteration order of the stored account set.
         */
        public int compareWith(AccountItem item) {
            return 0;
        }
    }

    /**
     * Cleared and refilled in place by reloadAccounts rather than replaced, so the adapter built
     * in initAccountList keeps reading the same list and only needs notifyDataSetChanged.
     */
    private List<AccountItem>   accounts = new ArrayList<>();
    private ReminderService     reminderService;
    private ServiceConnection   serviceConnection;
    private ExecutorService     executor;
    /**
     * Read by finishAccountSwitch once a sync succeeds, to decide whether the current account is
     * also dropped from the account set.
     */
    private boolean accountRemoving;
    private BitmapCache bitmapCache;

    /**
     * Masks characters 3 to 6 of the id, so the id must be at least 11 characters long or
     * substring throws; for example "abcdefghijk" becomes "abc****hijk", and any characters after
     * index 10 are dropped.
     */
    protected static AccountItem newAccountItem(String accountId){

        AccountItem item = new AccountItem();
        item.accountId = accountId;
        item.maskedName = accountId.substring(0, 3) +  "****" + accountId.substring(7, 11);

        return item;
    }

    /**
     * Settings key under which the RC4-encrypted, Base64-encoded token of an account is cached;
     * decryptAccountToken and removeAccount use the same key.
     */
    protected static String cachedAccountKey(String accountId){
        return  "SETTING_KEY_CACHED_ACCOUNT_"+accountId;
    }

    /**
     * Settings key holding the baby id last chosen for an account, read by finishAccountSwitch to
     * restore that choice.
     */
    public static String lastBabyKey(String account){
        return "LAST_BABY_" + account;
    }

    /**
     * Same as cacheAccountCredentials, but it also makes the account the current one. The token is
     * encrypted with a freshly initialised cipher keyed from RC4_KEY and stored Base64-encoded,
     * the form decryptAccountToken reverses.
     */
    protected static void saveAccountCredentials(String accountId, String token){
        Set<String> accounts = SettingsStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET",
                new TreeSet<String>());
        accounts.add(accountId);
        SettingsStore.getInstance().setStringSet("SETTING_KEY_ACCOUNTS_SET", accounts);

        String curAccount = accountId;
        SettingsStore.getInstance().setString("SETTING_KEY_CUR_ACCOUNT", curAccount);

        String key = cachedAccountKey(accountId);
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.init(Base64.decode(SettingsStore.getInstance().getString("RC4_KEY",""), Base64.DEFAULT));
        byte[] dataEnc = new byte[token.getBytes().length];
        cipher.crypt(token.getBytes(), dataEnc, dataEnc.length);
        SettingsStore.getInstance().setString(key, Base64.encodeToString(dataEnc, Base64.DEFAULT));
    }

    /**
     * Adds the account to the account set and caches its encrypted token without changing which
     * account is current.
     */
    protected static void cacheAccountCredentials(String accountId, String token){
        Set<String> accounts = SettingsStore.getInstance().getStringSet(
                "SETTING_KEY_ACCOUNTS_SET", new TreeSet<String>());
        accounts.add(accountId);
        SettingsStore.getInstance().setStringSet("SETTING_KEY_ACCOUNTS_SET", accounts);

        String key = cachedAccountKey(accountId);
        // 加密保存缓存账号密码
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.init(Base64.decode(SettingsStore.getInstance().getString("RC4_KEY",""), Base64.DEFAULT));
        byte[] dataEnc = new byte[token.getBytes().length];
        cipher.crypt(token.getBytes(), dataEnc, dataEnc.length);
        SettingsStore.getInstance().setString(key, Base64.encodeToString(dataEnc, Base64.DEFAULT));
    }

    /**
     * Reverses the storage done by saveAccountCredentials: Base64-decode, then run a fresh cipher
     * with the same key over the bytes. A token must already be cached for the account. Both
     * directions convert between String and bytes with the platform default charset, so they
     * round-trip on the same device.
     */
    public static String decryptAccountToken(String accountId){
        String cacheKey = cachedAccountKey(accountId);
        String encodedToken = SettingsStore.getInstance().getString(cacheKey, null);

        Rc4Cipher cipher = new Rc4Cipher();
        cipher.init(Base64.decode(SettingsStore.getInstance().getString("RC4_KEY",""), Base64.DEFAULT));
        byte[] charsDec = Base64.decode(encodedToken, Base64.DEFAULT);
        byte[] passDec = new byte[charsDec.length];
        cipher.crypt(charsDec, passDec, charsDec.length);
        String token = new String(passDec);
        return token;
    }

    /**
     * Profile JSON is stored under the account name itself as the key. With no stored value, or
     * when decryption or parsing throws, the exception is only printed and the Guardian comes back
     * with the fields set so far, so callers always get a non-null object.
     */
    public static Guardian loadAccount(String accountName){
        String accountStoreVal = SettingsStore.getInstance().getString(accountName, "");
        Guardian account = new Guardian();
        if(!TextUtils.isEmpty(accountStoreVal)) {
            try {

                Rc4Cipher cipher = new Rc4Cipher();
                cipher.init(Base64.decode(SettingsStore.getInstance().getString("RC4_KEY",""), Base64.DEFAULT));
                byte[] charsDec = Base64.decode(accountStoreVal, Base64.DEFAULT);
                byte[] passDec = new byte[charsDec.length];
                cipher.crypt(charsDec, passDec, passDec.length);
                JSONObject user = new JSONObject(new String(passDec));
                // The stored JSON keys land in differently named Guardian fields: avatarUrl holds
                // avatarPathUrl and createdTime the birthday. saveAccountInfo writes the same
                // mapping, and the two must change together.
                account.name = user.getString("account");
                // Gender is stored as an int: 0 maps to MALE and any other value to FEMALE,
                // matching the 0/1 written by saveAccountInfo.
                account.id = user.getInt("id");
                account.avatarPath = user.getString("avatarPath");
                account.avatarUrl = user.getString("avatarPathUrl");
                account.nickname = user.getString("nickname");
                int gender = user.getInt("gender");
                account.gender = gender == 0? Gender.MALE:Gender.FEMALE;
                account.createdTime = user.getLong("birthday");

            }catch (Exception e){
                e.printStackTrace();
            }

        }
        return account;
    }

    /**
     * Serialises the profile to JSON, encrypts it with the RC4_KEY cipher and stores it
     * Base64-encoded under guardian.name, which is the key loadAccount reads. Only JSONException
     * is caught; the write is skipped when one occurs.
     */
    public static void saveAccountInfo(Guardian guardian){
        try {
            JSONObject item = new JSONObject();
            item.put("account", guardian.name);
            item.put("id", guardian.id);
            item.put("avatarPath", guardian.avatarPath);
            item.put("avatarPathUrl", guardian.avatarUrl);
            item.put("nickname", guardian.nickname);
            item.put("gender", guardian.gender == Gender.MALE ? 0 : 1);
            item.put("birthday", guardian.createdTime);

            Rc4Cipher cipher = new Rc4Cipher();
            cipher.init(Base64.decode(SettingsStore.getInstance().getString("RC4_KEY",""), Base64.DEFAULT));
            byte[] dataDec = item.toString().getBytes();
            byte[] dataEnc = new byte[dataDec.length];
            cipher.crypt(dataDec, dataEnc, dataDec.length);

            SettingsStore.getInstance().setString(guardian.name, Base64.encodeToString(dataEnc, Base64.DEFAULT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The back button records a click statistic and an event before it finishes the activity; the
     * right title icon is hidden but still takes up its space.
     */
    private void initTitleBar(){

        ImageView leftIcon = (ImageView)findViewById(R.id.leftIcon);
        leftIcon.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_back));

        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    AppMain.getInstance().getStatCollector().record("UI.Click.AccountMngAct.Back");
    EventTracker.onEvent(AccountMngAct.this, "AccountMngAct_Back");
                finish();
            }
        });
        findViewById(R.id.rightIcon).setVisibility(View.INVISIBLE);

        TextView caption = (TextView)findViewById(R.id.captionTitle);
        caption.setText(getResources().getString(R.string.settings_account_mng));
    }

    /**
     * Builds the adapter over the accounts field, then fills the list. When no account is stored
     * at all, the activity opens the login screen with request code 0x79, whose result
     * onActivityResult handles; otherwise it shows the list through refreshView.
     */
    private void initAccountList(){

        ((TextView)findViewById(R.id.action)).setTextColor(ThemeDrawables.getButtonColorStateList(false));
        final ListView listView = (ListView)findViewById(R.id.listView);
        bitmapCache = AppMain.getInstance().getMemCache();
        // The adapter closes over the outer accounts list, so positions and counts always follow
        // the current contents of that list.
        listView.setAdapter(new BaseAdapter() {

            class ViewHolder {
                ImageView icon;
                TextView  nameView;
                ImageView checkMark;
            }

            public AccountItem getAccount(int pos){
                return accounts.get(pos);
            }

            @Override
            public int getCount() {
                return accounts.size();
            }

            @Override
            public Object getItem(int position) {
                return getAccount(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final ViewHolder holder;
                final AccountItem item = getAccount(position);

                // Theme colours, backgrounds and the check-mark drawable are set only when a row
                // is inflated; recycled rows keep them and take their ViewHolder back from the
                // tag.
                if(convertView == null){

                    convertView = LayoutInflater.from(AccountMngAct.this).inflate(
                            R.layout.list_item_account_mng, parent, false);
                    holder = new ViewHolder();
                    holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                    holder.nameView  = (TextView)convertView.findViewById(R.id.name);
                    holder.checkMark = (ImageView)convertView.findViewById(R.id.checkMark);

                    // Colours come from the theme id saved in settings, falling back to the purple
                    // theme, and not from the activity's own theme. Missing attributes resolve to
                    // 0.
                    int defTheme = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
                    TypedArray attrs = obtainStyledAttributes(defTheme, R.styleable.ThemeAttrs);
                    int bgOn = attrs.getColor(R.styleable.ThemeAttrs_surfaceColor, 0);
                    int bgOff = ThemeDrawables.ThemeColors.getColorNinth();
                    int onText = attrs.getColor(R.styleable.ThemeAttrs_buttonTextColor, 0);
                    int offText = attrs.getColor(R.styleable.ThemeAttrs_buttonTextPressedColor, 0);
                    attrs.recycle();
                    convertView.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(bgOff, bgOn));
                    holder.nameView.setTextColor(ThemeDrawables.createStateColorList(offText, onText));
                    holder.checkMark.setImageDrawable(new ThemeDrawables.TintedBitmapDrawable(getResources(), R.drawable.ic_check,
                            ThemeDrawables.ThemeColors.getColorFifth()));

                    convertView.setTag(holder);

                } else {
                    holder = (ViewHolder)convertView.getTag();
                }

                if(item.selected){
                    holder.checkMark.setVisibility(View.VISIBLE);
                } else {
                    holder.checkMark.setVisibility(View.INVISIBLE);
                }

                // The profile is decrypted again for every row that is bound, because AccountItem
                // holds no avatar data.
                Guardian guardian = loadAccount(item.accountId);
                if(TextUtils.isEmpty(guardian.avatarPath)){
                    holder.icon.setImageResource(R.mipmap.ic_launcher);
                } else {
                    // Bitmaps are cached by the avatar path and decoded again if missing or
                    // recycled.
                    holder.icon.setImageResource(R.mipmap.ic_launcher);
                    // The launcher icon stays on the row when the avatar file is missing. When the
                    // file exists, the decoded round-cornered bitmap replaces the icon and is
                    // shared through the app memory cache.
                    if (!TextUtils.isEmpty(guardian.avatarPath) && new File(guardian.avatarPath).exists()) {
                        Bitmap ravatarBitmap = AccountMngAct.this.bitmapCache.get(guardian.avatarPath);
                        if (ravatarBitmap == null || ravatarBitmap.isRecycled()) {
                            ravatarBitmap = BitmapUtils.toRoundCorner(
                                    BitmapUtils.decodeBitmap(guardian.avatarPath, 100, 1),
                                    true, 1, 50
                            );
                            AccountMngAct.this.bitmapCache.put(guardian.avatarPath, ravatarBitmap);
                        }
                        holder.icon.setImageBitmap(ravatarBitmap);
                    } else if (!TextUtils.isEmpty(guardian.avatarUrl)) {

                    }

                }
                holder.nameView.setText(item.maskedName);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
    AppMain.getInstance().getStatCollector().record("UI.Click.AccountMngAct.Account");
    EventTracker.onEvent(AccountMngAct.this, "AccountMngAct_Account");
                        // Clicking the row of the account that is already current does nothing;
                        // when no account is current the default "-1" differs from every id, so
                        // any click starts a switch.
                        String currAccount = SettingsStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1");
                        int cmpResult = currAccount.compareTo(item.accountId);
                        if(cmpResult != 0){

                            // The network check happens before the loading dialog is shown, so an
                            // offline click only shows a toast and leaves everything unchanged.
                            if (!HttpRequest.isNetworkAvailable(AccountMngAct.this)){
                                Toast.makeText(AccountMngAct.this,getString(R.string.internet_exception),Toast.LENGTH_SHORT).show();
                            } else {
                                final LoadingDialog dialog = new LoadingDialog(AccountMngAct.this);
                                dialog.show();
                                dialog.setProgress(0);
                                dialog.setState(LoadingDialog.LoadingState.LOADING_CHANGE);
                                Logger.error("TAG","切换账号时验证Token有效性");
                                verifyAndSwitch(item.accountId, item, dialog);
                            }

                        }
                    }
                });

                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

AppMain.getInstance().getStatCollector().record("UI.LongClick.AccountMngAct.Account.Pop");
EventTracker.onEvent(AccountMngAct.this, "AccountMngAct_Account_Pop");
                        // A one-element array lets the item listeners, created before
                        // showIosListDialog returns, cancel the dialog once it exists. Each
                        // listener cancels the dialog before acting.
                        final Dialog[] dialog = new Dialog[1];
                        dialog[0] = DialogHelper.showIosListDialog(
                                AccountMngAct.this,
                                new int[][]{{R.string.delete}, {R.string.cancel}},
                                new AdapterView.OnItemClickListener[]{
                                        new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                                    long id) {
AppMain.getInstance().getStatCollector().record("UI.Click.Select.AccountMngAct.Account.Pop.Del");
EventTracker.onEvent(AccountMngAct.this, "AccountMngAct_Account_Pop_Del");
                                                dialog[0].cancel();
                                                deleteAccount(item.accountId);
                                            }
                                        },
                                        new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                                    long id) {
AppMain.getInstance().getStatCollector().record("UI.Click.Select.AccountMngAct.Account.Pop.Cancel");
EventTracker.onEvent(AccountMngAct.this, "AccountMngAct_Account_Pop_Cancel");
                                                dialog[0].cancel();
                                            }
                                        }
                                });
                        // Returning true consumes the long press, so the row's click listener does
                        // not also fire.
                        return true;
                    }
                });

                return convertView;
            }
        });

        // Loads the rows before the emptiness check; refreshView reloads them again on the
        // non-empty path.
        reloadAccounts();

        Set<String> allAccounts = SettingsStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET",
                new TreeSet<String>());
        if(allAccounts.size() == 0){
            startActivityForResult(new Intent(this, AccountLogInAct.class), 0x79);
        } else {
            refreshView();
        }
    }

    /**
     * 刷新Act页面
     */
    private void refreshView(){
        // When the stored set has become empty, for instance after the last account was removed,
        // the activity finishes instead of showing an empty list.
        reloadAccounts();
        if(accounts.size() == 0){
            finish();
        } else {
            findViewById(R.id.curAccountLayout).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.desc)).setText(getResources().getString(R.string.app_name) + " " +
                    getResources().getString(R.string.account_accounts));
            ((TextView)findViewById(R.id.action)).setText(getResources().getString(R.string.account_check_other));
            // The "check other account" action opens the login screen with the same request code
            // 0x79 as the first-run login, so both results go through one branch of
            // onActivityResult.
            findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
 AppMain.getInstance().getStatCollector().record("UI.Click.AccountMngAct.LoginAccount");
 EventTracker.onEvent(AccountMngAct.this, "AccountMngAct_LoginAccount");
                    startActivityForResult(new Intent(AccountMngAct.this, AccountLogInAct.class), 0x79);
                }
            });
            ((BaseAdapter)((ListView)findViewById(R.id.listView)).getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * 清除账号数据
     */
    public static void removeAccount(String accountId) {
        // Deletes the profile, which is stored under the bare account id, then the cached token,
        // then takes the id out of the account set. The current-account key and the server token
        // under tokenName are left untouched.
        SettingsStore.getInstance().remove(accountId);
        SettingsStore.getInstance().remove(cachedAccountKey(accountId));
        Set<String> accountSets = SettingsStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET",
                new TreeSet<String>());
        accountSets.remove(accountId);
        SettingsStore.getInstance().setStringSet("SETTING_KEY_ACCOUNTS_SET", accountSets);
    }

    /**
     * Drops the account's server token once the server refused it or the password was reset. The
     * account stays listed; switching to it then ends in the invalid-account alert.
     */
    public static void markAccountInvalid(String accountId) {
        // Only the tokenName entry is removed; the cached credentials, the profile and the entry
        // in the account set remain.
        SettingsStore.getInstance().remove(SettingsStore.getInstance().tokenName(accountId));
    }

    /**
     * Rebuilds the rows from the stored set. A row is marked selected when its id equals the
     * stored current account, so at most one row is selected and none when the key is absent.
     */
    private void reloadAccounts(){

        if(accounts == null){
            accounts = new ArrayList<>();
        } else {
            accounts.clear();
        }

        Set<String> allAccounts = SettingsStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET",
                new TreeSet<String>());

        for(String account : allAccounts){
            AccountItem item = newAccountItem(account);
            item.selected = (SettingsStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1").compareTo(account) == 0);
            accounts.add(item);
        }

        // Since compareWith treats all items as equal, this sort changes nothing and the order is
        // the one in which the stored set iterates.
        Collections.sort(accounts);
    }

    /**
     * 校验账号Token后切换账号
     */
    public void verifyAndSwitch(final String account, final AccountItem item, final LoadingDialog dialog) {
        // Verifies the account with a request that the server accepts only when the token is
        // valid; if no token is stored, "-1" is sent and the server's reply decides the outcome.
        SettingsStore sett = SettingsStore.getInstance();
        final String token = sett.getString(sett.tokenName(account), "-1");

        final TreeMap<String, String> header = new TreeMap<>();
        // The token goes in the request header named ExtC_token rather than in the URL.
        header.put("ExtC_token", token);

        // The user id comes from the locally stored profile, so an account without a saved profile
        // sends the Guardian's default id.
        Guardian guardian = loadAccount(account);
        int userId = guardian.id;
        HttpRequest httpRequest = new HttpRequest("getuserdetailinfobyid?userid=" + userId,
                null, header, new HttpRequest.HttpRequestCallback() {

            @Override
            public boolean onFailure(String JSONStr) {
                // Transport failures end here; onAccountChangeFailed moves to the UI thread before
                // it touches the dialog.
                onAccountChangeFailed(dialog);
                return false;
            }

            @Override
            public boolean onSuccess(final String JSONStr) {
                // The reply is parsed on the UI thread because every branch updates views, the
                // dialog or toasts.
                AccountMngAct.this.runOnUi(new Task() {
                    @Override
                    public void run() {
                        try {
                            JSONObject AccountObj = new JSONObject(JSONStr);
                            int code = AccountObj.getInt("code");
                            // Code 1000 means the token is still valid. Picture sync, the sync
                            // manager and reminders are paused first, so nothing new starts while
                            // the switch is in progress.
                            if (code == 1000) {
                                Logger.error("TAG","账号Token有效 - - 直接本地切换");
                                //停止自动定时、事件上传
                                PictureSyncService.setPendingSync(false);
                                SyncManager.getInstance().setEnabled(false);
                                ReminderService.setReady(false);

                                // When a sync is already running, the listener is registered
                                // before requestStop so the finish event that starts the switch
                                // cannot be missed; either way auto sync is turned off before
                                // startAccountSwitch.
                                if(SyncManager.getInstance().isSyncing()){
                                    SyncManager.getInstance().addSyncListener(new SyncManager.SyncFinishListener() {
                                        @Override
                                        public void onSyncFinished(boolean succ, int sc) {

                                            startAccountSwitch(dialog, item.accountId);
                                        }
                                    });
                                    CloudSyncService.setAutoSync(false);
                                    SyncManager.getInstance().requestStop();
                                }else {
                                    CloudSyncService.setAutoSync(false);
                                    startAccountSwitch(dialog, item.accountId);
                                }


                            }else if (code == 4014 || code == 4015) {
                                // Codes 4014 and 4015 mean the token is no longer valid. The
                                // account is removed locally, and refreshView may then finish the
                                // activity if no account is left.
                                Logger.error("TAG","账号Token失效 - 清除本地账号信息 并文本提示");
                                Toast.makeText(AccountMngAct.this,
                                        getString(R.string.account_invalid_alert), Toast.LENGTH_SHORT).show();
                                dialog.dismiss();

                                removeAccount(account);
                                refreshView();
                            } else {
                                // Any other code fails the switch without touching stored data.
                                Logger.error("TAG","账号切换时 获取信息失败code = " + code);
                                dialog.dismiss();
                                Toast.makeText(AccountMngAct.this,getString(R.string.account_change_account_fail),Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Logger.error("TAG","账号切换返回值转Json异常");
                            dialog.dismiss();
                            Toast.makeText(AccountMngAct.this,getString(R.string.account_change_account_fail),Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
                return false;
            }

            @Override
            public boolean onStream(InputStream res, int recCount) {
                return false;
            }
        });
        httpRequest.start();

    }

    /**
     * 切换账号时的错误回调
     */
    private void onAccountChangeFailed(final LoadingDialog dialog) {
        // Callable from the HTTP callback thread; it dismisses the dialog and shows the failure
        // toast on the UI thread.
        runOnUi(new Task() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(AccountMngAct.this,getString(R.string.account_change_account_fail),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 开始账号切换
     */
    private void startAccountSwitch(final LoadingDialog dialog, final String accountId) {
        // The listener has to be set before the login is queued, so that AccountStore's success
        // reaches finishAccountSwitch. A failed login only leaves the loading dialog showing.
        AccountStore.setListener(new AccountStore.AccountListener(){
            @Override
            public void onSuccess() {
                finishAccountSwitch(accountId, dialog);
            }

            @Override
            public void onFailure() {

            }
        });
        // Runs on the single-thread executor, so it is queued behind any earlier work and stays
        // off the UI thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The old account's cache manager is released before logging in with the target
                // account's decrypted cached token.
                AppMain.getInstance().releaseCacheManager();
                String password =  decryptAccountToken(accountId);
                AccountStore.login(accountId, password);
            }
        });
    }

    /**
     * 完成账号切换
     */
    private void finishAccountSwitch(final String accountId, final LoadingDialog dialog) {
        // The listener is registered before the current account is changed and auto sync is
        // re-enabled below, so the sync that follows the switch is what completes it.
        SyncManager.getInstance().addSyncListener(new SyncManager.SyncFinishListener() {
            @Override
            public void onSyncFinished(final boolean succ, final int sc) {
                AccountMngAct.this.runOnUi(new Task() {
                    @Override
                    public void run() {
                        BabyManager babytClient = AppMain.getInstance().getCacheManager();
                        if(succ){

                            // Set only by the last-account branch of deleteAccount. The account
                            // recorded as current when the sync finishes is dropped from the set
                            // and its cached token deleted.
                            if(accountRemoving){
                                Set<String> accountSets = SettingsStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET",
                                        new TreeSet<String>());
                                // The key is read when the sync finishes, after this method has
                                // already stored accountId as the current account.
                                String removedAccount = SettingsStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1");
                                accountSets.remove(removedAccount);
                                SettingsStore.getInstance().setStringSet("SETTING_KEY_ACCOUNTS_SET", accountSets);

                                SettingsStore.getInstance().remove(cachedAccountKey(removedAccount));
                            }

                            // 1.记住上次选择的宝贝
                            SettingsStore settings = SettingsStore.getInstance();
                            // The last baby chosen for this account is restored when one is
                            // stored. Otherwise the first baby from the cache manager is used, and
                            // "-1" when the account has none.
                            String babyId = settings.getString(lastBabyKey(accountId), "-1");
                            if(babyId.equals("-1")){
                                List<Baby> babys = babytClient.getBabies();
                                if(babys == null || babys.size() <= 0){
                                    babyId = "-1";
                                } else {
                                    babyId = babys.get(0).babyId;
                                }
                            }

                            // "-1" is stored as the current baby too, and the role step below is
                            // skipped in that case.
                            settings.setString("CURRENT_BABY_ID", babyId);

                            // 2.加载宝贝的角色
                            if (!babyId.equals("-1")) {
                                // The role saved for this baby is used, with "Mother" when none
                                // was saved.
                                babytClient.setCurrentRole(settings.getString(settings.babyRoleKey(babyId), "Mother"));
                            }

                            // Marks the newly current account before the list is redrawn.
                            reloadAccounts();

                            // Needs the ReminderService binding from onCreate to have connected;
                            // until it does, reminderService is null.
                            reminderService.refreshReminders();

                            BaseAdapter adapter = (BaseAdapter)((ListView)findViewById(R.id.listView)).getAdapter();
                            adapter.notifyDataSetChanged();

                            dialog.dismiss();
                            Intent data = new Intent();
                            data.putExtra("RESULT_BOOL_LOGIN_OK", true);
                            data.putExtra("type", R.string.settings_account_mng);


                            // The caller gets RESULT_BOOL_LOGIN_OK together with the string
                            // resource id of this screen as "type".
                            AccountMngAct.this.setResult(RESULT_OK, data);
                            AccountMngAct.this.finish();
                        } else {
                            // On a failed sync the account recorded as current is logged in again
                            // with its cached token. sc 0 shows no toast, 5 shows the first sync
                            // alert and any other value the second.
                            String accountId = SettingsStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1");
                            String password =  decryptAccountToken(accountId);
                            AccountStore.login(accountId, password);

                            switch (sc) {
                                case 0:
                                    break;
                                case 5:
                                    Toast.makeText(AccountMngAct.this, getResources().getString(R.string.account_sync_fail_alert1),Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    Toast.makeText(AccountMngAct.this, getResources().getString(R.string.account_sync_fail_alert2),Toast.LENGTH_SHORT).show();
                                    break;
                            }
                            dialog.dismiss();
                        }
                        //恢复自动同步和自动提醒
                        PictureSyncService.setPendingSync(true);
                        // Runs after both outcomes, undoing the pause set in verifyAndSwitch.
                        SyncManager.getInstance().setEnabled(true);
                        ReminderService.setReady(true);
                    }
                });
            }
        });

        // Stores the target account as current only after AccountStore has reported a successful
        // login.
        SettingsStore.getInstance().setString("SETTING_KEY_CUR_ACCOUNT", accountId);

        AppMain.getInstance().getCacheManager();
        // Enabling auto sync with a pending sync starts the sync whose end fires the listener
        // registered above.
        CloudSyncService.setAutoSync(true);
        CloudSyncService.setPendingSync(true);
    }

    /**
     *  删除账号
     */
    protected void deleteAccount(final String accountId){
        // The branches that refuse deletion or remove a non-current account clear this flag. The
        // last-account branch leaves it set for the rest of the activity.
        accountRemoving = true;
        // The decision depends only on how many accounts are stored and whether the id is the
        // current one; it is not checked that the id is in the set.
        Set<String> accounts = SettingsStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET",
                new TreeSet<String>());
        // For the last account, its data and the current-account key are removed at once, and the
        // quit dialog stays up until completeLogin finishes the activity.
        if(accounts.size() == 1){
            removeAccount(accountId);

            // With no current account left, a later reloadAccounts marks no row as selected.
            SettingsStore.getInstance().remove("SETTING_KEY_CUR_ACCOUNT");


            final LoadingDialog dialog = new LoadingDialog(this);
            dialog.show();
            dialog.setProgress(0);
            dialog.setState(LoadingDialog.LoadingState.LOADING_QUIT);

            // The pause and the logout run on the executor, so waiting for a running sync does not
            // block the UI thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    PictureSyncService.setPendingSync(false);
                    SyncManager.getInstance().setEnabled(false);
                    ReminderService.setReady(false);

                    // As in verifyAndSwitch, the finish listener is registered before requestStop
                    // so the logout still happens once the running sync stops.
                    if(SyncManager.getInstance().isSyncing()){
                        SyncManager.getInstance().addSyncListener(new SyncManager.SyncFinishListener() {
                            @Override
                            public void onSyncFinished(boolean succ, int sc) {
                                // completeLogin only installs the AccountStore listener, so it has
                                // to run before logout, whose success closes the activity.
                                completeLogin(dialog);
                                AppMain.getInstance().releaseCacheManager();
                                AccountStore.logout(accountId);

                            }
                        });
                        CloudSyncService.setAutoSync(false);
                        SyncManager.getInstance().requestStop();
                    }else {
                        CloudSyncService.setAutoSync(false);
                        completeLogin(dialog);
                        AppMain.getInstance().releaseCacheManager();
                        AccountStore.logout(accountId);
                    }


                }
            });


        } else if(accounts.size() > 1
                && SettingsStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1").equals(accountId)) {
            // The current account cannot be deleted while others exist; the toast asks the user to
            // switch first.
            accountRemoving = false;
            Toast.makeText(this,getString(R.string.account_change_account_alert),Toast.LENGTH_SHORT).show();
        } else {
            // A non-current account is removed immediately without contacting the server, and the
            // list is redrawn.
            accountRemoving = false;
            removeAccount(accountId);
            refreshView();
        }

    }

    /**
     * Installs the handler that closes the activity once the logout started by deleteAccount
     * succeeds; a failure leaves the quit dialog showing.
     */
    private void completeLogin(final LoadingDialog dialog) {

        // The success path jumps to the UI thread because it dismisses the dialog, sets the result
        // and finishes.
        AccountStore.setListener(new AccountStore.AccountListener(){
            @Override
            public void onSuccess() {
                runOnUi(new Task() {
                    @Override
                    public void run() {
                        dialog.dismiss();

                        // 1.记住上次选择的宝贝
                        BabyManager babytClient = AppMain.getInstance().getCacheManager();

                        SettingsStore settings = SettingsStore.getInstance();
                        String babyId;
                        // Unlike finishAccountSwitch, no last-baby key is consulted here: the
                        // first baby is used, or "-1" when there is none.
                        List<Baby> babys = babytClient.getBabies();
                        if(babys == null || babys.size() <= 0){
                            babyId = "-1";
                        } else {
                            babyId = babys.get(0).babyId;
                        }
                        settings.setString("CURRENT_BABY_ID", babyId);

                        // Also depends on the ReminderService binding having connected.
                        reminderService.refreshReminders();
                        // 2.加载宝贝的角色
                        if (!babyId.equals("-1")) {
                            babytClient.setCurrentRole(settings.getString(settings.babyRoleKey(babyId), "Mother"));
                        }


                        Intent data = new Intent();
                        data.putExtra("RESULT_BOOL_LOGIN_OK", true);
                        data.putExtra("type", R.string.settings_account_mng);


                        AccountMngAct.this.setResult(RESULT_OK, data);
                        //开启自动

                        ReminderService.setReady(true);
                        // Of the paused services, only reminders are re-enabled on this path
                        // before the activity closes.
                        AccountMngAct.this.finish();
                    }
                });

            }

            @Override
            public void onFailure() {

            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK only matter when the list is empty; refreshView then finishes this
        // activity, since it cannot work without an account.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0x79:
                case 0x7a:{
                boolean loginOK = data.getBooleanExtra("RESULT_BOOL_LOGIN_OK", false);
                boolean signUpOK = data.getBooleanExtra("RESULT_BOOL_SIGN_UP_OK", false);

                if(loginOK || signUpOK){
                    // The login screen must return an "account" extra whenever it reports success.
                    // "-1" keeps this screen open and refreshes it; any other value passes the
                    // login result on and closes this screen.
                    if(data.getStringExtra("account").equals("-1")){
                        refreshView();
                    }else {
                        // The result mirrors the one set by finishAccountSwitch, so the caller
                        // sees one result shape for every successful change.
                        Intent data2 = new Intent();
                        data2.putExtra("RESULT_BOOL_LOGIN_OK", true);
                        data2.putExtra("type", R.string.settings_account_mng);
                        AccountMngAct.this.setResult(RESULT_OK, data2);
                        AccountMngAct.this.finish();

                    }
                } else {
                    // A RESULT_OK without a login or sign-up flag only refreshes the list.
                    refreshView();
                }
                }break;
                default:
                    break;
            }
        } else if(accounts.size() == 0){
            // 如果没有一个账号管理Act获取不到Account，所以返回则Finish
            refreshView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initAccountList may open the login screen at once when no account is stored; the
        // executor is created afterwards, which is early enough because only user actions use it.
        setContentView(R.layout.act_account_mng);
        initTitleBar();
        initAccountList();
        executor = Executors.newSingleThreadExecutor();
        // reminderService stays null until the connection is made, and the two completion handlers
        // call it directly.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ReminderService.ReminderBinder binder = (ReminderService.ReminderBinder) service;
                reminderService  = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        Intent intent = new Intent(this, ReminderService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binding is undone in onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(serviceConnection != null)
            unbindService(serviceConnection);
        if(reminderService != null)
            reminderService = null;
        // shutdown stops new tasks being accepted but lets a queued login or logout run to the
        // end.
        if(executor != null)
            executor.shutdown();
    }
}
