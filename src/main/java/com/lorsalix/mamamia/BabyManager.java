package com.lorsalix.mamamia;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lorsalix.mamamia.RecordUtils.Baby;
import com.lorsalix.mamamia.RecordUtils.BabyRecord;
import com.lorsalix.mamamia.RecordUtils.Contact;
import com.lorsalix.mamamia.RecordUtils.PhotoAttachment;
import com.lorsalix.mamamia.RecordUtils.RecordDraft;
import com.lorsalix.mamamia.RecordUtils.RecordSnapshot;
import com.lorsalix.mamamia.RecordUtils.RecordType;
import com.lorsalix.mamamia.RecordUtils.Reminder;
import com.lorsalix.mamamia.RecordUtils.SummaryItem;
import com.lorsalix.mamamia.sync.MergeInfoManager.SqlInfo;
import com.lorsalix.mamamia.uiCustomVs.view.other.UITeethView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The record store ("cache manager"): one SQLite database, dataDir + "combine.db", holding the
 * babies, their records with photo attachments, tag entries, allergies, reminders, teeth and the
 * names of downloaded pictures. Every change runs with bound parameters and is also appended, as
 * SQL text with its values written in as literals, to the operation log (table sqllog) that
 * MergeInfoManager uploads; statements on the baby table go to the "baby" list, the rest to the
 * "op" list. updateCloudDb applies a downloaded patch once. All methods are synchronized.
 */
public class BabyManager
{
    public static final int DB_VERSION = 1;

    public enum SyncResult
    {
        SUCCESS,
        FAILED
    }

    /** Outcome of a record, allergy or reminder change; 0 means success. */
    public static class Result
    {
        public static final int OK = 0, NOT_FOUND = 1, INVALID = 2, ERROR = -1;

        private final int errorCode;

        public Result(int errorCode)
        {
            this.errorCode = errorCode;
        }

