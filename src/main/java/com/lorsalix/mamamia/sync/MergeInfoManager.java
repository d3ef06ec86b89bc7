/*
 * Gathers pending SQL change records from a BabyManager into one shared list, writes them as JSON
 * to temp.json, encrypts that file and uploads it as a timestamped patch. It also replays
 * downloaded patch files back through the manager. The singleton owns the list, and SqlInfoJson
 * reads and writes that same list. Every loader clears the list before filling it, so calls must
 * run in order: saveTempJson fills the list and writes the file, uploadMergeInfo then hashes,
 * encrypts and uploads that file, and flushSqlInfo passes the list to updateCloudDb and empties
 * it. uploadLastDb separately uploads an encrypted copy of combine.db.
 */
package com.lorsalix.mamamia.sync;

import android.text.TextUtils;
import android.util.Log;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.BabyManager;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.crypto.AesCipher;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the SQL records of one sync step at a time, so an upload and a patch replay must not
 * overlap.
 */
public class MergeInfoManager {

    private final String tag = "MergeInfoManager";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MergeInfoManager instance;
    /**
     * Set in the constructor and only ever cleared, never reassigned, so it is never null after
     * construction.
     */
    private List<SqlInfo> sqlInfos;
    /**
     * Non-static inner instance, so its parse and serialize methods work directly on this object's
     * sqlInfos.
     */
    private SqlInfoJson json;

    public static MergeInfoManager getInstance(){
        if(instance == null){
            instance = new MergeInfoManager();
        }

        return instance;
    }

    private MergeInfoManager(){
        sqlInfos = new ArrayList<>();
        json = new SqlInfoJson();
    }

    /**
     * With nothing queued it returns SUCCESS without calling the manager. Otherwise it sends the
     * whole list tagged with cumId (a patch file name) and clears the list whatever the result, so
     * a failed update cannot be retried from memory.
     */
    private BabyManager.SyncResult flushSqlInfo(BabyManager manager, String cumId){
        if(sqlInfos == null || sqlInfos.isEmpty()){
            return BabyManager.SyncResult.SUCCESS;
        }else {
            BabyManager.SyncResult cloudDBUpdateResult = manager.updateCloudDb(sqlInfos, cumId);
            sqlInfos.clear();
            return cloudDBUpdateResult;
        }
    }

    public int getSqlInfoCount(BabyManager mg)
    { return mg.getSqlInfoCount(); }

