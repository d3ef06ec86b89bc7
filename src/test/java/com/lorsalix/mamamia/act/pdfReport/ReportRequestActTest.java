/*
 * Tests the report request screen and the PDF it leads to. Records are stored first, then filters
 * and sort order are set by clicking the request screen. Two download questions are answered,
 * fonts first and then PDF libraries, before ReportingAndReadAct writes the report. The PDF is
 * read back with iText's text extractor to check its pages, summary lines, detail order and
 * contents links. startWithServer, confirmDownload and awaitStarted are package-visible helpers
 * that the folder tests reuse. The third test only reads the static filter selections of the
 * request screen, so it starts no server.
 */
package com.lorsalix.mamamia.act.pdfReport;

import static com.lorsalix.mamamia.act.dailyGraph.DailyGraphActTest.await;
import static com.lorsalix.mamamia.act.dailyGraph.DailyGraphActTest.clickMenu;
import static com.lorsalix.mamamia.act.dailyGraph.DailyGraphActTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.FilteredTextRenderListener;
import com.itextpdf.text.pdf.parser.LocationTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RegionTextRenderFilter;
import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.BabyManager;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.RecordUtils.RecordType;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.AppStartTest;
import com.lorsalix.mamamia.act.MainAct;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportRequestActTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private StandIn server;

    /** Starts the app and points its downloads at the file server stand-in. */
    static MainAct startWithServer(StandIn server) {
        MainAct main = AppStartTest.start();
        // Copies each setting the server reports into SettingsStore, and only then runs
        // AppConfig.init, so init sees these values.
        for (Map.Entry<String, String> e : server.appSettings().entrySet()) {
            SettingsStore.getInstance().setString(e.getKey(), e.getValue());
        }
        AppConfig.init(AppMain.getInstance());
        return main;
    }

    static void addRecord(RecordType type, int daysAgo, float value, String tag, String note) {
        // The start time is daysAgo whole days, 86,400,000 ms each, before now. The end time is
        // -1, and the tests pass a value of -1 for a record without one.
        long start = System.currentTimeMillis() - daysAgo * 86400000L;
        RecordUtils.BabyRecord r = new RecordUtils.BabyRecord(SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1"), null, type, start, -1);
        r.value = value;
        r.tag = tag;
        r.note = note;
        AppMain.getInstance().getCacheManager().addRecord(r);
        // A tagged record also stores a draft keyed by the baby id and type, holding the tag as
        // its content; the tests then find the tag in the request screen's filter list.
        if (tag != null) {
            RecordUtils.RecordDraft d = new RecordUtils.RecordDraft();
            d.title = r.babyId;
            d.recordType = type;
            d.content = tag;
            AppMain.getInstance().getCacheManager().addEntry(d);
        }
    }

    /** Answers yes to the download question shown last. */
    static void confirmDownload() {
        // Throws if no dialog has been shown or the latest one has no yes button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_yes).performClick();
    }

    /** Waits for the activity to start cls; other started screens are skipped. */
    static Intent awaitStarted(Activity activity, Class<?> cls) throws InterruptedException {
        // A one-element array lets the lambda keep the match. Other started activities are
        // dequeued and dropped until cls appears or await times out.
        final Intent[] found = new Intent[1];
        await(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null) {
                found[0] = next.getComponent().getClassName().equals(cls.getName()) ? next : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Five records: two weights, one sleep and two tagged milestones. Four are from the last few
     * days, and one weight is 40 days back, outside the report range. Sleep and the Waves tag are
     * then filtered out, and oldest-first order is chosen.
     */
    @Test
    public void reportDownloadsFontsAndLibsThenWritesAndShowsThePdf() throws Exception {
        server = StandIn.start(0, temp.newFolder("store"), temp.newFolder("files"));
        MainAct main = startWithServer(server);
        addRecord(RecordType.RECORD_WEIGHT, 1, 4.2f, null, "weighed at clinic");
        addRecord(RecordType.RECORD_SLEEP, 2, -1, null, "nap in pram");
        addRecord(RecordType.RECORD_MILESTONE, 3, -1, "[ Sits up ]", "sat alone");
        addRecord(RecordType.RECORD_MILESTONE, 4, -1, "[ Waves ]", "waved bye");
        addRecord(RecordType.RECORD_WEIGHT, 40, 3.1f, null, "before the range");

        clickMenu(main, R.string.act_report);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        final ReportRequestAct request = Robolectric.buildActivity(ReportRequestAct.class, intent).setup().get();
        // Leave out one category and one tag of another.
        findText(request.findViewById(R.id.filterLayout), request.getString(R.string.record_sleep)).performClick();
        findText(request.findViewById(R.id.filterLayout), "[ Waves ]").performClick();
        // Oldest first.
        request.findViewById(R.id.l2earSBox).performClick();

        // rightLayout asks for the report; the first confirmed download fetches the fonts.
        request.findViewById(R.id.rightLayout).performClick();
        confirmDownload();
        // The second question appears only after the font download ends, so the test waits for a
        // showing dialog that has a yes button.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_yes) != null);
        // Each font file must be larger than 100,000 bytes.
        assertTrue(new File(AppConfig.sansFontPath).length() > 100000);
        assertTrue(new File(AppConfig.huakangFontPath).length() > 100000);
        // The second confirmation fetches the PDF libraries and leads to ReportingAndReadAct.
        confirmDownload();
        Intent reporting = awaitStarted(request, ReportingAndReadAct.class);
        assertTrue(AppConfig.isLibInstalled("libjniPdfium.so") && AppConfig.isLibInstalled("libmodpdfium.so"));
        final ReportingAndReadAct report = Robolectric.buildActivity(ReportingAndReadAct.class, reporting).setup().get();
        // The PDF view turns visible once the report is written.
        await(() -> report.findViewById(R.id.pdfView).getVisibility() == View.VISIBLE);

        // The milestone pie chart drawn for the report: almost all of it the not-complete slice.
        Bitmap chart = ReportingAndReadAct.getChartBitmap();
        // Samples the point 20 px right of and below the chart's centre.
        assertEquals(0xff2e578c, chart.getPixel(chart.getWidth() / 2 + 20, chart.getHeight() / 2 + 20));
        assertTrue(report.findViewById(R.id.progressLayout) == null && report.findViewById(R.id.rightLayout).isShown());
        // Exactly one PDF is in the report directory.
        File[] pdfs = new File(AppConfig.reportDirectory).listFiles();
        assertEquals(1, pdfs.length);
        PdfReader reader = new PdfReader(pdfs[0].getPath());
        // Cover, contents, two summary pages, one of details and the closing page.
        assertEquals(6, reader.getNumberOfPages());
        String cover = PdfTextExtractor.getTextFromPage(reader, 1);
        assertTrue(cover, cover.contains("My baby's Growth Report") && cover.contains("My baby (Girl)"));
        String summary = PdfTextExtractor.getTextFromPage(reader, 3) + PdfTextExtractor.getTextFromPage(reader, 4);
        // Weight counts one record in range with value 4.2, so the 40-day-old weight was left out.
        // The filtered-out sleep counts 0.
        assertTrue(summary, summary.contains("Weight 1 4.2") && summary.contains("Sleep 0") && summary.contains("Milestone 1/315"));
        String details = PdfTextExtractor.getTextFromPage(reader, 5);
        // Oldest first: the 3-day-old milestone's note comes before the 1-day-old weight's note.
        assertTrue(details, details.indexOf("sat alone") >= 0 && details.indexOf("sat alone") < details.indexOf("weighed at clinic"));
        // The filtered category, the filtered tag and the out-of-range record each leave no note
        // in the details.
        assertFalse(details, details.contains("nap in pram") || details.contains("waved bye") || details.contains("before the range"));

        // The same report made in Chinese holds its Chinese texts.
        SettingsStore.getInstance().setString("LANGUAGE", "zh");
        // Deleting the English PDF means the only file listed afterwards is the new report.
        assertTrue(pdfs[0].delete());
        // Built from the same intent, so the language setting is the only difference.
        final ReportingAndReadAct zh = Robolectric.buildActivity(ReportingAndReadAct.class, reporting).setup().get();
        await(() -> zh.findViewById(R.id.pdfView).getVisibility() == View.VISIBLE);
        File zhPdf = new File(AppConfig.reportDirectory).listFiles()[0];
        String zhSummary = PdfTextExtractor.getTextFromPage(new PdfReader(zhPdf.getPath()), 3);
        assertTrue(zhSummary, zhSummary.contains("体重"));

        // Opening a report from the folder closes this screen.
        report.findViewById(R.id.rightLayout).performClick();
        // The folder is opened for a result with a non-negative request code, and a RESULT_OK
        // reply finishes the report screen.
        ShadowActivity.IntentForResult folder = shadowOf(report).getNextStartedActivityForResult();
        assertTrue(folder.requestCode >= 0);
        shadowOf(report).receiveResult(folder.intent, Activity.RESULT_OK, null);
        assertTrue(report.isFinishing());
    }

    /**
     * Five weights from 1 to 5 days old; the second and fourth have the value -1. No filter is
     * changed, so all five are in the report.
     */
    @Test
    public void reportRangesSkipRecordsWithoutValueAndContentsLinksReachTheirPages() throws Exception {
        server = StandIn.start(0, temp.newFolder("store"), temp.newFolder("files"));
        MainAct main = startWithServer(server);
        // The smallest weight lies between weights without a value, whichever way the records are read.
        addRecord(RecordType.RECORD_WEIGHT, 1, 4.2f, null, null);
        addRecord(RecordType.RECORD_WEIGHT, 2, -1, null, null);
        addRecord(RecordType.RECORD_WEIGHT, 3, 3.5f, null, null);
        addRecord(RecordType.RECORD_WEIGHT, 4, -1, null, null);
        addRecord(RecordType.RECORD_WEIGHT, 5, 4.0f, null, null);

        clickMenu(main, R.string.act_report);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ReportRequestAct request = Robolectric.buildActivity(ReportRequestAct.class, intent).setup().get();
        request.findViewById(R.id.rightLayout).performClick();
        confirmDownload();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_yes) != null);
        confirmDownload();
        Intent reporting = awaitStarted(request, ReportingAndReadAct.class);
        final ReportingAndReadAct report = Robolectric.buildActivity(ReportingAndReadAct.class, reporting).setup().get();
        await(() -> report.findViewById(R.id.pdfView).getVisibility() == View.VISIBLE);

        PdfReader reader = new PdfReader(new File(AppConfig.reportDirectory).listFiles()[0].getPath());
        String summary = PdfTextExtractor.getTextFromPage(reader, 3) + PdfTextExtractor.getTextFromPage(reader, 4);
        // The count of 5 includes the two records without a value, while the range 3.5 - 4.2 comes
        // only from the three values.
        assertTrue(summary, summary.contains("Weight 5 3.5 - 4.2"));

        // Each page number in the contents links to the page that prints that number; the cover
        // and the contents come before page 1.
        PdfArray links = reader.getPageN(2).getAsArray(PdfName.ANNOTS);
        // PDF page 2 is the contents page, and at least three link annotations are expected on it.
        assertTrue(links != null && links.size() >= 3);
        for (int i = 0; i < links.size(); i++) {
            PdfDictionary link = links.getAsDict(i);
            // The link's destination is either an explicit array or a name, which is looked up
            // among the named destinations.
            PdfObject target = PdfReader.getPdfObject(link.getAsDict(PdfName.A).get(PdfName.D));
            if (target.isString()) {
                target = PdfReader.getPdfObject(reader.getNamedDestinationFromStrings().get(target.toString()));
            }
            assertTrue("link to " + target, target != null && target.isArray());
            PdfArray dest = (PdfArray) target;
            // Counts pages from 1 until the page's object number matches the destination's first
            // entry, the page reference.
            int page = 1;
            while (reader.getPageOrigRef(page).getNumber() != dest.getAsIndirectObject(0).getNumber()) {
                page++;
            }
            // Extracts only the text inside the link's rectangle on the contents page.
            String number = PdfTextExtractor.getTextFromPage(reader, 2, new FilteredTextRenderListener(new LocationTextExtractionStrategy(),
                    new RegionTextRenderFilter(PdfReader.getNormalizedRectangle(link.getAsArray(PdfName.RECT)))));
            // Printed page numbers are the PDF page number minus 2; for example, a link to PDF
            // page 3 must read "1".
            assertEquals(String.valueOf(page - 2), number.trim());
        }
    }

    @Test
    public void aTagPickedUnderAnUncheckedCategoryTakesTheCategoryIntoTheReport() throws Exception {
        // Nothing is downloaded here, so the plain app start is enough.
        MainAct main = AppStartTest.start();
        addRecord(RecordType.RECORD_MILESTONE, 3, -1, "[ Sits up ]", "sat alone");
        addRecord(RecordType.RECORD_MILESTONE, 4, -1, "[ Waves ]", "waved bye");

        clickMenu(main, R.string.act_report);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ReportRequestAct request = Robolectric.buildActivity(ReportRequestAct.class, intent).setup().get();
        // Unticks the milestone category, then ticks one of its tags.
        findText(request.findViewById(R.id.filterLayout), request.getString(R.string.record_milestone)).performClick();
        findText(request.findViewById(R.id.filterLayout), "[ Waves ]").performClick();
        // What the report reads: the category is on again, with the one tag picked.
        assertTrue(ReportRequestAct.getSelectedBasicFilters().contains(RecordType.RECORD_MILESTONE));
        // The selections are read through static getters, without the activity instance.
        assertEquals(Collections.singletonList("[ Waves ]"), ReportRequestAct.getSelectedAdvFilters().get(RecordType.RECORD_MILESTONE));
    }
}