        public int getErrorCode()
        {
            return errorCode;
        }
    }

    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS baby (id2 TEXT PRIMARY KEY, name TEXT, avatarPath TEXT, gender INTEGER, bloodType INTEGER, birthTime INTEGER, note TEXT, relation TEXT)",
        "CREATE TABLE IF NOT EXISTS record (recordId TEXT PRIMARY KEY, babyId TEXT, recordType INTEGER, startTime INTEGER, endTime INTEGER, value REAL, tag TEXT, isDone INTEGER, unitSide INTEGER, lrDuration TEXT, lrValue TEXT, note TEXT, roleType TEXT, pauseTime TEXT, modifyTime INTEGER)",
        "CREATE TABLE IF NOT EXISTS photo (recordId TEXT, photoId TEXT, babyId TEXT, filePath TEXT, caption TEXT, attachTime INTEGER, PRIMARY KEY (recordId, photoId))",
        "CREATE TABLE IF NOT EXISTS entry (babyId TEXT, recordType INTEGER, content TEXT, time INTEGER, PRIMARY KEY (babyId, recordType, content))",
        "CREATE TABLE IF NOT EXISTS allergy (id TEXT PRIMARY KEY, babyId TEXT, title TEXT, description TEXT)",
        "CREATE TABLE IF NOT EXISTS reminder (id TEXT PRIMARY KEY, babyId TEXT, title TEXT, baseTime INTEGER, repeatInterval INTEGER, recordType INTEGER, remark TEXT)",
        "CREATE TABLE IF NOT EXISTS tooth (babyId TEXT, toothId INTEGER, time1 INTEGER, time2 INTEGER, PRIMARY KEY (babyId, toothId))",
        "CREATE TABLE IF NOT EXISTS cachedfile (name TEXT PRIMARY KEY)",
        "CREATE TABLE IF NOT EXISTS sqllog (seq INTEGER PRIMARY KEY AUTOINCREMENT, list TEXT, db_version INTEGER, time INTEGER, sql TEXT)",
        "CREATE TABLE IF NOT EXISTS patch (name TEXT PRIMARY KEY, time INTEGER)",
    };

    private static final String RECORD_COLS = "recordId, babyId, recordType, startTime, endTime, value, tag, isDone, unitSide, lrDuration, lrValue, note, roleType, pauseTime, modifyTime";
    private static final String BABY_LIST = "baby", OP_LIST = "op";

    private final String dataDir;
    private SQLiteDatabase db;
    private boolean loaded = false;
    private List<Baby> babies = new ArrayList<>();
    private String currentRole = "Mother";

    public BabyManager(Context context, String dataDir)
    {
        this.dataDir = dataDir;
    }

    //--------------生命周期--------------

    public synchronized void open()
    {
        if (db != null)
            return;
        new File(dataDir).mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(dataDir + "combine.db", null);
        for (String sql : SCHEMA)
            db.execSQL(sql);
        db.setVersion(DB_VERSION);
    }

    public synchronized void load()
    {
        if (db == null)
            return;
        reloadBabies();
        loaded = true;
    }

    public synchronized boolean isReady()
    {
        return db != null && loaded;
    }

    /** Every change is committed when its method returns, so nothing is left to write here. */
    public synchronized void flush()
    {
    }

    public synchronized void close()
    {
        if (db != null)
            db.close();
        db = null;
        loaded = false;
    }

    //--------------SQL与日志--------------

    /** Writes a value as an SQL literal: NULL, a number, or a quoted string with quotes doubled. */
    static String literal(Object v)
    {
        if (v == null)
            return "NULL";
        if (v instanceof Boolean)
            return ((Boolean) v) ? "1" : "0";
        if (v instanceof Number)
            return v.toString();
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** The statement with each ? replaced by its value as a literal (the templates hold no ? in quotes). */
    static String bind(String sql, Object[] args)
    {
        StringBuilder sb = new StringBuilder();
        int a = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '?' && a < args.length)
                sb.append(literal(args[a++]));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /** Runs one change with bound values; logs it when it touched a row. Returns the rows touched. */
    private int exec(String list, String sql, Object... args)
    {
        SQLiteStatement st = db.compileStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                Object v = args[i];
                if (v == null)
                    st.bindNull(i + 1);
                else if (v instanceof Boolean)
                    st.bindLong(i + 1, ((Boolean) v) ? 1 : 0);
                else if (v instanceof Float || v instanceof Double)
                    st.bindDouble(i + 1, ((Number) v).doubleValue());
                else if (v instanceof Number)
                    st.bindLong(i + 1, ((Number) v).longValue());
                else
                    st.bindString(i + 1, v.toString());
            }
            int n = st.executeUpdateDelete();
            if (n > 0) {
                db.execSQL("INSERT INTO sqllog (list, db_version, time, sql) VALUES (?, ?, ?, ?)",
                        new Object[] { list, DB_VERSION, System.currentTimeMillis(), bind(sql, args) });
            }
            return n;
        } finally {
            st.close();
        }
    }

    private Cursor query(String sql, Object... args)
    {
        String[] s = new String[args.length];
        for (int i = 0; i < args.length; i++)
            s[i] = String.valueOf(args[i]);
        return db.rawQuery(sql, s);
    }

    private interface Change
    {
        int run();
    }

    /** Runs a change in one transaction; the Result is NOT_FOUND when it touched no row. */
    private synchronized Result change(Change c)
    {
        if (db == null)
            return new Result(Result.ERROR);
        db.beginTransaction();
        try {
            int n = c.run();
            db.setTransactionSuccessful();
            return new Result(n > 0 ? Result.OK : Result.NOT_FOUND);
        } catch (Exception e) {
            Logger.error("MamaMia.Exception", "BabyManager change failed: " + e.getMessage());
            return new Result(Result.ERROR);
        } finally {
            db.endTransaction();
        }
    }

    private static boolean isUnset(String id)
    {
        return id == null || id.isEmpty() || id.equals("-1");
    }

    //--------------操作日志--------------

    public synchronized int getSqlInfoCount()
    {
        try (Cursor c = query("SELECT COUNT(*) FROM sqllog")) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private static SqlInfo toSqlInfo(Cursor c)
    {
        SqlInfo info = new SqlInfo();
        info.setDbVersion(c.getInt(0));
        info.setTime(c.getLong(1));
        info.setSql(c.getString(2));
        return info;
    }

    /** The index-th log entry, oldest first; null when out of range. */
    public synchronized SqlInfo getSqlInfo(int index)
    {
        try (Cursor c = query("SELECT db_version, time, sql FROM sqllog ORDER BY seq LIMIT 1 OFFSET " + index)) {
            return c.moveToFirst() ? toSqlInfo(c) : null;
        }
    }

    /** Fills out with the log, oldest first, leaving out the statements that name the temp (default) baby. */
    public synchronized void loadSqlInfosBeforeTempBaby(List<SqlInfo> out)
    {
        try (Cursor c = query("SELECT db_version, time, sql FROM sqllog WHERE instr(sql, ?) = 0 ORDER BY seq", AppConfig.testBabyId)) {
            while (c.moveToNext())
                out.add(toSqlInfo(c));
        }
    }

    public synchronized void deleteOperationSql(String sql)
    {
        db.execSQL("DELETE FROM sqllog WHERE list = ? AND sql = ?", new Object[] { OP_LIST, sql });
    }

    public synchronized void deleteBabySql(String sql)
    {
        db.execSQL("DELETE FROM sqllog WHERE list = ? AND sql = ?", new Object[] { BABY_LIST, sql });
    }

    public synchronized boolean isPatchApplied(String patchFileName)
    {
        try (Cursor c = query("SELECT 1 FROM patch WHERE name = ?", patchFileName)) {
            return c.moveToFirst();
        }
    }

    /**
     * Applies a patch once. A patch already recorded under patchFileName is skipped. A statement
     * that is still in this store's own log (same text and time: a patch made from this log) is
     * not run again but taken off the log; every other statement is run and not logged. A failing
     * statement is skipped and makes the result FAILED; the patch is recorded either way.
     */
    public synchronized SyncResult updateCloudDb(List<SqlInfo> infos, String patchFileName)
    {
        if (db == null)
            return SyncResult.FAILED;
        if (patchFileName != null && !patchFileName.isEmpty() && isPatchApplied(patchFileName))
            return SyncResult.SUCCESS;
        boolean ok = true;
        db.beginTransaction();
        try {
            for (SqlInfo info : infos) {
                SQLiteStatement st = db.compileStatement("DELETE FROM sqllog WHERE sql = ? AND time = ?");
                st.bindString(1, info.getSql());
                st.bindLong(2, info.getTime());
                int own = st.executeUpdateDelete();
                st.close();
                if (own > 0)
                    continue;
                try {
                    db.execSQL(info.getSql());
                } catch (Exception e) {
                    ok = false;
                    Logger.error("MamaMia.Exception", "Patch statement failed: " + e.getMessage());
                }
            }
            if (patchFileName != null && !patchFileName.isEmpty())
                db.execSQL("INSERT OR REPLACE INTO patch (name, time) VALUES (?, ?)", new Object[] { patchFileName, System.currentTimeMillis() });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        reloadBabies();
        return ok ? SyncResult.SUCCESS : SyncResult.FAILED;
    }

    //--------------宝宝--------------

    /** 0 when there is no baby, 1 when there is at least one (the first may be the default baby). */
    public synchronized int getDataMode()
    {
        return babies.isEmpty() ? 0 : 1;
    }

    public synchronized void reloadBabies()
    {
        List<Baby> list = new ArrayList<>();
        try (Cursor c = query("SELECT rowid, id2, name, avatarPath, gender, bloodType, birthTime, note, relation FROM baby ORDER BY rowid")) {
            while (c.moveToNext()) {
                Baby b = new Baby(c.getString(1), c.getString(2), c.getString(3), RecordUtils.genderFromCode(c.getInt(4)),
                        RecordUtils.bloodTypeFromCode(c.getInt(5)), c.getLong(6), c.getString(7));
                b.id = c.getLong(0);
                b.relation = c.getString(8);
                list.add(b);
            }
        }
        babies = list;
    }

    /** The babies in the order they were added; a new list each call. */
    public synchronized List<Baby> getBabies()
    {
        return new ArrayList<>(babies);
    }

    public synchronized Baby getBaby(String babyId)
    {
        for (Baby b : babies)
            if (b.babyId.equals(babyId))
                return b;
        return null;
    }

    public Result addBaby(final Baby b)
    {
        if (isUnset(b.babyId))
            b.babyId = RecordUtils.randomId();
        Result r = change(new Change() {
            public int run() {
                return exec(BABY_LIST, "INSERT OR REPLACE INTO baby (id2, name, avatarPath, gender, bloodType, birthTime, note, relation) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                        b.babyId, b.name, b.avatarPath, b.gender.getCode(), b.bloodType.getCode(), b.birthTime, b.note, b.relation);
            }
        });
        reloadBabies();
        return r;
    }

    public Result updateBaby(final Baby b)
    {
        Result r = change(new Change() {
            public int run() {
                return exec(BABY_LIST, "UPDATE baby SET name = ?, avatarPath = ?, gender = ?, bloodType = ?, birthTime = ?, note = ?, relation = ? WHERE id2 = ?",
                        b.name, b.avatarPath, b.gender.getCode(), b.bloodType.getCode(), b.birthTime, b.note, b.relation, b.babyId);
            }
        });
        reloadBabies();
        return r;
    }

    /** Deletes the baby with all its records, photos, tag entries, allergies, reminders and teeth. */
    public Result deleteBaby(final String babyId)
    {
        Result r = change(new Change() {
            public int run() {
                for (String table : new String[] { "photo", "record", "entry", "allergy", "reminder", "tooth" })
                    exec(OP_LIST, "DELETE FROM " + table + " WHERE babyId = ?", babyId);
                return exec(BABY_LIST, "DELETE FROM baby WHERE id2 = ?", babyId);
            }
        });
        reloadBabies();
        return r;
    }

    /** The role (e.g. "Mother") stamped into new records that carry none. */
    public synchronized void setCurrentRole(String role)
    {
        currentRole = role;
    }

    //--------------记录--------------

    private BabyRecord readRecord(Cursor c)
    {
        BabyRecord r = new BabyRecord(c.getString(1), c.getString(0), RecordUtils.recordTypeFromCode(c.getInt(2)), c.getLong(3), c.getLong(4));
        r.value = c.getFloat(5);
        r.tag = c.getString(6);
        r.isDone = c.getInt(7) != 0;
        r.unitSide = c.getInt(8);
        r.lrDuration = c.getString(9);
        r.lrValue = c.getString(10);
        r.note = c.getString(11);
        r.roleType = c.getString(12);
        r.pauseTime = c.getString(13);
        r.id = c.getLong(14);
        r.photoAttachments = getPhotoAttachments(r.recordId);
        return r;
    }

    private List<BabyRecord> readRecords(String where, Object... args)
    {
        List<BabyRecord> list = new ArrayList<>();
        try (Cursor c = query("SELECT " + RECORD_COLS + " FROM record WHERE " + where, args)) {
            while (c.moveToNext())
                list.add(readRecord(c));
        }
        return list;
    }

    /** The baby's records, newest first, with their photo attachments. */
    public synchronized List<BabyRecord> listRecords(String babyId)
    {
        return readRecords("babyId = ? ORDER BY startTime DESC", babyId);
    }

    /** The baby's records that start within [start, end], newest first. */
    public synchronized List<BabyRecord> getRecords(String babyId, long start, long end)
    {
        return readRecords("babyId = ? AND startTime >= ? AND startTime <= ? ORDER BY startTime DESC", babyId, start, end);
    }

    /** Type, value and times of each of the baby's records, oldest first. */
    public synchronized List<RecordSnapshot> getRecords(String babyId)
    {
        List<RecordSnapshot> list = new ArrayList<>();
        try (Cursor c = query("SELECT recordType, value, startTime, endTime, lrDuration, lrValue FROM record WHERE babyId = ? ORDER BY startTime", babyId)) {
            while (c.moveToNext()) {
                RecordSnapshot s = new RecordSnapshot(RecordUtils.recordTypeFromCode(c.getInt(0)));
                s.value = c.getFloat(1);
                s.startTime = c.getLong(2);
                s.endTime = c.getLong(3);
                s.durationLr = c.getString(4);
                s.valueLr = c.getString(5);
                list.add(s);
            }
        }
        return list;
    }

    /** The record with its photos, or null. Its id is the time it was last stored. */
    public synchronized BabyRecord queryRecord(String recordId)
    {
        List<BabyRecord> list = readRecords("recordId = ?", recordId);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The baby's running (not done) records. */
    public synchronized int countRecords(String babyId)
    {
        try (Cursor c = query("SELECT COUNT(*) FROM record WHERE babyId = ? AND isDone = 0", babyId)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private int writePhotos(BabyRecord r)
    {
        int n = exec(OP_LIST, "DELETE FROM photo WHERE babyId = ? AND recordId = ?", r.babyId, r.recordId);
        if (r.photoAttachments == null)
            return n;
        for (Map.Entry<PhotoAttachment, Long> e : r.photoAttachments.entrySet()) {
            PhotoAttachment p = e.getKey();
            if (p.photoId == null || p.photoId.isEmpty())
                p.photoId = p.filePath == null ? RecordUtils.randomId() : new File(p.filePath).getName();
            n += exec(OP_LIST, "INSERT OR REPLACE INTO photo (recordId, photoId, babyId, filePath, caption, attachTime) VALUES (?, ?, ?, ?, ?, ?)",
                    r.recordId, p.photoId, r.babyId, p.filePath, p.caption, e.getValue() == null ? -1L : e.getValue());
        }
        return n;
    }

    private Object[] recordArgs(BabyRecord r)
    {
        return new Object[] { r.babyId, r.recordType.getCode(), r.startTime, r.endTime, r.value, r.tag, r.isDone, r.unitSide,
                r.lrDuration, r.lrValue, r.note, r.roleType, r.pauseTime, r.id, r.recordId };
    }

    /**
     * Stores a new record and its photos. A record id that is empty or "-1" is replaced by a new
     * one, a missing role by the current role; record.id becomes the store time.
     */
    public Result addRecord(final BabyRecord r)
    {
        if (r == null || r.babyId == null || r.babyId.isEmpty() || r.recordType == null)
            return new Result(Result.INVALID);
        if (isUnset(r.recordId))
            r.recordId = RecordUtils.randomId();
        synchronized (this) {
            if (r.roleType == null)
                r.roleType = currentRole;
        }
        r.id = System.currentTimeMillis();
        return change(new Change() {
            public int run() {
                int n = exec(OP_LIST, "INSERT OR REPLACE INTO record (babyId, recordType, startTime, endTime, value, tag, isDone, unitSide, lrDuration, lrValue, note, roleType, pauseTime, modifyTime, recordId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        recordArgs(r));
                writePhotos(r);
                return n;
            }
        });
    }

    /** Rewrites a stored record and its photos; NOT_FOUND for an unknown record id. */
    public Result updateRecord(final BabyRecord r)
    {
        if (r == null || r.recordType == null || isUnset(r.recordId))
            return new Result(Result.INVALID);
        final long previous = r.id;
        r.id = System.currentTimeMillis();
        Result res = change(new Change() {
            public int run() {
                int n = exec(OP_LIST, "UPDATE record SET babyId = ?, recordType = ?, startTime = ?, endTime = ?, value = ?, tag = ?, isDone = ?, unitSide = ?, lrDuration = ?, lrValue = ?, note = ?, roleType = ?, pauseTime = ?, modifyTime = ? WHERE recordId = ?",
                        recordArgs(r));
                if (n > 0)
                    writePhotos(r);
                return n;
            }
        });
        if (res.getErrorCode() != Result.OK)
            r.id = previous;
        return res;
    }

    public Result deleteRecord(final String recordId)
    {
        return change(new Change() {
            public int run() {
                exec(OP_LIST, "DELETE FROM photo WHERE recordId = ?", recordId);
                return exec(OP_LIST, "DELETE FROM record WHERE recordId = ?", recordId);
            }
        });
    }

    /**
     * One item per record type that has records starting within [start, end]: rank = count,
     * weight = sum of the values other than -1, timestamp = total of end - start where the end is
     * later, min and max value.
     */
    public synchronized List<SummaryItem> querySummaryItems(String babyId, long start, long end)
    {
        List<SummaryItem> items = new ArrayList<>();
        List<BabyRecord> records = getRecords(babyId, start, end);
        for (RecordType type : RecordType.values()) {
            SummaryItem s = new SummaryItem();
            s.recordType = type;
            for (BabyRecord r : records) {
                if (r.recordType != type)
                    continue;
                s.rank = s.rank == -1 ? 1 : s.rank + 1;
                if (s.minValue == -1 || s.minValue > r.value)
                    s.minValue = r.value;
                if (s.maxValue == -1 || s.maxValue < r.value)
                    s.maxValue = r.value;
                if (r.value != -1)
                    s.weight = s.weight == -1 ? r.value : s.weight + r.value;
                if (r.endTime > r.startTime)
                    s.timestamp = (s.timestamp == -1 ? 0 : s.timestamp) + r.endTime - r.startTime;
            }
            if (s.rank != -1) {
                s.assignCategory();
                items.add(s);
            }
        }
        return items;
    }

    //--------------照片--------------

    /** A record's photos and their attach times (-1: kept forever). */
    public synchronized Map<PhotoAttachment, Long> getPhotoAttachments(String recordId)
    {
        Map<PhotoAttachment, Long> map = new TreeMap<>();
        try (Cursor c = query("SELECT rowid, photoId, filePath, caption, attachTime FROM photo WHERE recordId = ? ORDER BY rowid", recordId)) {
            while (c.moveToNext())
                map.put(readPhoto(c), c.getLong(4));
        }
        return map;
    }

    private static PhotoAttachment readPhoto(Cursor c)
    {
        PhotoAttachment p = new PhotoAttachment(c.getString(2));
        p.id = c.getLong(0);
        p.photoId = c.getString(1);
        p.caption = c.getString(3);
        return p;
    }

    /** Every photo of the baby's records. */
    public synchronized List<PhotoAttachment> getPhotos(String babyId)
    {
        List<PhotoAttachment> list = new ArrayList<>();
        try (Cursor c = query("SELECT rowid, photoId, filePath, caption FROM photo WHERE babyId = ? ORDER BY rowid", babyId)) {
            while (c.moveToNext())
                list.add(readPhoto(c));
        }
        return list;
    }

    public Result deletePhotoAttachment(final String recordId, final String photoId)
    {
        return change(new Change() {
            public int run() {
                return exec(OP_LIST, "DELETE FROM photo WHERE recordId = ? AND photoId = ?", recordId, photoId);
            }
        });
    }

    /** Marks a downloaded picture (by file name) as kept locally; not part of the log. */
    public synchronized void addCachedFile(String fileName)
    {
        db.execSQL("INSERT OR REPLACE INTO cachedfile (name) VALUES (?)", new Object[] { fileName });
    }

    public synchronized boolean isCachedFile(String fileName)
    {
        try (Cursor c = query("SELECT 1 FROM cachedfile WHERE name = ?", fileName)) {
            return c.moveToFirst();
        }
    }

    //--------------标签--------------

    /** The tag entries of one baby and record type: title = baby id, content = tag id or "[ text ]". */
    public synchronized List<RecordDraft> getEntries(String babyId, int typeCode)
    {
        List<RecordDraft> list = new ArrayList<>();
        try (Cursor c = query("SELECT rowid, content FROM entry WHERE babyId = ? AND recordType = ? ORDER BY rowid", babyId, typeCode)) {
            while (c.moveToNext()) {
                RecordDraft d = new RecordDraft();
                d.id = c.getLong(0);
                d.title = babyId;
                d.recordType = RecordUtils.recordTypeFromCode(typeCode);
                d.content = c.getString(1);
                list.add(d);
            }
        }
        return list;
    }

    // getEntries under the other names its callers use.
    public List<RecordDraft> getRecordDrafts(String babyId, int typeCode)  { return getEntries(babyId, typeCode); }
    public List<RecordDraft> queryDrafts(String babyId, int typeCode)      { return getEntries(babyId, typeCode); }

    public synchronized int getTagCount(String babyId, int typeCode)
    {
        try (Cursor c = query("SELECT COUNT(DISTINCT content) FROM entry WHERE babyId = ? AND recordType = ?", babyId, typeCode)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Stores a tag entry; an entry with the same baby, type and content is written over (so it moves last). */
    public Result addEntry(final RecordDraft d)
    {
        return change(new Change() {
            public int run() {
                return exec(OP_LIST, "INSERT OR REPLACE INTO entry (babyId, recordType, content, time) VALUES (?, ?, ?, ?)",
                        d.title, d.recordType.getCode(), d.content, System.currentTimeMillis());
            }
        });
    }

    /** Stores the chosen tag: inserted, or its use time renewed when it exists. */
    public Result saveEntry(RecordDraft d)
    {
        return addEntry(d);
    }

    public Result clearEntries(final String babyId, final int typeCode)
    {
        return change(new Change() {
            public int run() {
                return exec(OP_LIST, "DELETE FROM entry WHERE babyId = ? AND recordType = ?", babyId, typeCode);
            }
        });
    }

    //--------------过敏--------------

    /** The baby's allergies, each held in a Contact. */
    public synchronized List<Contact> getAllergics(String babyId)
    {
        List<Contact> list = new ArrayList<>();
        try (Cursor c = query("SELECT rowid, babyId, id, title, description FROM allergy WHERE babyId = ? ORDER BY rowid", babyId)) {
            while (c.moveToNext()) {
                Contact a = new Contact(c.getString(1), c.getString(2), c.getString(3), c.getString(4));
                a.id = c.getLong(0);
                list.add(a);
            }
        }
        return list;
    }

    /** Stores a new allergy; an allergyId that is empty or "-1" is replaced by a new one. */
    public Result addAllergic(final Contact a)
    {
        if (isUnset(a.allergyId))
            a.allergyId = RecordUtils.randomId();
        return change(new Change() {
            public int run() {
                return exec(OP_LIST, "INSERT OR REPLACE INTO allergy (id, babyId, title, description) VALUES (?, ?, ?, ?)",
                        a.allergyId, a.babyId, a.title, a.description);
            }
        });
    }

    public Result updateAllergic(final Contact a)
    {
        return change(new Change() {
            public int run() {
                return exec(OP_LIST, "UPDATE allergy SET babyId = ?, title = ?, description = ? WHERE id = ?",
                        a.babyId, a.title, a.description, a.allergyId);
            }
        });
    }

    public Result deleteAllergic(final Contact a)
    {
        return change(new Change() {
            public int run() {
                return exec(OP_LIST, "DELETE FROM allergy WHERE id = ?", a.allergyId);
            }
        });
    }

    //--------------提醒--------------

    private static Reminder readReminder(Cursor c)
    {
        Reminder r = new Reminder();
        r.id = c.getLong(0);
        r.reminderId = c.getString(1);
        r.title = c.getString(2);
        r.baseTime = c.getLong(3);
        r.repeat = new RecordUtils.Repeat(c.getLong(4));
        r.recordType = RecordUtils.recordTypeFromCode(c.getInt(5));
        r.remark = c.getString(6);
        return r;
    }

    private static final String REMINDER_COLS = "rowid, id, title, baseTime, repeatInterval, recordType, remark";

    /** The baby's reminders (their id is kept in reminderId), in the order they were added. */
    public synchronized List<Reminder> getReminders(String babyId)
    {
        List<Reminder> list = new ArrayList<>();
        try (Cursor c = query("SELECT " + REMINDER_COLS + " FROM reminder WHERE babyId = ? ORDER BY rowid", babyId)) {
            while (c.moveToNext())
                list.add(readReminder(c));
        }
        return list;
    }

    public synchronized Reminder getReminder(String id)
    {
        try (Cursor c = query("SELECT " + REMINDER_COLS + " FROM reminder WHERE id = ?", id)) {
            return c.moveToFirst() ? readReminder(c) : null;
        }
    }

    /** Stores a new reminder of the baby; an empty reminderId is replaced by a new one. */
    public Result addReminder(final String babyId, final Reminder r)
    {
        if (isUnset(r.reminderId))
            r.reminderId = RecordUtils.randomId();
        return change(new Change() {
            public int run() {
                return exec(OP_LIST, "INSERT OR REPLACE INTO reminder (id, babyId, title, baseTime, repeatInterval, recordType, remark) VALUES (?, ?, ?, ?, ?, ?, ?)",
                        r.reminderId, babyId, r.title, r.baseTime, r.repeat == null ? -1L : r.repeat.getInterval(),
                        r.recordType == null ? -1 : r.recordType.getCode(), r.remark);
            }
        });
    }

    public Result updateReminder(final Reminder r)
    {
        return change(new Change() {
            public int run() {
                return exec(OP_LIST, "UPDATE reminder SET title = ?, baseTime = ?, repeatInterval = ?, recordType = ?, remark = ? WHERE id = ?",
                        r.title, r.baseTime, r.repeat == null ? -1L : r.repeat.getInterval(),
                        r.recordType == null ? -1 : r.recordType.getCode(), r.remark, r.reminderId);
            }
        });
    }

    public Result deleteReminder(final String id)
    {
        return change(new Change() {
            public int run() {
                return exec(OP_LIST, "DELETE FROM reminder WHERE id = ?", id);
            }
        });
    }

    //--------------牙齿--------------

    /** The stored tooth (its two times), or null when unset; the icon is left for the caller. */
    public synchronized UITeethView.Tooth getTooth(String babyId, int toothId)
    {
        try (Cursor c = query("SELECT time1, time2 FROM tooth WHERE babyId = ? AND toothId = ?", babyId, toothId)) {
            return c.moveToFirst() ? new UITeethView.Tooth(babyId, toothId, null, c.getLong(0), c.getLong(1)) : null;
        }
    }
}
