package com.lorsalix.mamamia.sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.BabyManager;
import com.lorsalix.mamamia.Listeners.ClickListener;
import com.lorsalix.mamamia.Listeners.ToggleListener;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.crypto.AesCipher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The sync engine. Each device uploads its SQL operation log as encrypted patch files under
 * MamaMia1/&lt;account&gt;/PatchDownload/ and applies, in name order, the patches of the other
 * devices; BabyManager records the names of the patches already in the local data (sent or
 * applied). Pictures go to MamaMia1/&lt;account&gt;/Pictures/ under their file name.
 */
public class SyncManager
{
    public interface SyncFinishListener
    {
        /** code: 0 done or stopped, 1 failed, 4014 the account's token was refused. */
        void onSyncFinished(boolean success, int code);
    }

    private static SyncManager instance;

    private volatile boolean enabled = true;
    private volatile boolean syncing, stopRequested, pictureSyncing, cloudDbChecked, tokenRefused;
    private final List<SyncFinishListener> finishListeners = new ArrayList<>();
    private final List<ToggleListener> toggleListeners = new ArrayList<>();
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public static synchronized SyncManager getInstance()
    {
        if (instance == null)
            instance = new SyncManager();
        return instance;
    }

    /** Off while an account switch runs: no picture sync and no account callbacks. */
    public void setEnabled(boolean b) { enabled = b; }

    public boolean isSyncing() { return syncing; }

    /** Brackets a sync run by hand; ending it fires the finish listeners. */
    public void setSyncing(boolean b)
    {
        if (b) {
            syncing = true;
            stopRequested = false;
        } else {
            finish(true, 0);
        }
    }

    public void requestStop() { stopRequested = true; }

    public void setCloudDbChecked(boolean b) { cloudDbChecked = b; }

    public boolean isPictureSyncing() { return pictureSyncing; }

    /** Heard once, when the running or the next sync ends. */
    public void addSyncListener(SyncFinishListener l)
    {
        synchronized (finishListeners) {
            finishListeners.add(l);
        }
    }

    public void addSyncFinishListener(SyncFinishListener l) { addSyncListener(l); }

    public synchronized void addListener(ToggleListener l) { toggleListeners.add(l); }
    public synchronized void removeListener(ToggleListener l) { toggleListeners.remove(l); }
    public synchronized void addListener(ClickListener l) { clickListeners.add(l); }
    public synchronized void removeListener(ClickListener l) { clickListeners.remove(l); }

    private void finish(boolean success, int code)
    {
        List<SyncFinishListener> list;
        synchronized (finishListeners) {
            syncing = false;
            list = new ArrayList<>(finishListeners);
            finishListeners.clear();
        }
        for (SyncFinishListener l : list)
            l.onSyncFinished(success, code);
    }

    /** Blocking pass: applies the other devices' patches, then uploads the local log; none while one runs. */
    public void startSync()
    {
        synchronized (finishListeners) {
            if (syncing)
                return;
            setSyncing(true);
        }
        tokenRefused = false;
        boolean ok = false, report;
        try {
            ok = initPaths(false) && downloadPatches() && !stopRequested && uploadPatches();
        } finally {
            boolean refused = tokenRefused;
            // The account is reported once: it stays off until a log-in or switch turns it on.
            report = refused && enabled;
            enabled &= !refused;
            // Also after an error, so that the next pass can run.
            finish(ok, ok || stopRequested ? 0 : refused ? 4014 : 1);
        }
        if (report) {
            for (ToggleListener l : snapshot(toggleListeners))
                l.onChanged(true);
        }
    }

    private synchronized <T> List<T> snapshot(List<T> list) { return new ArrayList<>(list); }

    private String accountPath()
    {
        return AccountStore.getAccountPath(AppConfig.accountId);
    }

