package com.lorsalix.mamamia.sync;

import android.text.TextUtils;
import android.util.Base64;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.net.Rc4Cipher;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Switches the local data set between the guest data (AppConfig.guestDataDir) and each account's
 * own folder (AppConfig.rootDir + "accounts/" + account + "/"). AppConfig.dataDir,
 * AppConfig.currentAccount, AppConfig.accountId and the setting SETTING_KEY_CUR_ACCOUNT always
 * change together. Callers release the cache manager first, so the next getCacheManager opens
 * the new folder. Also holds the per-account secrets.
 */
public final class AccountStore
{
    private static final String KEY_CUR_ACCOUNT = "SETTING_KEY_CUR_ACCOUNT";

    private static AccountListener listener;

    private AccountStore() {}

    /**
     * Each caller overrides the callbacks of the call it makes; they may arrive on any thread.
     */
    public abstract static class AccountListener
    {
        /** login(account, password, false): the account's data is in place. */
        public void onSyncRequired() {}

        /** login(account, password, true): guest data worth keeping exists; migrateLocalDb moves it. */
        public void onLocalDataFound() {}

        /** login(account, password) or logout: the switch is done. */
        public void onSuccess() {}

        /** The account's data folder could not be made; nothing was switched. */
        public void onFailure() {}
    }

    /** Replaces the listener; it hears the next result only. */
    public static void setListener(AccountListener l)
    {
        listener = l;
    }

    private static AccountListener takeListener()
    {
        AccountListener l = listener;
        listener = null;
        return l != null ? l : new AccountListener() {};
    }

    /** Points everything at the account's data; account null or empty means the guest. */
    private static boolean switchTo(String account)
    {
        boolean guest = TextUtils.isEmpty(account);
        String dir = guest ? AppConfig.guestDataDir : AppConfig.rootDir + "accounts/" + account + "/";
        File folder = new File(dir);
        if (!folder.isDirectory() && !folder.mkdirs())
            return false;
        AppConfig.dataDir = dir;
        AppConfig.currentAccount = AppConfig.accountId = guest ? "" : account;
        if (guest)
            SettingsStore.getInstance().remove(KEY_CUR_ACCOUNT);
        else
            SettingsStore.getInstance().setString(KEY_CUR_ACCOUNT, account);
        return true;
    }

    /** At start: opens the data of the account the settings name as current. */
    public static void restore()
    {
        switchTo(SettingsStore.getInstance().getString(KEY_CUR_ACCOUNT, ""));
    }

    /**
     * Makes account current, after the server accepted the login. needSync tells that guest data
     * worth keeping exists. The password is checked by the server only.
     */
    public static void login(String account, String password, boolean needSync)
    {
        AccountListener l = takeListener();
        if (!switchTo(account))
            l.onFailure();
        else if (needSync)
            l.onLocalDataFound();
        else
            l.onSyncRequired();
    }

    public static void login(String account, String password)
    {
        AccountListener l = takeListener();
        if (switchTo(account))
            l.onSuccess();
        else
            l.onFailure();
    }

    /** Back to the guest data; the account's own folder is kept for its next login. */
    public static void logout(String account)
    {
        AccountListener l = takeListener();
        if (switchTo(null))
            l.onSuccess();
        else
            l.onFailure();
    }

    public static void loadAccount(String account)
    {
        logout(account);
    }

    /**
     * Moves the guest data files into the current account's folder, replacing what is there.
     * The statistics database stays, since it is open for the whole run.
     */
    public static void migrateLocalDb()
    {
        File[] files = new File(AppConfig.guestDataDir).listFiles();
        if (files == null || AppConfig.guestDataDir.equals(AppConfig.dataDir))
            return;
        for (File f : files)
            if (f.isFile() && !f.getName().startsWith("stat.db"))
                FileUtils.moveFile(f.getPath(), AppConfig.dataDir + f.getName());
    }

    /** Keeps the password as AccountMngAct.decryptAccountToken reads it. */
    public static void savePassword(String account, String pwd)
    {
        Rc4Cipher cipher = new Rc4Cipher();
        cipher.init(Base64.decode(SettingsStore.getInstance().getString(Rc4Cipher.KEY_SETTING, ""), Base64.DEFAULT));
        byte[] data = pwd.getBytes();
        byte[] enc = new byte[data.length];
        cipher.crypt(data, enc, data.length);
        SettingsStore.getInstance().setString("SETTING_KEY_CACHED_ACCOUNT_" + account, Base64.encodeToString(enc, Base64.DEFAULT));
    }

    /** The server token saved at login; empty when there is none. */
    public static String getToken(String account)
    {
        if (TextUtils.isEmpty(account))
            return "";
        SettingsStore settings = SettingsStore.getInstance();
        return settings.getString(settings.tokenName(account), "");
    }

    /** The account's folder in the cloud, ending in "/"; null for the guest. */
    public static String getAccountPath(String accountId)
    {
        return TextUtils.isEmpty(accountId) ? null : accountId + "/";
    }

    /**
     * AES key of the account's cloud files. Every device of the account derives the same key.
     */
    public static byte[] getEncryptKey(String accountId)
    {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(("MamaMia1/" + accountId).getBytes("UTF-8"));
            return Arrays.copyOf(hash, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
