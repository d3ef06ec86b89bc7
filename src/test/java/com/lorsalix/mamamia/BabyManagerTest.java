/*
 * Exercises the BabyManager that AppMain hands out, with writes covering records with photos, tag
 * entries, allergies, reminders, whole babies and cloud patches. Most writes also append a
 * statement to an SQL log, so many assertions compare getSqlInfoCount before and after a call.
 * They use that count to tell whether something was logged, kept out of the log or removed from
 * it. setUp adds a fresh baby before each test, and the assertions key on its babyId, so per-baby
 * lists start empty.
 */
package com.lorsalix.mamamia;

import static org.junit.Assert.*;

import com.lorsalix.mamamia.BabyManager.Result;
import com.lorsalix.mamamia.BabyManager.SyncResult;
import com.lorsalix.mamamia.RecordUtils.Baby;
import com.lorsalix.mamamia.RecordUtils.BabyRecord;
import com.lorsalix.mamamia.RecordUtils.Contact;
import com.lorsalix.mamamia.RecordUtils.PhotoAttachment;
import com.lorsalix.mamamia.RecordUtils.RecordDraft;
import com.lorsalix.mamamia.RecordUtils.RecordType;
import com.lorsalix.mamamia.RecordUtils.Reminder;
import com.lorsalix.mamamia.RecordUtils.RepeatType;
import com.lorsalix.mamamia.sync.MergeInfoManager.SqlInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

/** The record store as the app reaches it (AppMain.getCacheManager), on the database AppMain.onCreate points at. */
@RunWith(RobolectricTestRunner.class)
public class BabyManagerTest {

    private BabyManager m;
    private String baby;

    @Before
    public void setUp() {
        m = AppMain.getInstance().getCacheManager();
        assertTrue(m.isReady());
        baby = newBaby("Ann");
    }

    private String newBaby(String name) {
        Baby b = new Baby();
        b.name = name;
        // On success addBaby fills in b.babyId; the id is read back from the object, not from the
        // Result.
        assertEquals(Result.OK, m.addBaby(b).getErrorCode());
        return b.babyId;
    }

    private BabyRecord record(String babyId, RecordType type, String... photos) {
        // The recordId "-1" is replaced on add, since tests compare r.recordId with the stored one
        // afterwards. An update still carrying "-1" is rejected as INVALID.
        BabyRecord r = new BabyRecord(babyId, "-1", type, 1000, 2000);
        // Every photo starts with the value -1, which paths() prints as "@-1".
        for (String p : photos)
            r.photoAttachments.put(new PhotoAttachment(p), -1L);
        assertEquals(Result.OK, m.addRecord(r).getErrorCode());
        return r;
    }

    private Result entry(String babyId, String content) {
        RecordDraft d = new RecordDraft();
        // The draft's title carries the babyId; addEntry files the content under that baby and the
        // draft's record type.
        d.title = babyId;
        d.recordType = RecordType.RECORD_DIAPER;
        d.content = content;
        return m.addEntry(d);
    }

    private static String paths(Map<PhotoAttachment, Long> photos) {
        // Builds "path@value " for each photo in the map's iteration order, so the expected
        // strings below depend on that order, for example a.jpg before b.jpg. Each entry keeps its
        // trailing space.
        String l = "";
        for (Map.Entry<PhotoAttachment, Long> p : photos.entrySet())
            l += p.getKey().filePath + "@" + p.getValue() + " ";
        return l;
    }

    private String lastSql() {
        // getSqlInfo is indexed from 0, so count - 1 is the newest log entry.
        return m.getSqlInfo(m.getSqlInfoCount() - 1).getSql();
    }