    /** Checks that an account is current and makes its download folder; fresh drops leftovers. */
    public boolean initPaths(boolean fresh)
    {
        if (accountPath() == null)
            return false;
        File dir = new File(AppConfig.dataDir + "PatchDownload/");
        if (fresh)
            FileUtils.deleteDir(dir);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Downloads, decrypts and applies the account's patches not yet in the local data. */
    public boolean downloadPatches()
    {
        String path = accountPath();
        if (path == null)
            return false;
        String prefix = "MamaMia1/" + path + "PatchDownload/";
        File dir = new File(AppConfig.dataDir + "PatchDownload/");
        try {
            List<String> keys = CloudClient.listObjects(prefix);
            if (keys == null)
                return false;
            BabyManager bm = AppMain.getInstance().getCacheManager();
            int fetched = 0;
            byte[] key = AccountStore.getEncryptKey(AppConfig.accountId);
            dir.mkdirs();
            for (String k : keys) {
                String name = k.substring(prefix.length());
                if (bm.isPatchApplied(name) || name.contains("/"))
                    continue;
                // The ".temp" suffix keeps loadPatchDownloads off the file until it is decrypted.
                File temp = new File(dir, name + ".temp");
                boolean got = !stopRequested && CloudClient.getObject(k, temp)
                        && AesCipher.decryptFile(temp, new File(dir, name).getPath(), key);
                temp.delete();
                if (!got) {
                    FileUtils.deleteDir(dir);
                    return false;
                }
                fetched++;
            }
            if (fetched == 0) {
                FileUtils.deleteDir(dir);
                return true;
            }
            // Applies them in name order, records their names and drops the folder.
            MergeInfoManager.getInstance().loadPatchDownloads(new boolean[1]);
            if (enabled) {
                for (ClickListener l : snapshot(clickListeners))
                    l.onCloudDataDifferent();
            }
            return true;
        } catch (CloudClient.TokenInvalidException e) {
            tokenRefused = true;
            FileUtils.deleteDir(dir);
            return false;
        }
    }

    /** Sends the local operation log as one patch; true when there was nothing to send. */
    private boolean uploadPatches()
    {
        if (AppMain.getInstance().getCacheManager().getSqlInfoCount() == 0)
            return true;
        MergeInfoManager merge = MergeInfoManager.getInstance();
        try {
            // Once sent, the patch's statements leave the log and its name is recorded as applied;
            // last.db, the full snapshot, follows.
            if (TextUtils.isEmpty(merge.uploadMergeInfo(true, null, false)))
                return false;
            merge.uploadLastDb(null);
            return true;
        } catch (CloudClient.TokenInvalidException e) {
            tokenRefused = true;
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            merge.deleteTempJson();
            FileUtils.deletePath(AppConfig.dataDir + "temp_clock.json");
        }
    }

    /** Uploads the pictures of the account's records that its cloud folder lacks. */
    public void syncPictures()
    {
        String path = accountPath();
        File[] files = new File(AppConfig.photoDir).listFiles();
        if (!enabled || path == null || files == null)
            return;
        pictureSyncing = true;
        try {
            // The photo folder is shared by every account and the guest.
            Set<String> own = new HashSet<>();
            BabyManager bm = AppMain.getInstance().getCacheManager();
            for (RecordUtils.Baby baby : bm.getBabies())
                for (RecordUtils.PhotoAttachment photo : bm.getPhotos(baby.babyId))
                    own.add(FileUtils.getFileName(photo.filePath));
            String prefix = "MamaMia1/" + path + "Pictures/";
            List<String> keys = CloudClient.listObjects(prefix);
            if (keys == null)
                return;
            for (File f : files) {
                if (!enabled || !f.isFile() || !own.contains(f.getName()) || keys.contains(prefix + f.getName()))
                    continue;
                CloudClient.uploadFile(AppConfig.cloudEndpoint, AppConfig.cloudBucket, "YOUR_ACCESS_KEY_ID",
                        "YOUR_ACCESS_KEY_SECRET", prefix + f.getName(), true, f.getPath(), null, f.getName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            pictureSyncing = false;
        }
    }

    /** Fetches the named pictures from the cloud; the ones that could not be had are left out. */
    public List<Bitmap> loadPictureBitmaps(List<String> fileNames)
    {
        List<Bitmap> bitmaps = new ArrayList<>();
        String path = accountPath();
        if (path == null)
            return bitmaps;
        new File(AppConfig.tempDir).mkdirs();
        for (String name : fileNames) {
            File temp = new File(AppConfig.tempDir + name + ".download");
            try {
                if (CloudClient.getObject("MamaMia1/" + path + "Pictures/" + name, temp)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(temp.getPath());
                    if (bitmap != null)
                        bitmaps.add(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                temp.delete();
            }
        }
        return bitmaps;
    }
}
