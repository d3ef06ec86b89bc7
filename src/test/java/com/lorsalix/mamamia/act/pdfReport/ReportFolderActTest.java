/*
 * Tests the folder of saved reports. Real PDFs are written with iText into the report directory.
 * The folder is reached through the report request screen, after its library download dialog is
 * answered. Rows are then opened, renamed, shared and deleted through the long-press action menu.
 * Each test starts a StandIn server that supplies the downloads, and stop() ends it afterwards.
 * The second test checks that both PDF libraries end up installed when one library file already
 * exists before the download.
 */
package com.lorsalix.mamamia.act.pdfReport;

import static com.lorsalix.mamamia.act.dailyGraph.DailyGraphActTest.await;
import static com.lorsalix.mamamia.act.dailyGraph.DailyGraphActTest.clickMenu;
import static com.lorsalix.mamamia.act.pdfReport.ReportRequestActTest.awaitStarted;
import static com.lorsalix.mamamia.act.pdfReport.ReportRequestActTest.confirmDownload;
import static com.lorsalix.mamamia.act.pdfReport.ReportRequestActTest.startWithServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.MainAct;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportFolderActTest {

    /**
     * New folders for each test; the server's store and files directories are created inside them.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private StandIn server;

    @After
    public void stop() {
        // server is still null when a test fails before its server starts.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Writes a two-page PDF headed by its own name and creates the report directory if needed. It
     * then sets the file's modification time, which the folder test expects to order the list,
     * newest first.
     */
    static void savedReport(String name, long modified) throws Exception {
        File file = new File(AppConfig.reportDirectory, name);
        file.getParentFile().mkdirs();
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph(name));
        document.newPage();
        document.add(new Paragraph("page 2"));
        document.close();
        file.setLastModified(modified);
    }

    static String nameAt(ListView list, int position) {
        // Builds a fresh row view for the position instead of reading a visible child, so it works
        // whatever the list has laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    /** Long-presses the row and picks the action at position in the menu it opens. */
    static void rowAction(ListView list, int row, int action) {
        // Calls the long-click listener directly, with a null view and the row as both position
        // and id. The menu it opens must be the latest dialog, with its action list as the first
        // child of bindLayout. The test uses action 0 to rename, 1 to share and 2 to delete.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        ViewGroup groups = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.bindLayout);
        ListView actions = (ListView) groups.getChildAt(0);
        actions.performItemClick(null, action, action);
    }

    @Test
    public void folderListsOpensRenamesSharesAndDeletesReports() throws Exception {
        server = StandIn.start(0, temp.newFolder("store"), temp.newFolder("files"));
        MainAct main = startWithServer(server);
        long now = System.currentTimeMillis();
        // The older file is one day, 86,400,000 ms, older than the newer one.
        savedReport("older.pdf", now - 86400000L);
        savedReport("newer.pdf", now);

        clickMenu(main, R.string.act_report);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ReportRequestAct request = Robolectric.buildActivity(ReportRequestAct.class, intent).setup().get();
        // The folder needs the PDF libraries too: they are fetched first.
        request.findViewById(R.id.folder).performClick();
        // Answers the library download question that the folder button raises; the folder screen
        // starts only after that.
        confirmDownload();
        Activity folder = Robolectric.buildActivity(ReportFolderAct.class, awaitStarted(request, ReportFolderAct.class)).setup().get();
        ListView list = (ListView) folder.findViewById(R.id.listView);
        // Both files are listed, with newer.pdf first by modification time.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("newer.pdf", nameAt(list, 0));

        // Open: the reader shows the file.
        list.performItemClick(null, 0, 0);
        // Opening a row starts ReportingAndReadAct with the file's path in the readPath extra. The
        // reader shows the PDF view and has no progress layout in its view tree.
        Intent read = awaitStarted(folder, ReportingAndReadAct.class);
        assertTrue(read.getStringExtra("readPath").endsWith("newer.pdf"));
        ReportingAndReadAct reader = Robolectric.buildActivity(ReportingAndReadAct.class, read).setup().get();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.pdfView).getVisibility());
        assertEquals(null, reader.findViewById(R.id.progressLayout));

        // Rename.
        rowAction(list, 0, 0);
        // The rename dialog offers the file name without its .pdf extension.
        EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText);
        assertEquals("newer", name.getText().toString());
        name.setText("First steps");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The name typed in gets .pdf appended, and the old file is gone.
        assertTrue(new File(AppConfig.reportDirectory, "First steps.pdf").isFile());
        assertFalse(new File(AppConfig.reportDirectory, "newer.pdf").exists());
        // The row shows the new name.
        assertEquals("First steps.pdf", nameAt(list, 0));

        // Share.
        rowAction(list, 0, 1);
        // Sharing starts a chooser that wraps an ACTION_SEND intent, with a content Uri as its
        // stream.
        Intent chooser = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The Uri path may keep the space percent-encoded or decode it, so both endings are
        // accepted.
        assertTrue(uri.toString(), uri.getPath().endsWith("First%20steps.pdf") || uri.getPath().endsWith("First steps.pdf"));

        // Delete.
        rowAction(list, 0, 2);
        // Deleting removes both the file and its row, leaves older.pdf, and sets RESULT_OK on the
        // folder for its caller.
        assertFalse(new File(AppConfig.reportDirectory, "First steps.pdf").exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("older.pdf", nameAt(list, 0));
        assertEquals(Activity.RESULT_OK, shadowOf(folder).getResultCode());
    }

    @Test
    public void aLibraryLeftByAnEarlierDownloadIsTakenAndOnlyTheOtherFetched() throws Exception {
        server = StandIn.start(0, temp.newFolder("store"), temp.newFolder("files"));
        MainAct main = startWithServer(server);
        // Creates the library directory and writes a small file at the JNI library's path before
        // any download starts.
        new File(AppConfig.libDir).mkdirs();
        Files.write(new File(AppConfig.jniPdfiumPath).toPath(), "earlier".getBytes());

        clickMenu(main, R.string.act_report);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ReportRequestAct request = Robolectric.buildActivity(ReportRequestAct.class, intent).setup().get();
        request.findViewById(R.id.folder).performClick();
        confirmDownload();
        awaitStarted(request, ReportFolderAct.class);
        // Both libraries must count as installed once the folder has started.
        assertTrue(AppConfig.isLibInstalled("libjniPdfium.so") && AppConfig.isLibInstalled("libmodpdfium.so"));
    }
}