    @Test
    public void recordWithPhotosAddEditDeleteAndInvalidIds() {
        // Taken before the add, which must then raise the count, showing that the write was
        // logged.
        int log = m.getSqlInfoCount();
        BabyRecord r = record(baby, RecordType.RECORD_WEIGHT, "/p/a.jpg", "/p/b.jpg");
        assertTrue(m.getSqlInfoCount() > log);
        BabyRecord stored = m.listRecords(baby).get(0);
        assertEquals(r.recordId, stored.recordId);
        assertEquals("/p/a.jpg@-1 /p/b.jpg@-1 ", paths(stored.photoAttachments));

        // Editing rewrites the value and replaces the photo set.
        stored.value = 4.5f;
        stored.photoAttachments.clear();
        stored.photoAttachments.put(new PhotoAttachment("/p/c.jpg"), 7L);
        assertEquals(Result.OK, m.updateRecord(stored).getErrorCode());
        BabyRecord edited = m.queryRecord(r.recordId);
        assertEquals(4.5f, edited.value, 0f);
        assertEquals("/p/c.jpg@7 ", paths(edited.photoAttachments));
        // photoId is the file-name part of the path: "/p/c.jpg" gives "c.jpg".
        assertEquals("c.jpg", m.getPhotos(baby).get(0).photoId);

        assertEquals(Result.OK, m.deleteRecord(r.recordId).getErrorCode());
        // The delete's statement is now the newest log entry, with the record id in single quotes.
        assertTrue(lastSql().startsWith("DELETE FROM record WHERE recordId = '" + r.recordId + "'"));
        assertNull(m.queryRecord(r.recordId));
        // Deleting the record also drops its photo from the baby's photo list.
        assertTrue(m.getPhotos(baby).isEmpty());

        // Unknown and missing ids fail without touching the store or the log.
        log = m.getSqlInfoCount();
        // Kept to check that a failed update does not restamp the object.
        long stamp = edited.id;
        assertEquals(Result.NOT_FOUND, m.updateRecord(edited).getErrorCode());
        assertEquals(stamp, edited.id);
        assertEquals(Result.NOT_FOUND, m.deleteRecord(r.recordId).getErrorCode());
        edited.recordId = "-1";
        assertEquals(Result.INVALID, m.updateRecord(edited).getErrorCode());
        assertEquals(Result.INVALID, m.addRecord(new BabyRecord("", "-1", RecordType.RECORD_WEIGHT, 0, 0)).getErrorCode());
        assertEquals(log, m.getSqlInfoCount());
        // Reading one past the end returns null rather than throwing, which confirms that no
        // failing call logged anything.
        assertNull(m.getSqlInfo(log));
    }

    @Test
    public void tagEntriesAllergiesAndReminders() {
        int diaper = RecordType.RECORD_DIAPER.getCode();
        // "11" is stored twice, with one bracketed tag between. The duplicate is not added again
        // but moves to the end, leaving two entries.
        for (String content : new String[] { "11", "[ Blue ]", "11" })
            assertEquals(Result.OK, entry(baby, content).getErrorCode());
        List<RecordDraft> entries = m.getEntries(baby, diaper);
        assertEquals(2, entries.size());
        assertEquals("11", entries.get(1).content);   // stored again: moved last
        // Matches the two distinct contents, "[ Blue ]" and "11".
        assertEquals(2, m.getTagCount(baby, diaper));
        assertEquals(Result.OK, m.clearEntries(baby, diaper).getErrorCode());
        assertTrue(m.getEntries(baby, diaper).isEmpty());

        Contact a = new Contact(baby, "", "Peanuts", "rash");
        assertEquals(Result.OK, m.addAllergic(a).getErrorCode());
        // addAllergic assigns a non-empty allergyId, and the later update and delete calls go by
        // it.
        assertFalse(a.allergyId.isEmpty());
        a.title = "Egg";
        assertEquals(Result.OK, m.updateAllergic(a).getErrorCode());
        assertEquals("Egg", m.getAllergics(baby).get(0).title);
        assertEquals(Result.OK, m.deleteAllergic(a).getErrorCode());
        assertTrue(m.getAllergics(baby).isEmpty());
        // Once the allergy is deleted, its id is unknown, so the update reports NOT_FOUND.
        assertEquals(Result.NOT_FOUND, m.updateAllergic(a).getErrorCode());

        Reminder r = new Reminder();
        r.title = "Bottle";
        r.baseTime = 5000;
        // The repeat is built from a RepeatType code and read back as the same type, so the code
        // survives the round trip through the store.
        r.repeat = new RecordUtils.Repeat(RepeatType.EVERY_WEEK.getCode());
        r.recordType = RecordType.RECORD_BOTTLE;
        assertEquals(Result.OK, m.addReminder(baby, r).getErrorCode());
        Reminder back = m.getReminders(baby).get(0);
        assertEquals(r.reminderId, back.reminderId);
        assertEquals(RepeatType.EVERY_WEEK, back.repeat.getType());
        assertEquals(RecordType.RECORD_BOTTLE, back.recordType);
        back.title = "Night bottle";
        // A null repeat is stored and read back as RepeatType.NEVER rather than null.
        back.repeat = null;
        assertEquals(Result.OK, m.updateReminder(back).getErrorCode());
        Reminder edited = m.getReminder(r.reminderId);
        assertEquals("Night bottle", edited.title);
        assertEquals(RepeatType.NEVER, edited.repeat.getType());
        assertEquals(Result.OK, m.deleteReminder(r.reminderId).getErrorCode());
        assertNull(m.getReminder(r.reminderId));
        assertEquals(Result.NOT_FOUND, m.updateReminder(edited).getErrorCode());
    }

