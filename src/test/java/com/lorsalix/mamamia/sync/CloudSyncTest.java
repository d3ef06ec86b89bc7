/*
 * Runs the cloud sync paths end to end against the server started by AccountsTest.startWithServer,
 * whose files are read back from AccountsTest.store through cloud and read. One test uploads a
 * record with its photo, then moves the app root to a second "phone" in the same process, logs in
 * there and waits for the photo to be fetched. Another destroys both sync services on a separate
 * thread and checks that syncing still works after they are started again. The third checks screen
 * statistics in stat.db, their upload, and how an uncaught thread exception becomes a crash dump
 * that is uploaded and removed. AccountsTest.finishUp runs after each test.
 */
package com.lorsalix.mamamia.sync;

import static com.lorsalix.mamamia.act.userInfo.AccountsTest.click;
import static com.lorsalix.mamamia.act.userInfo.AccountsTest.logIn;
import static com.lorsalix.mamamia.act.userInfo.AccountsTest.next;
import static com.lorsalix.mamamia.act.userInfo.AccountsTest.startWithServer;
import static com.lorsalix.mamamia.act.userInfo.AccountsTest.store;
import static com.lorsalix.mamamia.act.userInfo.AccountsTest.waitUntil;
import static com.lorsalix.mamamia.act.userInfo.AccountsTest.writePng;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.BabyManager;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.act.record.RecordEditAct;
import com.lorsalix.mamamia.act.userInfo.AccountLogInAct;
import com.lorsalix.mamamia.act.userInfo.AccountsTest;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Cloud sync, statistics and crash dumps, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    /**
     * Each test gets a new folder as the server's root, and JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void leave() throws Exception {
        AccountsTest.finishUp();
    }

    /**
     * Starts MainAct with the server, registers the account with a fixed password and logs in. The
     * returned activity is then used for broadcasts and clicks.
     */
    MainAct startLoggedIn(String account) throws Exception {
        MainAct main = startWithServer(tmp.getRoot());
        AccountsTest.register(account, "first-pass1");
        logIn(main, account, "first-pass1");
        return main;
    }

    @Test
    public void recordAndPhotoReachSecondPhone() throws Exception {
        // Each test uses its own account number, so cloud folders never mix between tests.
        final String a = "13800000011";
        MainAct main = startLoggedIn(a);

        BabyManager data = AppMain.getInstance().getCacheManager();
        data.addBaby(new RecordUtils.Baby("baby-1", "Mia", "", RecordUtils.Gender.FEMALE, RecordUtils.BloodType.NOT_SET, 0, ""));
        RecordUtils.BabyRecord record = new RecordUtils.BabyRecord("baby-1", "-1", RecordUtils.RecordType.RECORD_DIAPER,
                System.currentTimeMillis(), System.currentTimeMillis());
        record.note = "synced note";
        // This File keeps the first phone's path and is checked again at the end, after the root
        // has moved.
        final File photo = new File(AppConfig.photoDir, "p1.png");
        writePng(photo);
        record.photoAttachments.put(new RecordUtils.PhotoAttachment(photo.getPath()), -1L);
        data.addRecord(record);
        // The photo folder is shared: a picture of no record of this account stays local.
        writePng(new File(AppConfig.photoDir, "guest.png"));

        // The services the log-in started, with no pass asked for; back on the network, the
        // manifest's receiver (NetworkConnectChangedReceiver, which CloudSyncService registers)
        // has both run a pass at once.
        CloudSyncService.setPendingSync(false);
        AccountsTest.runStartedServices();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polls until the local sql log is empty, PatchDownload holds a file, last.db sits in the
        // account folder and Pictures is not empty.
        waitUntil("log, last.db and photo uploaded", () -> data.getSqlInfoCount() == 0 && cloud(a, "PatchDownload").size() > 0
                && cloud(a, "").contains("last.db") && cloud(a, "Pictures").size() > 0);
        // Only p1.png reaches the cloud; guest.png, which no record names, is not uploaded.
        assertEquals(Arrays.asList("p1.png"), cloud(a, "Pictures"));

        // A second phone: its own storage and no account yet; logging in there pulls the data.
        // This process plays it, so the first phone's syncing stops before.
        CloudSyncService.setEnabled(false);
        SyncManager.getInstance().setEnabled(false);
        waitUntil("first phone idle", () -> !SyncManager.getInstance().isSyncing());
        SettingsStore.getInstance().remove("cloudDataDifferent");
        // The cache of the first root is released, the root moves under external storage, and the
        // current account and account set keys are removed. AccountStore.restore then reads the
        // emptied settings, and ensureDirectories creates the new folders.
        AppMain.getInstance().releaseCacheManager();
        AppConfig.setRoot(new File(Environment.getExternalStorageDirectory(), "phone2").getPath() + "/");
        SettingsStore.getInstance().remove("SETTING_KEY_CUR_ACCOUNT");
        SettingsStore.getInstance().remove("SETTING_KEY_ACCOUNTS_SET");
        AccountStore.restore();
        AppMain.getInstance().ensureDirectories();
        // Without this delete, the wait at the end would pass at once, whether or not the photo
        // was downloaded.
        photo.delete();
        logIn(main, a, "first-pass1");
        // Confirms that the log-in used the second phone's storage.
        assertTrue(AppConfig.dataDir.contains("phone2"));

        // Opening the record fetches its photo, which this phone lacks, from the cloud.
        AccountsTest.shown(main.getWindow().getDecorView(), "synced note", true).performClick();
        // next returns the RecordEditAct opened by the click, and its window is laid out before
        // the wait for the photo.
        AccountsTest.layOut(next(main, RecordEditAct.class).getWindow().getDecorView());
        waitUntil("photo fetched", photo::exists);
    }

    @Test
    public void stoppedSyncServicesEndAndStartAgain() throws Exception {
        final String a = "13800000012";
        MainAct main = startLoggedIn(a);
        CloudSyncService.setPendingSync(false);
        // Both services are created and started directly, with flags 0 and start id 1.
        final ServiceController<CloudSyncService> sync = Robolectric.buildService(CloudSyncService.class).create().startCommand(0, 1);
        final ServiceController<PictureSyncService> pictures = Robolectric.buildService(PictureSyncService.class).create().startCommand(0, 1);

        // The system stops them on its main thread, which waits for their threads to end.
        Thread stop = new Thread(() -> {
            sync.get().onDestroy();
            pictures.get().onDestroy();
        });
        // As a daemon, a stop that hangs cannot keep the JVM alive. The 10 s join makes such a
        // hang fail the assertion instead.
        stop.setDaemon(true);
        stop.start();
        stop.join(10000);
        assertFalse("sync services still stopping", stop.isAlive());

        // Started again, they sync as before.
        BabyManager data = AppMain.getInstance().getCacheManager();
        // A new baby after the restart gives the services something to upload.
        data.addBaby(new RecordUtils.Baby("baby-1", "Mia", "", RecordUtils.Gender.FEMALE, RecordUtils.BloodType.NOT_SET, 0, ""));
        AccountsTest.runStartedServices();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("log uploaded", () -> data.getSqlInfoCount() == 0 && cloud(a, "PatchDownload").size() > 0);
    }

    @Test
    public void screensAreCountedAndSentCrashDumpUploaded() throws Exception {
        // A fresh process: the start sets up the statistics and their upload thread.
        AppMain.started = false;
        MainAct main = startWithServer(tmp.getRoot());
        // Opens the accounts screen and then the log-in screen. The two clicks and the close
        // produce the events checked below.
        AccountLogInAct logIn = next(AccountsTest.openAccounts(main), AccountLogInAct.class);
        click(logIn, R.id.more);
        click(logIn, R.id.leftLayout);
        AccountsTest.close(logIn);

        String kept;
        // The statistics database in the guest data folder is opened read-only, and
        // try-with-resources closes it.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(AppConfig.guestDataDir + "stat.db", null, SQLiteDatabase.OPEN_READONLY)) {
            // dumpCursorToString writes each row's column as "name=value" on its own line.
            // Matching up to the newline keeps a longer name with the same start from passing.
            kept = DatabaseUtils.dumpCursorToString(db.rawQuery("SELECT name FROM event", null));
        }
        for (String name : new String[] { "App.Startup", "UI.Click.AccountLogInAct.More.Pop", "Event.AccountLogInAct_Back",
                "UI.UsageTime.AccountLogInAct", "Event.Page.AccountLogInAct" }) {
            assertTrue(name, kept.contains("name=" + name + "\n"));
        }
        // The server keeps the statistics it receives under store/stats.
        waitUntil("stats sent", () -> read(new File(store, "stats")).contains("UI.UsageTime.AccountLogInAct"));

        Thread worker = new NamedThread("Worker") {
            @Override
            public void run() {
                throw new IllegalStateException("worker broke");
            }
        };
        // The exception is not caught in run. After join, its message is expected to be in a dump
        // file in crashDir.
        worker.start();
        worker.join();
        assertTrue(read(new File(AppConfig.crashDir)).contains("worker broke"));
        // What the next start's upload thread runs.
        assertTrue(CrashReporter.uploadDumps() > 0);
        // The count is above zero, the dump reaches the server's crash folder, and it no longer
        // exists locally.
        assertTrue(read(new File(store, "crash")).contains("worker broke"));
        assertFalse(read(new File(AppConfig.crashDir)).contains("worker broke"));
    }

    /** The names the object store keeps in the account's folder. */
    private static List<String> cloud(String account, String folder) {
        // An account's files sit under oss/mamamia/MamaMia1/<account>/<folder>. list gives null
        // for a folder that does not exist yet, and that becomes an empty list.
        String[] names = new File(store, "oss/mamamia/MamaMia1/" + account + "/" + folder).list();
        return Arrays.asList(names == null ? new String[0] : names);
    }

    /** The files of a folder, one after another. */
    private static String read(File dir) {
        StringBuilder all = new StringBuilder();
        // listFiles gives null for a missing folder, which reads as an empty string.
        for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) {
            try {
                all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Wrapped as unchecked, so read can be called inside the waitUntil lambdas.
                throw new UncheckedIOException(e);
            }
        }
        return all.toString();
    }
}
