/*
 * Checks RecordUtils helpers under Robolectric: account input validation, reminder recurrence,
 * PhotoAttachment as a map key, error text for server codes, the home-list record filter driven by
 * SettingsStore, and duration and age formatting. Expected strings are assembled from the app's
 * own string resources, so the tests fix the numbers and the order of units, not the unit text.
 */
package com.lorsalix.mamamia;

import static org.junit.Assert.*;

import android.content.Context;

import com.lorsalix.mamamia.RecordUtils.BabyRecord;
import com.lorsalix.mamamia.RecordUtils.RecordDraft;
import com.lorsalix.mamamia.RecordUtils.RecordType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The rules the account screens and the home list rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecordUtilsTest {

    /**
     * The application object serves as the Context for string resources.
     */
    private final Context ctx = AppMain.getInstance();

    private String s(int id) {
        return ctx.getString(id);
    }

    @Test
    public void accountInputChecks() {
        // Eleven digits starting with 1 pass; twelve digits, a bad second digit or null fail.
        assertTrue(RecordUtils.isValidPhoneNumber("13812345678"));
        assertFalse(RecordUtils.isValidPhoneNumber("12812345678"));   // second digit not 3/4/5/7/8
        assertFalse(RecordUtils.isValidPhoneNumber("138123456789"));
        assertFalse(RecordUtils.isValidPhoneNumber(null));

        // Exactly six decimal digits are required, and a leading zero counts as one.
        assertTrue(RecordUtils.isSixDigitCode("012345"));
        assertFalse(RecordUtils.isSixDigitCode("12345"));
        assertFalse(RecordUtils.isSixDigitCode("12345a"));

        // Eight characters pass, while seven and 25 fail, so the accepted length has an upper
        // bound between 8 and 24.
        assertTrue(RecordUtils.isValidPassword("12345678"));
        assertFalse(RecordUtils.isValidPassword("1234567"));
        assertFalse(RecordUtils.isValidPassword("1234567890123456789012345"));
        assertFalse(RecordUtils.isValidPassword(null));
    }

    @Test
    public void pastReminderWithZeroHourPeriodHasNoNextTime() throws Exception {
        RecordUtils.Reminder r = new RecordUtils.Reminder();
        r.baseTime = System.currentTimeMillis() - 3 * 3600000L;
        // A repeat code of 0 gives a zero-hour period. Stepping from a base three hours in the
        // past never passes now, so the expected answer is -1.
        r.repeat = new RecordUtils.Repeat(0);
        // On its own thread, so that a hang fails the test instead of the run.
        FutureTask<Long> next = new FutureTask<>(r::nextOccurrence);
        Thread worker = new Thread(next);
        // A daemon thread, so a thread still stuck after the timeout does not keep the JVM alive.
        worker.setDaemon(true);
        worker.start();
        assertEquals(-1L, (long) next.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void photoMapFindsReplacesAndRemovesItsKeys() {
        // A TreeMap finds keys through PhotoAttachment's ordering, so two instances with the same
        // path must compare equal.
        Map<RecordUtils.PhotoAttachment, Long> photos = new TreeMap<>();
        for (String p : new String[]{"/p/a.jpg", "/p/b.jpg", "/p/c.jpg"})
            photos.put(new RecordUtils.PhotoAttachment(p), -1L);
        // Same path as the first key, so this replaces its value and the size stays 3.
        photos.put(new RecordUtils.PhotoAttachment("/p/a.jpg"), 7L);
        assertEquals(3, photos.size());
        assertEquals(7L, (long) photos.get(new RecordUtils.PhotoAttachment("/p/a.jpg")));
        assertEquals(-1L, (long) photos.remove(new RecordUtils.PhotoAttachment("/p/b.jpg")));
        assertEquals(2, photos.size());
    }

    @Test
    public void serverCodesMapToTheirTextElseTheGeneralFailure() {
        // The resource id is looked up by name in the app's string resources.
        int known = ctx.getResources().getIdentifier("error_code_4003", "string", ctx.getPackageName());
        assertEquals(s(known), RecordUtils.getErrorMessage(4003));
        // Unknown codes, positive or negative, fall back to account_sync_fail_alert2.
        assertEquals(s(R.string.account_sync_fail_alert2), RecordUtils.getErrorMessage(987654));
        assertEquals(s(R.string.account_sync_fail_alert2), RecordUtils.getErrorMessage(-1));
    }

    private static BabyRecord rec(RecordType type, long start, String tag) {
        BabyRecord r = new BabyRecord("B", "r", type, start, start);
        // Marked done, so the record is subject to the filter.
        r.isDone = true;
        r.tag = tag;
        return r;
    }

    @Test
    public void recordFilterBranches() {
        AppMain.getInstance().ensureDirectories();   // opens the store, as LoadingAct does
        List<RecordType> types = Arrays.asList(RecordType.RECORD_DIAPER, RecordType.RECORD_WEIGHT);
        Map<RecordType, ArrayList<String>> tags = new HashMap<>();
        tags.put(RecordType.RECORD_DIAPER, new ArrayList<>(Collections.singletonList("wet")));
        SettingsStore settings = SettingsStore.getInstance();
        BabyRecord sleep = rec(RecordType.RECORD_SLEEP, 500, null);

        // Filter off: everything shows.
        assertTrue(RecordUtils.matchesRecordFilter(types, tags, "B", sleep));

        // With this setting on, the filter applies: sleep is not among the chosen types, so it is
        // hidden.
        settings.setBoolean("RESET_RECORD_FILTER_AT_REOPEN", true);
        assertFalse(RecordUtils.matchesRecordFilter(types, tags, "B", sleep));
        sleep.isDone = false;   // a running record always shows
        assertTrue(RecordUtils.matchesRecordFilter(types, tags, "B", sleep));
        assertTrue(RecordUtils.matchesRecordFilter(types, tags, "B", rec(RecordType.RECORD_WEIGHT, 500, null)));   // no tag list for the type
        assertTrue(RecordUtils.matchesRecordFilter(types, tags, "B", rec(RecordType.RECORD_DIAPER, 500, "wet")));
        BabyRecord dry = rec(RecordType.RECORD_DIAPER, 500, "dry");
        // Diaper has a tag list for this baby, and "dry" is not in it.
        assertFalse(RecordUtils.matchesRecordFilter(types, tags, "B", dry));

        // A tag list as long as the baby's stored tags counts as all tags.
        RecordDraft d = new RecordDraft();
        d.title = "B";
        d.recordType = RecordType.RECORD_DIAPER;
        d.content = "wet";
        AppMain.getInstance().getCacheManager().addEntry(d);
        // Baby "B" now has one stored diaper tag and the list holds one, so "dry" passes.
        assertTrue(RecordUtils.matchesRecordFilter(types, tags, "B", dry));
        AppMain.getInstance().getCacheManager().clearEntries("B", RecordType.RECORD_DIAPER.getCode());

        // Time range, both ends inclusive; inside it the types and tags still filter.
        settings.setString("RECORD_FILTER_TIME", "100-500");
        assertTrue(RecordUtils.matchesRecordFilter(types, tags, "B", rec(RecordType.RECORD_DIAPER, 100, "wet")));
        assertFalse(RecordUtils.matchesRecordFilter(types, tags, "B", rec(RecordType.RECORD_SLEEP, 100, null)));
        // dry fails again because clearEntries removed the stored tag. 100 and 500 are inside the
        // range, while 99 and 501 fall outside.
        assertFalse(RecordUtils.matchesRecordFilter(types, tags, "B", dry));
        assertFalse(RecordUtils.matchesRecordFilter(types, tags, "B", rec(RecordType.RECORD_DIAPER, 501, "wet")));
        assertFalse(RecordUtils.matchesRecordFilter(types, tags, "B", rec(RecordType.RECORD_DIAPER, 99, "wet")));
    }

    @Test
    public void durationShowsTheTwoLargestUnits() {
        String d = s(R.string.time_short_day), h = s(R.string.time_short_hour), m = s(R.string.time_short_minute), sec = s(R.string.time_short_second);
        long t = 1_000_000;
        // 90,061,000 ms is 1 day, 1 hour, 1 minute and 1 second; only the day and the hour are
        // shown.
        assertEquals("1" + d + "1" + h, RecordUtils.formatDuration(ctx, t, t + 90_061_000L));
        // 7,384,000 ms is 2 hours, 3 minutes and 4 seconds, which gives 2h3m.
        assertEquals("2" + h + "3" + m, RecordUtils.formatDuration(ctx, t, t + 7_384_000L));
        assertEquals("1" + m + "5" + sec, RecordUtils.formatDuration(ctx, t, t + 65_000));
        // A zero-length span still shows 0 seconds.
        assertEquals("0" + sec, RecordUtils.formatDuration(ctx, t, t));
    }

    private static long at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes minutes, seconds and milliseconds, so each time falls on an exact hour.
        // The 1-based month is converted to Calendar's 0-based month.
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void ageInYearsMonthsDaysOrHours() {
        String y = s(R.string.time_line_yearOld_year), mo = s(R.string.time_line_yearOld_month), d = s(R.string.time_line_yearOld_day);
        // 15 March 2020 to 20 May 2021 is 1 year, 2 months and 5 days.
        assertEquals("1" + y + "2" + mo + "5" + d, RecordUtils.formatAgeBetween(ctx, at(2020, 3, 15, 8), at(2021, 5, 20, 8)));
        // 20 March to 20 April is one month; April has 30 days, so 10 days remain, plus 10 gives
        // 20.
        assertEquals("1" + mo + "20" + d, RecordUtils.formatAgeBetween(ctx, at(2021, 3, 20, 8), at(2021, 5, 10, 8)));
        // 20 October to 20 January is 3 months; January has 31 days, so 11 days remain, plus 10
        // gives 21.
        assertEquals("3" + mo + "21" + d, RecordUtils.formatAgeBetween(ctx, at(2020, 10, 20, 8), at(2021, 2, 10, 8)));
        // The days borrowed come from the month before now: February 2021 has 28 days.
        assertEquals("11" + mo + "18" + d, RecordUtils.formatAgeBetween(ctx, at(2020, 3, 20, 8), at(2021, 3, 10, 8)));
        // Under a day the result is whole hours, and zero hours uses time_hour_less.
        assertEquals("3" + s(R.string.time_hour), RecordUtils.formatAgeBetween(ctx, at(2021, 3, 20, 8), at(2021, 3, 20, 11)));
        assertEquals(s(R.string.time_hour_less), RecordUtils.formatAgeBetween(ctx, at(2021, 3, 20, 8), at(2021, 3, 20, 8)));
    }
}