    /**
     * Returns the lowercase hex MD5 of the file. It returns null when the file is missing, when
     * available() reports no bytes, or on any exception.
     */
    public String getFileMD5(String filePath) {
        try {
            File file = new File(filePath);
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
            if (fileInputStream.available() > 0) {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                if (digest != null) {
                    byte[] buffer = new byte[1024 * 100];
                    int len = -1;
                    while ((len = fileInputStream.read(buffer)) != -1) {
                        digest.update(buffer, 0, len);
                    }

                    byte[] md5 = digest.digest();
                    StringBuffer stringBuffer = new StringBuffer();
                    for (int i = 0; i < md5.length; i++) {
                        // Masking turns a signed byte such as -1 into 255, so toHexString gives
                        // "ff" rather than "ffffffff". A value like 10 gets a leading "0" and
                        // becomes "0a", which keeps every digest at 32 characters.
                        int b = (0xFF & md5[i]);
                        if (b < 16) {
                            stringBuffer.append("0");
                        }
                        stringBuffer.append(Integer.toHexString(b));
                    }

                    return stringBuffer.toString();
                }
            }
            }
        } catch(Exception ex) {
            Log.e(tag, "getFileMD5 cause exception:" + ex.getMessage());
        }
        return null;
    }

    /**
     * Returns the uploaded patch name on success, the upload's own null or empty result when the
     * upload fails, and null when there is nothing to send or setup fails. The listener is told to
     * finish on the early exits that have no upload to report.
     */
    public String uploadMergeInfo(boolean delete, CloudClient.CloudDbListener listener, boolean useTestBaby) throws Exception {

        BabyManager bm = AppMain.getInstance().getCacheManager();
        if(!saveTempJson(bm, useTestBaby)) {
            if(listener != null)
                listener.onFinish();
            return null;
        }

        if(sqlInfos == null || sqlInfos.isEmpty()) {
            if(listener != null)
                listener.onFinish();
            return null;
        }

        //上传文件名: 时间戳_md5.json
        String md5 = getFileMD5(AppConfig.dataDir + "temp.json");
        if(md5 == null || md5.isEmpty()) {
            if(listener != null)
                listener.onFinish();
            return null;
        }

        // The name has the form "<timestamp>_<32 hex chars>.json", so two patches with different
        // content never share a name, even if they are made at the same timestamp.
        final String fileName = com.lorsalix.mamamia.sync.Clock.getTimestamp() +
                "_" + md5 + ".json";

        String accountPath = AccountStore.getAccountPath(AppConfig.accountId);
        // accountPath is concatenated directly before "PatchDownload/", so it must end with a
        // slash; for example "u1/" gives "MamaMia1/u1/PatchDownload/<fileName>".
        if(accountPath == null
                || accountPath.isEmpty()
                || accountPath.equals("/")) {
            if(listener != null)
                listener.onFinish();

            return null;
        }

        File source = new File(AppConfig.dataDir+"temp.json");
        if(!source.exists()) return null;

        String filePathClockTemp = AppConfig.dataDir+"temp_clock.json";
        // Only the encrypted copy, temp_clock.json, is uploaded; the key is looked up per account.
        if(!AesCipher.encryptFile(source,filePathClockTemp, AccountStore.getEncryptKey(AppConfig.accountId))) return null;

        String dir = "MamaMia1/" + accountPath + "PatchDownload/" + fileName;

        String uploadResult = CloudClient.uploadFile(AppConfig.cloudEndpoint, AppConfig.cloudBucket,
                "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET",
                dir, true, filePathClockTemp, listener, fileName);
        //上传结果为空时返回该结果，否则返回文件名
        if(uploadResult == null || uploadResult.isEmpty()) {
            return uploadResult;
        }
        // The log is only cleared once the patch is stored, so a failed upload loses nothing.
        if(delete) {
            // The patch name is used as the cumId, and the update result is not used in the return
            // value.
            flushSqlInfo(bm, fileName);
        }
        return fileName;
    }

    //上传最新的数据文件至云端
    public void uploadLastDb(CloudClient.CloudDbListener listener) throws Exception {
        String accountPath = AccountStore.getAccountPath(AppConfig.accountId);
        if(accountPath == null
                || accountPath.isEmpty()
                || accountPath.equals("/")) return;

        final String fileName = "last.db";
        final String dir = "MamaMia1/" + accountPath + fileName;

        final String sourceDBFile = AppConfig.dataDir + "combine.db";
        final String targetDBFile = AppConfig.dataDir + fileName;

        if(FileUtils.copyFile(sourceDBFile, targetDBFile)) {

            File dbFile = new File(targetDBFile);
            if (dbFile.exists()) {
                final String dbClockFile = AppConfig.dataDir + "last_lock.db";
                //上传的为加密后的文件
                if(!AesCipher.encryptFile(dbFile,dbClockFile, AccountStore.getEncryptKey(AppConfig.accountId))) {
                    FileUtils.deleteFile(dbFile);
                    return;
                }

                CloudClient.uploadFile(AppConfig.cloudEndpoint, AppConfig.cloudBucket,
                        "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET", dir,
                        true, dbClockFile, listener, "");

                // Both local copies are deleted as soon as the upload call returns; the upload
                // result is not checked.
                FileUtils.deleteFile(dbFile);
                FileUtils.deletePath(dbClockFile);
            }

        }
    }

    /**
     * useTestBaby is a one-element out-parameter. parseJson sets element 0 to true when any parsed
     * statement contains " record", and never resets it to false.
     */
    public void loadPatchDownloads(boolean[] useTestBaby) {

        final String sourceDir =  AppConfig.dataDir + "PatchDownload/";
        if(sourceDir.isEmpty()) return;

        try {
            final File fileDir = new File(sourceDir);
            File[] listedFiles = fileDir.listFiles();
            // A missing folder makes listFiles return null, which is treated as an empty list so
            // the sort and the loop simply do nothing.
            List<File> sortFiles = listedFiles == null ? new ArrayList<File>() : Arrays.asList(listedFiles);
            // Plain string order; names such as "<timestamp>_<md5>.json" sort chronologically only
            // while the timestamps have the same number of digits.
            Collections.sort(sortFiles, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    File f1 = (File) lhs;
                    File f2 = (File) rhs;
                    return f1.getName().compareTo(f2.getName());
                }
            });

            // When the path is a single file, its records are only parsed: they are not flushed
            // and nothing is deleted.
            if(fileDir.isFile()) {
                // 直接加载sql语句即可。
                FileInputStream fin = new FileInputStream(fileDir);
                byte[] buffer = new byte[fin.available()];
                if (fin.read(buffer) != -1) {
                    String json_string = new String(buffer);
                    json.parseJson(json_string, useTestBaby);
                }
                fin.close();
            } else {
                BabyManager mgr = AppMain.getInstance().getCacheManager();
                for(File item: sortFiles) {
                    // Matches ".temp" anywhere in the name, so "a.temp.json" is skipped as well.
                    if(item.getName().contains(".temp")) {
                        continue;
                    }

                    FileInputStream fin = new FileInputStream(item);
                    // Each file has its own try, so a bad patch is logged and skipped instead of
                    // stopping the loop. parseJson throws a RuntimeException on malformed JSON.
                    try {
                        byte[] buffer = new byte[fin.available()];
                        if (fin.read(buffer) != -1) {
                            String json_string = new String(buffer);
                            json.parseJson(json_string, useTestBaby);

                            //禁用测试宝贝
                            List<RecordUtils.Baby> baby_fields = mgr.getBabies();
                            boolean hasTest=false;
                            for(RecordUtils.Baby baby:baby_fields) {
                                if(baby.babyId.equals(AppConfig.testBabyId)) {
                                    hasTest=true;
                                    break;
                                }
                            }

                            if(hasTest) {
                                mgr.deleteBaby(AppConfig.testBabyId);
                                mgr.reloadBabies();
                            }

                            // Each patch is applied under its own file name before the next file
                            // is parsed, because parseJson replaces the shared list.
                            flushSqlInfo(mgr, item.getName());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        fin.close();
                    }
                }

                //删除文件夹
                deletePatchDownloadDir();
            }
        }catch (Exception ex){
            Log.e(tag, ex.getMessage());
        }
    }

    /**
     * Returns true only after temp.json has been written. It returns false when the chosen loader
     * yields no records, when serialization gives null or empty text, or when writing throws.
     */
    public boolean saveTempJson(BabyManager manager, boolean useTestBaby) {
        if(useTestBaby) {
            loadSqlInfoBeforeTemp(manager);
        }else{
            loadSqlInfoFromDb(manager);
        }

        if (!(sqlInfos == null || sqlInfos.isEmpty())) {
            final String fileName = AppConfig.dataDir + "temp.json";
            try {
                String json_string = json.toJson(sqlInfos);
                if (!TextUtils.isEmpty(json_string)) {
                    FileOutputStream output_stream = new FileOutputStream(fileName);
                    BufferedOutputStream buffer_stream = new BufferedOutputStream(output_stream, 10 * 1024);
                    // UTF-8 BOM
                    byte[] buffer = {(byte) 0xef, (byte) 0xbb, (byte) 0xbf};
                    buffer_stream.write(buffer);
                    byte[] b = json_string.getBytes("UTF-8");
                    buffer_stream.write(b);
                    buffer_stream.flush();
                    buffer_stream.close();
                    return true;
                }
            } catch (Exception ex) {
                Log.e(tag, "Open buffered output stream failed!");
            }
        }
        return false;
    }

    /**
     * Returns true once a non-empty statement has been passed without an exception; oplist picks
     * the operation store (true) or the baby store (false).
     */
    public boolean deleteSqlFromDb(String sql, boolean oplist){
        boolean res=false;
        try{
            if(sql!=null && !sql.isEmpty()) {
                if(oplist)
                    AppMain.getInstance().getCacheManager().deleteOperationSql(sql);
                else
                    AppMain.getInstance().getCacheManager().deleteBabySql(sql);
                res = true;
            }
        }catch(Exception ex){
            Log.e(tag, "deleteOPListDBSQL cause exception:" + ex.getMessage());
        }
        return res;
    }

    /**
     * Reads the records by index from 0 to count-1 and skips null entries. Any exception empties
     * the list, so callers never see a partial load.
     */
    public void loadSqlInfoFromDb(BabyManager manager){
        try {
            sqlInfos.clear();
            int size = manager.getSqlInfoCount();
            for(int i=0;i<size;i++) {
                SqlInfo info = manager.getSqlInfo(i);
                if(info!=null) {
                    sqlInfos.add(info);
                }
            }
        }catch(Exception ex){
            sqlInfos.clear();
            Log.e(tag, "loadSQLInfoFromDB cause exception:" + ex.getMessage());
        }
    }

    /**
     * Returns true when no temp.json exists or when it was deleted.
     */
    public boolean deleteTempJson() {
        boolean res = true;
        try{
            final File file = new File(AppConfig.dataDir + "temp.json");
            if(file.exists())
                res = file.delete();
            if(!res) Log.e(tag, "Delete old temp.json failed!");
        }catch (Exception ex){
            res = false;
            Log.e(tag, "deleteSQLInfoFile cause exception:" + ex.getMessage());
        }
        return res;
    }

    /**
     * The manager appends straight into the shared list; on failure the list is left empty.
     */
    public void loadSqlInfoBeforeTemp(BabyManager manager){
        try {
            sqlInfos.clear();
            manager.loadSqlInfosBeforeTempBaby(sqlInfos);
        }catch(Exception ex){
            sqlInfos.clear();
            Log.e(tag, "loadSQLInfoFromDBBeforeTempBaby cause exception:" + ex.getMessage());
        }
    }

    public boolean deletePatchDownloadDir(){
        return FileUtils.deleteDir(new File(AppConfig.dataDir + "PatchDownload/"));
    }

    public class SqlInfoJson {

        /**
         * Produces {"SQLInfoList":[{"db_version":3,"time":12,"sql":"..."}]} for a single record,
         * or null if building the JSON throws.
         */
        private String toJson(List<SqlInfo> list) {
            JSONObject object = new JSONObject();
            try {
                JSONArray mJSONArray = new JSONArray();

                for (SqlInfo item : list) {
                    JSONObject sub_object = new JSONObject();
                    sub_object.put("db_version", item.getDbVersion());
                    sub_object.put("time", item.getTime());
                    sub_object.put("sql", item.getSql());
                    mJSONArray.put(sub_object);
                }

                object.put("SQLInfoList", mJSONArray);
                return object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Replaces the shared list with the file's records. On malformed input it empties the list
         * and rethrows as unchecked, so no half-parsed patch is left behind to be flushed.
         */
        private void parseJson(String json, boolean[] useTestBaby) {
            sqlInfos.clear();
            try {
                JSONObject object = new JSONObject(json);
                JSONArray jsonArray = object.getJSONArray("SQLInfoList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject temp_object = (JSONObject) jsonArray.get(i);
                    SqlInfo item = new SqlInfo();
                    item.setDbVersion(temp_object.getInt("db_version"));
                    item.setTime(temp_object.getLong("time"));
                    String sql = temp_object.getString("sql");
                    item.setSql(sql);
                    // The leading space means "INSERT INTO record ..." matches, while a word that
                    // only ends in "record" does not.
                    if(sql.contains(" record")) {
                        useTestBaby[0] = true;
                    }
                    sqlInfos.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sqlInfos.clear();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Plain holder for one statement; its fields map to the JSON keys db_version, time and sql.
     */
    public static class SqlInfo {
        private int dbVersion;
        private long time;
        private String sql;

        public long getTime() {
            return time;
        }

        public void setDbVersion(int version) {
            this.dbVersion = version;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public String getSql() {
            return sql;
        }

        public int getDbVersion() {
            return dbVersion;
        }
    }
}
