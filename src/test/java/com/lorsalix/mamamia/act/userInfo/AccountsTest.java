/*
 * Drives the account screens end to end under Robolectric, against an HTTP server that
 * `StandIn.start` runs on loopback. `startWithServer` starts that server, copies its settings into
 * `SettingsStore` and launches the app. `next`, `close` and `returnResult` then move between
 * screens the way the system would, recording each screen in the static `screens` map. Requests
 * run on their own threads, so steps that wait on them go through `waitUntil`, which keeps pumping
 * the main looper. `finishUp`, run after each test, turns sync off, waits for it to stop, detaches
 * every recorded screen from `SyncManager` and stops the server, so it needs `startWithServer` to
 * have run first.
 */
package com.lorsalix.mamamia.act.userInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.Listeners;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.AppStartTest;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.act.authority.ServiceAgrAct;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.sync.SyncManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/** Accounts from the home screen's side menu, against the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Set by `startWithServer` for each test and stopped in `finishUp`; `register`, `code` and
     * `post` all need it set.
     */
    public static StandIn server;
    /**
     * Store directory handed to the server, inside the test's temporary folder.
     */
    public static File store;

    /**
     * Gives each test a fresh directory, removed after the test, so server data never carries over
     * between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** This test's screens; paused ones no longer hear sync. */
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    /**
     * Runs after each test, whether it passed or failed, so the server and the `SyncManager`
     * listeners do not leak into the next test.
     */
    @After
    public void leave() throws Exception {
        finishUp();
    }

    /** Leaves the app: screens paused, sync services idle, server stopped. */
    public static void finishUp() throws Exception {
        // Sync is switched off before the wait, since otherwise a new sync could start while the
        // loop below waits for the current one to end.
        CloudSyncService.setAutoSync(false);
        CloudSyncService.setPendingSync(false);
        PictureSyncService.setPendingSync(false);
        // Listeners must not be removed while a sync is still running, because that sync could
        // still call back into a screen.
        waitUntil("no sync running", () -> !SyncManager.getInstance().isSyncing());
        // Every recorded screen is cast to both listener types, so each one must implement
        // `Listeners.ToggleListener` and `Listeners.ClickListener`, or the cast throws.
        for (Activity a : screens.keySet()) {
            SyncManager.getInstance().removeListener((Listeners.ToggleListener) a);
            SyncManager.getInstance().removeListener((Listeners.ClickListener) a);
        }
        // The map is static and outlives the test instance, so it is emptied here so that the next
        // test starts with no screens.
        screens.clear();
        server.stop();
    }

    /** Runs the sync services, which the log-in asked the system to start. */
    public static void runStartedServices() {
        // Robolectric only records service starts and does not run them, so the test first checks
        // that the log-in asked for `CloudSyncService`, then builds and starts both services by
        // hand.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(CloudSyncService.class.getName())));
        // Flags 0 and start id 1 stand for a first, plain start.
        Robolectric.buildService(CloudSyncService.class).create().startCommand(0, 1);
        Robolectric.buildService(PictureSyncService.class).create().startCommand(0, 1);
    }

    /** Starts the stand-in, points the app's settings at it and runs the app from its start. */
    public static MainAct startWithServer(File dir) throws Exception {
        store = new File(dir, "store");
        server = StandIn.start(0, store, new File(dir, "files"));
        // The server's settings are written before `AppConfig.init`, so the app picks them up when
        // it initialises.
        for (Map.Entry<String, String> e : server.appSettings().entrySet()) {
            SettingsStore.getInstance().setString(e.getKey(), e.getValue());
        }
        AppConfig.init(RuntimeEnvironment.getApplication());
        MainAct main = AppStartTest.start();
        // A null controller marks a screen that this class did not build; only `finishUp` uses
        // this entry.
        screens.put(main, null);
        return main;
    }

    /** Idles the UI thread until cond holds, at most 10 s (requests run on their own threads). */
    public static void waitUntil(String what, BooleanSupplier cond) throws InterruptedException {
        // At most 200 rounds of 50 ms each, about 10 s. Each round runs the callbacks that request
        // threads have posted to the main looper, and the loop stops early once `cond` holds.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs callbacks posted after the final check, then the assertion fails with
        // `what` as its message if `cond` still does not hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, cond.getAsBoolean());
    }

    /** Builds the screen that from opened last. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        // This takes the started intent off the queue, so each started screen can be built only
        // once; asserting the class catches a screen opened in the wrong place.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // `setup()` brings the screen through create, start and resume, just as if it were shown.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** Takes a finished screen away, as the system does. */
    public static void close(Activity screen) {
        // The screen must have called `finish()` itself; the controller is then driven through
        // pause, stop and destroy in the system's order.
        assertTrue(screen.isFinishing());
        screens.remove(screen).pause().stop().destroy();
    }

    /** Takes a finished screen away and hands its result to its opener. */
    public static void returnResult(Activity from, Activity to) {
        close(from);
        // The screen is destroyed before its result reaches the opener's `onActivityResult`,
        // carrying the result code and intent that it set.
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        // `performClick` returns false when the view has no click listener, so the assertion
        // catches a tap that does nothing.
        assertTrue(a.findViewById(id).performClick());
    }

    /** Taps the list item showing text, e.g. in the dialog shown last. */
    public static void chooseItem(View root, String text) {
        // `shown` returns the innermost view holding the text; this climbs to the row that is a
        // direct child of the `AdapterView`, because `getPositionForView` and `performItemClick`
        // expect such a row.
        View item = shown(root, text, false);
        while (!(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) item.getParent();
        list.performItemClick(item, list.getPositionForView(item), 0);
    }

    public static void chooseInDialog(int textId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text is resolved through the dialog's own context, so it matches what the dialog
        // shows.
        chooseItem(dialog.getWindow().getDecorView(), dialog.getContext().getString(textId));
    }

    /** Opens "Accounts" from the side menu. */
    public static AccountMngAct openAccounts(MainAct main) {
        AppStartTest.showMain();   // the menu is tapped on the home screen, in front
        // Passing `true` picks the clickable menu row rather than the text view inside it.
        shown(main.getWindow().getDecorView(), main.getString(R.string.settings_account_mng), true).performClick();
        return next(main, AccountMngAct.class);
    }

    /** Creates an account at the server, as another phone would. */
    public static void register(String phone, String pwd) throws Exception {
        // The body is built by joining strings, so `phone` and `pwd` must contain no quotes or
        // backslashes.
        post("register", "{\"phoneno\":\"" + phone + "\",\"code\":\"" + code(phone) + "\",\"pwd\":\"" + pwd + "\"}");
    }

    /** The password is reset on another phone, which ends the account's logins here. */
    private static void resetElsewhere(String phone) throws Exception {
        // Resets the password to a fixed value; the tests expect this to make the server refuse
        // the tokens this app holds for the account.
        post("resetpwd", "{\"account\":\"" + phone + "\",\"code\":\"" + code(phone) + "\",\"pwd\":\"other-pass1\"}");
    }

    private static String code(String phone) throws Exception {
        // The code must first be requested over HTTP; the value is then read from the server's
        // record, as a user would read it from an SMS.
        post("getauthenticationcode", "{\"phoneno\":\"" + phone + "\"}");
        return server.authCode(phone);
    }

    private static void post(String action, String body) throws Exception {
        // `setDoOutput(true)` makes `HttpURLConnection` send a POST; only the status is checked,
        // and any other code than 200 fails the test.
        HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + "/api/" + action).openConnection();
        con.setDoOutput(true);
        con.getOutputStream().write(body.getBytes("UTF-8"));
        assertEquals(200, con.getResponseCode());
    }

    /** The log-in screen: shown at once without accounts, else through "Use another account". */
    public static AccountLogInAct openLogIn(AccountMngAct mng) {
        // `peek` leaves the intent queued. With no accounts, the Accounts screen has already
        // opened the log-in screen; otherwise tapping `action` opens it.
        if (shadowOf(mng).peekNextStartedActivity() == null) {
            click(mng, R.id.action);
        }
        return next(mng, AccountLogInAct.class);
    }

    /** Types the account and password on the log-in screen and taps "Log in". */
    private static void enter(AccountLogInAct logIn, String phone, String pwd) {
        // `edit1` holds the account and `edit2` the password.
        type(logIn, R.id.edit1, phone);
        type(logIn, R.id.edit2, pwd);
        click(logIn, R.id.logIn);
    }

    /** Logs in from the home screen: Accounts, log-in screen, back home. */
    public static void logIn(MainAct main, String phone, String pwd) throws Exception {
        AccountMngAct mng = openAccounts(main);
        AccountLogInAct screen = openLogIn(mng);
        enter(screen, phone, pwd);
        // The log-in screen finishes itself once the server accepts; its result then passes to
        // Accounts, and that screen's result passes to the home screen.
        waitUntil("logged in as " + phone, screen::isFinishing);
        returnResult(screen, mng);
        returnResult(mng, main);
        assertEquals(phone, AppConfig.currentAccount);
    }

    /** Two accounts made elsewhere, both logged in here: b is current. */
    private static MainAct twoAccounts(File dir, String a, String b) throws Exception {
        // After the first `logIn`, a is current; the second goes through "Use another account" and
        // makes b current, leaving both in the saved list.
        MainAct main = startWithServer(dir);
        register(a, "first-pass1");
        register(b, "second-pass");
        logIn(main, a, "first-pass1");
        logIn(main, b, "second-pass");
        return main;
    }

    private static String toast() {
        // `String.valueOf` turns "no toast yet" (null) into "null", so the `equals` checks inside
        // `waitUntil` return false instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void signUpWithCodeAvatarAndAgreementLogsIn() throws Exception {
        // No account exists yet, so the Accounts screen opens the log-in screen by itself and
        // `next` is called without a tap.
        MainAct main = startWithServer(tmp.getRoot());
        AccountMngAct mng = openAccounts(main);
        // No account yet: the log-in screen opens at once; its link leads to sign-up.
        AccountLogInAct logIn = next(mng, AccountLogInAct.class);
        click(logIn, R.id.signUp);
        final AccountSignUpAct signUp = next(logIn, AccountSignUpAct.class);

        final String phone = "13800000001";
        type(signUp, R.id.edit1, phone);
        click(signUp, R.id.auth_code_btn);
        // Waits for the toast confirming that the code request succeeded.
        waitUntil("code sent", () -> toast().equals(signUp.getString(R.string.account_auth_code_get_suc)));

        // Avatar: choose from the gallery, then the crop tool writes the picture through the granted Uri; a second
        // crop, of a picture whose provider gives no file path, replaces it.
        Uri out = null;
        // Round 0 picks a file on external storage through a `file:` Uri; round 1 picks one in the
        // app's files directory through a `FileProvider` content Uri.
        for (int i = 0; i < 2; i++) {
            click(signUp, R.id.icon);
            chooseInDialog(R.string.photo_choose);
            // The gallery pick is answered with the picked Uri, which makes the screen start a
            // chooser that wraps the crop intent in `EXTRA_INTENT`.
            Intent pick = shadowOf(signUp).getNextStartedActivityForResult().intent;
            File picked = new File(i == 0 ? android.os.Environment.getExternalStorageDirectory() : signUp.getFilesDir(), "DCIM/picked.png");
            writePng(picked);
            Uri pickedUri = i == 0 ? Uri.fromFile(picked) : FileProvider.getUriForFile(signUp, "com.lorsalix.mamamia.provider", picked);
            shadowOf(signUp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(pickedUri));
            Intent chooser = shadowOf(signUp).getNextStartedActivityForResult().intent;
            Intent crop = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The crop output must be a content Uri, listed at clip item 1 and granted for
            // writing, so that an outside crop tool can write to it.
            assertEquals("content", out.getScheme());
            assertEquals(out, crop.getClipData().getItemAt(1).getUri());
            assertTrue((crop.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
            // In round 1, the crop is handed the picked content Uri itself.
            if (i == 1) assertEquals(pickedUri, crop.getData());
            // Writes a 40x40 PNG to the output Uri, standing in for the crop tool.
            try (OutputStream o = signUp.getContentResolver().openOutputStream(out)) {
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            // The chooser's result carries an empty intent, so the screen must read the picture
            // back from `out`.
            shadowOf(signUp).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        }

        // The agreement link in the tip opens the service agreement.
        TextView tips = signUp.findViewById(R.id.tips);
        ((Spanned) tips.getText()).getSpans(0, tips.length(), ClickableSpan.class)[0].onClick(tips);
        // The first `ClickableSpan` in the tip opens `ServiceAgrAct`, which shows the agreement
        // string in `content`.
        assertEquals(signUp.getString(R.string.service_agreement), text(next(signUp, ServiceAgrAct.class), R.id.content));

        type(signUp, R.id.edit3, server.authCode(phone));
        type(signUp, R.id.edit2, "secret123");
        click(signUp, R.id.signUp);
        waitUntil("signed up and logged in", signUp::isFinishing);

        assertEquals(phone, AppConfig.currentAccount);
        // The saved avatar maps back to `out` from round 1, so the second crop replaced the first,
        // and the file is not empty.
        String avatar = AccountMngAct.loadAccount(phone).avatarPath;
        assertEquals(out, FileProvider.getUriForFile(signUp, "com.lorsalix.mamamia.provider", new File(avatar)));
        assertTrue(new File(avatar).length() > 0);
        returnResult(signUp, logIn);
        returnResult(logIn, mng);
        // After two hand-offs, the Accounts screen has set `RESULT_BOOL_LOGIN_OK` to true in its
        // own result.
        assertTrue(shadowOf(mng).getResultIntent().getBooleanExtra("RESULT_BOOL_LOGIN_OK", false));
    }

    @Test
    public void signUpWithServerGoneRestoresTheButton() throws Exception {
        MainAct main = startWithServer(tmp.getRoot());
        AccountLogInAct logIn = next(openAccounts(main), AccountLogInAct.class);
        click(logIn, R.id.signUp);
        final AccountSignUpAct signUp = next(logIn, AccountSignUpAct.class);

        // With the server stopped, the sign-up request fails; the screen must show the failure
        // toast and put the button's text back.
        server.stop();
        type(signUp, R.id.edit1, "13800000012");
        type(signUp, R.id.edit3, "123456");
        type(signUp, R.id.edit2, "secret123");
        click(signUp, R.id.signUp);
        waitUntil("sign-up failed", () -> toast().equals(signUp.getString(R.string.account_sync_fail_alert2)));
        assertEquals(signUp.getString(R.string.account_sign_up), text(signUp, R.id.signUp));
    }

    @Test
    public void wrongPasswordShowsServerTextResetThenSavedListLogsIn() throws Exception {
        final MainAct main = startWithServer(tmp.getRoot());
        final String a = "13800000002";
        register(a, "first-pass1");
        register("13900000003", "second-pass");
        logIn(main, a, "first-pass1");

        final AccountLogInAct logIn = openLogIn(openAccounts(main));
        enter(logIn, "13900000003", "wrong-pass1");
        // The server refuses the password and the toast shows the string for error 4003; the
        // current account stays a.
        waitUntil("server's error text", () -> toast().equals(main.getString(R.string.error_code_4003)));
        assertEquals(a, AppConfig.currentAccount);

        // Forgotten password of the current account: reset by SMS code, which logs it out.
        click(logIn, R.id.forgetPsw);
        // The dialog offers ways to recover the password; the phone option opens `ResetPwdAct`.
        chooseInDialog(R.string.account_find_psw_phone);
        final ResetPwdAct reset = next(logIn, ResetPwdAct.class);
        type(reset, R.id.edit1, a);
        click(reset, R.id.auth_code_btn);
        waitUntil("code sent", () -> server.authCode(a) != null);
        type(reset, R.id.edit2, server.authCode(a));
        type(reset, R.id.edit3, "new-pass-22");
        click(reset, R.id.reset_pwd);
        waitUntil("reset", reset::isFinishing);
        // Resetting the current account's password logs it out, leaving an empty current account.
        assertEquals("", AppConfig.currentAccount);

        // The saved list offers a with its new password.
        ((View) logIn.findViewById(R.id.check1).getParent()).performClick();
        // The saved list masks numbers to their first three and last four digits, so 13800000002
        // appears as `138****0002`; choosing it fills in the new password.
        chooseItem(logIn.findViewById(R.id.listView), "138****0002");
        assertEquals("new-pass-22", text(logIn, R.id.edit2));
        click(logIn, R.id.logIn);
        waitUntil("logged in with the new password", logIn::isFinishing);
        assertEquals(a, AppConfig.currentAccount);
    }

    @Test
    public void manageListSwitchDeleteLogOut() throws Exception {
        final String a = "13800000004";
        MainAct main = twoAccounts(tmp.getRoot(), a, "13900000005");
        // Running the services lets the switch's first sync take place.
        runStartedServices();

        final AccountMngAct mng = openAccounts(main);
        // b is current and is listed as `139****0005`.
        shown(mng.getWindow().getDecorView(), "139****0005", false);
        // Switching checks a's token with the server, then the first sync under a ends it.
        shown(mng.getWindow().getDecorView(), "138****0004", true).performClick();
        waitUntil("switched", mng::isFinishing);
        assertEquals(a, AppConfig.currentAccount);
        // The switch is also persisted under `SETTING_KEY_CUR_ACCOUNT`.
        assertEquals(a, SettingsStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", ""));

        final AccountMngAct mng2 = openAccounts(main);
        // A long press opens a dialog holding Delete; deleting current b leaves one row.
        shown(mng2.getWindow().getDecorView(), "139****0005", true).performLongClick();
        chooseInDialog(R.string.delete);
        ListView list = mng2.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        // Deleting the last account logs out to the guest data.
        shown(list, "138****0004", true).performLongClick();
        chooseInDialog(R.string.delete);
        waitUntil("logged out", mng2::isFinishing);
        assertEquals("", AppConfig.currentAccount);
        // After logging out, `dataDir` points back at the guest data directory.
        assertEquals(AppConfig.guestDataDir, AppConfig.dataDir);
    }

    @Test
    public void deletingAnotherAccountThenSwitchingKeepsTheNewOne() throws Exception {
        final String a = "13800000008", b = "13900000009", c = "13700000010";
        MainAct main = twoAccounts(tmp.getRoot(), a, b);
        register(c, "third-pass1");
        logIn(main, c, "third-pass1");
        runStartedServices();

        // c is current: a goes from the list, then a switch to b.
        final AccountMngAct mng = openAccounts(main);
        // With c current, deleting a must leave b's saved data intact, so switching to b still
        // works.
        shown(mng.getWindow().getDecorView(), "138****0008", true).performLongClick();
        chooseInDialog(R.string.delete);
        shown(mng.getWindow().getDecorView(), "139****0009", true).performClick();
        waitUntil("switched", mng::isFinishing);
        assertEquals(b, AppConfig.currentAccount);
        assertEquals(b, SettingsStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", ""));
        // b stays in the saved set, and its cached entry is still present after a was deleted.
        assertTrue(SettingsStore.getInstance().getStringSet("SETTING_KEY_ACCOUNTS_SET", new TreeSet<String>()).contains(b));
        assertNotNull(SettingsStore.getInstance().getString(AccountMngAct.cachedAccountKey(b), null));
    }

    @Test
    public void refusedTokensDropTheAccountOrLeadToLogIn() throws Exception {
        final String a = "13800000006", b = "13900000007";
        final MainAct main = twoAccounts(tmp.getRoot(), a, b);
        runStartedServices();

        // The server now refuses a's token, so tapping a removes it from the list with a toast and
        // leaves b current.
        resetElsewhere(a);
        final AccountMngAct mng = openAccounts(main);
        shown(mng.getWindow().getDecorView(), "138****0006", true).performClick();
        waitUntil("switch refused", () -> toast().equals(main.getString(R.string.account_invalid_alert)));
        assertEquals(1, ((ListView) mng.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(b, AppConfig.currentAccount);
        // Tapping `leftLayout` finishes the Accounts screen, which `close` requires.
        click(mng, R.id.leftLayout);
        close(mng);

        // The current account's token is refused by the next sync, on reconnecting.
        resetElsewhere(b);
        // Clears old toasts, so the final check sees only the toast from this step.
        ShadowToast.reset();
        // The connectivity broadcast triggers a sync, whose refused token logs b out and opens the
        // log-in screen from home.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // `peek` leaves the intent in the queue for `next` to build.
        waitUntil("log-in screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        AccountLogInAct logIn = next(main, AccountLogInAct.class);
        // The log-in screen comes prefilled with b's masked number.
        assertEquals("139****0007", text(logIn, R.id.edit1));
        assertEquals("", AppConfig.currentAccount);
        assertEquals(main.getString(R.string.account_invalid_alert), toast());
    }

    /** Lays root out as shown; the innermost view showing text (clickable: the innermost clickable one). */
    public static View shown(View root, String text, boolean clickable) {
        // Laying out first makes list views create their item views, so list rows can be found.
        layOut(root);
        View found = find(root, text, clickable);
        assertNotNull(text + " not shown in " + AppStartTest.visibleTexts(root), found);
        return found;
    }

    public static void layOut(View root) {
        // A fixed 480x800 size, followed by an idle so that posted layout work runs.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text, boolean clickable) {
        // Prunes any subtree whose visible text lacks `text`. Children are searched depth first
        // and the first match wins, so the deepest match is returned.
        if (!AppStartTest.visibleTexts(v).toString().contains(text)) {
            return null;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text, clickable);
            if (found != null) {
                return found;
            }
        }
        // When `clickable` is set, a match that cannot be clicked returns null, so the nearest
        // clickable ancestor holding the text returns itself instead. For example, a row
        // containing a matching label yields the row.
        return !clickable || v.isClickable() ? v : null;
    }

    public static void writePng(File f) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // Creates the parent directory first, since a picked path such as `DCIM/picked.png` may
        // not exist yet.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