    @Test
    public void deletingBabyCascadesAndLogsUnderBabyList() {
        // A second baby whose record and photo must survive the first baby's deletion.
        String other = newBaby("Ben");
        record(baby, RecordType.RECORD_DIAPER, "/p/a.jpg");
        BabyRecord kept = record(other, RecordType.RECORD_DIAPER, "/p/b.jpg");
        entry(baby, "[ x ]");
        m.addAllergic(new Contact(baby, "", "Peanuts", ""));
        // An empty Reminder is enough to check that reminders are removed with the baby.
        m.addReminder(baby, new Reminder());

        // One call removes the baby together with its records, photos, tag entries, allergies and
        // reminders, while the other baby's data stays.
        assertEquals(Result.OK, m.deleteBaby(baby).getErrorCode());
        assertNull(m.getBaby(baby));
        assertTrue(m.listRecords(baby).isEmpty());
        assertTrue(m.getPhotos(baby).isEmpty());
        assertTrue(m.getEntries(baby, RecordType.RECORD_DIAPER.getCode()).isEmpty());
        assertTrue(m.getAllergics(baby).isEmpty());
        assertTrue(m.getReminders(baby).isEmpty());
        assertEquals(kept.recordId, m.listRecords(other).get(0).recordId);
        assertEquals(1, m.getPhotos(other).size());
        assertEquals(Result.NOT_FOUND, m.deleteBaby(baby).getErrorCode());

        // The baby's own statement sits on the baby list: only deleteBabySql removes it.
        String sql = lastSql();
        // The newest log entry is the baby's own DELETE statement.
        assertTrue(sql.startsWith("DELETE FROM baby"));
        int log = m.getSqlInfoCount();
        m.deleteOperationSql(sql);
        // The count is unchanged: deleteOperationSql does not remove a statement held on the baby
        // list.
        assertEquals(log, m.getSqlInfoCount());
        m.deleteBabySql(sql);
        assertEquals(log - 1, m.getSqlInfoCount());
    }

    @Test
    public void logBeforeTempBabyLeavesTheTempBabyOut() {
        // One record for AppConfig.testBabyId and then one for the real baby, logged in that
        // order.
        record(AppConfig.testBabyId, RecordType.RECORD_NOTE);
        record(baby, RecordType.RECORD_NOTE);
        List<SqlInfo> out = new ArrayList<>();
        // out receives a strict subset of the log that holds no statement mentioning testBabyId.
        // It ends with the real baby's record, even though that was logged after the test baby's
        // record.
        m.loadSqlInfosBeforeTempBaby(out);
        assertTrue(m.getSqlInfoCount() > out.size());
        for (SqlInfo info : out)
            assertFalse(info.getSql().contains(AppConfig.testBabyId));
        assertTrue(out.get(out.size() - 1).getSql().contains(baby));
    }

    private static SqlInfo info(String sql, long time) {
        SqlInfo i = new SqlInfo();
        // Each patch entry carries the current DB_VERSION, a time and the statement text.
        i.setDbVersion(BabyManager.DB_VERSION);
        i.setTime(time);
        i.setSql(sql);
        return i;
    }

    @Test
    public void patchIsAppliedOnceAndOwnStatementsLeaveTheLog() {
        int log = m.getSqlInfoCount();
        List<SqlInfo> patch = new ArrayList<>();
        patch.add(info("INSERT INTO baby (id2, name, gender, bloodType, birthTime) VALUES ('P1', 'Pat', 0, 0, 0)", 1));
        patch.add(m.getSqlInfo(log - 1));   // the statement that added Ann, back from the cloud
        // Runs both statements and records "patch-1" as applied.
        assertEquals(SyncResult.SUCCESS, m.updateCloudDb(patch, "patch-1"));
        assertEquals("Pat", m.getBaby("P1").name);   // babies reloaded
        assertEquals(log - 1, m.getSqlInfoCount());   // patch statements are not logged; Ann's left the log
        assertTrue(m.isPatchApplied("patch-1"));

        // P1 is deleted and the same patch id is sent again. It reports SUCCESS but does not run,
        // so P1 stays gone.
        m.deleteBaby("P1");
        assertEquals(SyncResult.SUCCESS, m.updateCloudDb(patch, "patch-1"));
        assertNull(m.getBaby("P1"));

        List<SqlInfo> broken = new ArrayList<>();
        broken.add(info("INSERT INTO nosuchtable VALUES (1)", 2));
        broken.add(info("UPDATE baby SET name = 'Anna' WHERE id2 = '" + baby + "'", 3));
        // The first statement fails on a missing table, yet the second still runs. The result is
        // FAILED, and the id is still marked applied, so a resend would be skipped as "patch-1"
        // was.
        assertEquals(SyncResult.FAILED, m.updateCloudDb(broken, "patch-2"));
        assertEquals("Anna", m.getBaby(baby).name);
        assertTrue(m.isPatchApplied("patch-2"));
    }
}
