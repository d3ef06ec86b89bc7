/*
 * Drives the report setup screen: it keeps the user's report filters and options in SettingsStore
 * and, on request, makes sure the PDF fonts and two native PDF libraries are present before
 * opening the report page or the report folder screen. Basic filters are one string set of
 * record-type ids under a single key, and advanced filters are one set of draft contents per tag
 * record type under keys built by getAdvFilterRecordKey. syncFilterSelections resets both to "all
 * selected" whenever initData runs. Missing files are downloaded on background threads to ".temp"
 * paths, moved to their final paths once complete, and then startReportOrDownload is called again.
 * openFolderPending carries a folder request across the library download.
 */
package com.lorsalix.mamamia.act.pdfReport;

import android.content.Intent;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.RecordUtils.Task;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.sync.FileUtils;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIRadioGroup;
import com.lorsalix.mamamia.uiCustomVs.view.other.UISwitchCheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ReportRequestAct extends BaseAct
{
    /**
     * Builds one settings key per tag record type from the RecordType name, so each type keeps its
     * own set of selected draft contents; every advanced-filter read and write in this class goes
     * through this key.
     */
    public static String getAdvFilterRecordKey(int recordType)
    {
        return "KEY_REPORT_SELECTED_ADV_FILTER_RECORD_" + RecordUtils.toRecordType(recordType).name();
    }

    /**
     * Returns the types whose decimal id string is in the basic filter set, in the order of
     * RecordUtils.recordNames. For example, if the set holds "3" and recordNames contains 3,
     * toRecordType(3) is added. An absent key reads as an empty set, which gives an empty list.
     */
    public static List<RecordUtils.RecordType> getSelectedBasicFilters()
    {
        List<RecordUtils.RecordType> ret = new ArrayList<>();
        for(int recordType : RecordUtils.recordNames)
        {
            Set<String> recordSet = SettingsStore.getInstance().getStringSet("KEY_REPORT_SELECTED_BASIC_FILTER_RECORD_STR_IDS", new HashSet<String>());
            if(recordSet.contains(String.valueOf(recordType)))
                ret.add(RecordUtils.toRecordType(recordType));
        }

        return ret;
    }

    /**
     * Collects every non-empty advanced selection into a TreeMap, so entries come back sorted by
     * the RecordType key's natural ordering. Types with nothing selected are left out, so an empty
     * map means no advanced selection at all.
     */
    public static Map<RecordUtils.RecordType, ArrayList<String>> getSelectedAdvFilters()
    {
        Map<RecordUtils.RecordType, ArrayList<String>> ret = new TreeMap<>();
        for(int recordType : RecordUtils.tagRecordNames)
        {
            ArrayList<String> recordList = new ArrayList<>();
            Set<String> recordSet = SettingsStore.getInstance().getStringSet(getAdvFilterRecordKey(recordType), new HashSet<String>());
            Iterator<String> it = recordSet.iterator();

            while (it.hasNext())
            {
                String record = it.next();
                recordList.add(record);
            }

            // An empty list is not stored, so callers can treat a missing key as "no tags of this
            // type chosen".
            if(recordList.size() > 0)
                ret.put(RecordUtils.toRecordType(recordType), recordList);
        }

        return ret;
    }

    /**
     * Single point where every flow continues once the fonts are present. When checkPdfLibs
     * reports both libraries ready, it opens the folder screen if the folder row started the flow,
     * and otherwise the reporting page. When a library is missing, it asks to download it. After a
     * library download reaches 100%, updateProgress calls this method again, and checkPdfLibs then
     * installs the freshly downloaded files.
     */
    private void startReportOrDownload()
    {
        Pair<Boolean,String[]> checkResult = checkPdfLibs();

        if(checkResult.first)
        {
            if(openFolderPending)
            {
                // The flag is cleared before leaving, so a later Begin click opens the report
                // rather than the folder.
                openFolderPending = false;
                startActivity(new Intent(this, ReportFolderAct.class));
            }
            else
                openReportingPage();
        }
        else
        {
            downloadPdfLibs(checkResult.second);
        }
    }

    /**
     * For each library that AppConfig does not report as installed, it copies a previously
     * downloaded file from its download path into the private "libs" directory. If that file is
     * absent or the copy fails, it puts the library's URL in its slot instead (slot 0 is the jni
     * library, slot 1 the mod library). The Boolean is true only when both slots stay null.
     * Example: jni installed and mod file absent gives (false, {null, modUrl}).
     */
    private Pair<Boolean,String[]> checkPdfLibs()
    {
        // A ".temp" file is moved to the final path only when its download reports completion, so
        // one found here comes from an unfinished download and is removed before any new attempt.
        File jniFileTemp = new File(AppConfig.jniPdfiumPath + ".temp");
        File modFileTemp = new File(AppConfig.modPdfiumPath + ".temp");
        if(jniFileTemp.exists())
            jniFileTemp.delete();
        if(modFileTemp.exists())
            modFileTemp.delete();

        // Context.getDir creates the directory if it does not exist yet, so the copy target is
        // always a directory.
        File libsDir = AppMain.getInstance().getDir("libs", MODE_PRIVATE);
        boolean isJniInstalled = AppConfig.isLibInstalled("libjniPdfium.so");
        boolean isModInstalled = AppConfig.isLibInstalled("libmodpdfium.so");
        String urls[] = { null, null };
        if(!isJniInstalled)
        {
            File jniFile = new File(AppConfig.jniPdfiumPath);
            if(jniFile.exists())
            {
                if(!AppConfig.copyFile(jniFile.getAbsolutePath(), libsDir.getAbsolutePath()+ "/libjniPdfium.so"))
                    urls[0] = "https://com-lorsalix-public.oss-cn-shanghai.aliyuncs.com/product/MyBaby/res/jniLibs/libjniPdfium.so";
            }
            else
                urls[0] = "https://com-lorsalix-public.oss-cn-shanghai.aliyuncs.com/product/MyBaby/res/jniLibs/libjniPdfium.so";
        }
        if(!isModInstalled)
        {
            File modFile = new File(AppConfig.modPdfiumPath);
            if(modFile.exists())
            {
                if (!AppConfig.copyFile(modFile.getAbsolutePath(), libsDir.getAbsolutePath() + "/libmodpdfium.so"))
                    urls[1] = "https://com-lorsalix-public.oss-cn-shanghai.aliyuncs.com/product/MyBaby/res/jniLibs/libmodpdfium.so";
            }
            else
                urls[1] = "https://com-lorsalix-public.oss-cn-shanghai.aliyuncs.com/product/MyBaby/res/jniLibs/libmodpdfium.so";
        }

        boolean IsSuc = true;
        // A URL in either slot means at least one library still has to be downloaded.
        if(urls[0] != null || urls[1] != null)
            IsSuc = false;

        return new Pair<>(IsSuc, urls);
    }

    /**
     * Asks the user first; only the primary button starts any work. On confirm, a loading dialog
     * is shown, and a new thread creates AppConfig.libDir and calls AppConfig.downloadFile for
     * each non-null slot, writing to the library path plus ".temp". Cancel only records an event.
     */
    private void downloadPdfLibs(final String urls[])
    {
        DialogHelper.showNormalDialog(false, this,new DialogHelper.ConfirmCallback() {
            @Override
            public void onPrimary() {
                    AppMain.getInstance().getStatCollector().recordEvent("UI.Click.Select.ReportRequestAct.DownloadPDFJniDialog.OK");
                    final LoadingDialog loadingDialog = new LoadingDialog(ReportRequestAct.this);
                    loadingDialog.show();
                    loadingDialog.setProgressText( "0%" );
                    loadingDialog.setProgressValue(0);

                    // Directory creation and downloads run on a separate thread, and every dialog
                    // change is posted back through runOnUi.
                    new Thread()
                    {
                        public void run()
                        {
                            try
                            {
                                // The library download directory must exist before any ".temp"
                                // file is written; if mkdirs fails, the dialog closes with a
                                // failure toast and nothing is downloaded.
                                File file = new File(AppConfig.libDir);
                                if ( !file.exists() )
                                {
                                    if ( !file.mkdirs() )
                                    {
                                        showDownloadFailed(loadingDialog);
                                        return;
                                    }
                                }

                                // A library that needs no download counts as complete.
                                final long[] totalSize = new long[] { urls[0] == null ? 0 : -1, urls[1] == null ? 0 : -1 };
                                // Downloaded sizes use the same scheme: -1 means no callback has
                                // arrived yet. updateProgress computes nothing while either array
                                // still holds -1. For example, with only the mod library needed,
                                // totals stay {0, -1} until its first callback fills in slot 1.
                                final long[] downloadedSize = new long[] { urls[0] == null ? 0 : -1, urls[1] == null ? 0 : -1 };
                                for(int i = 0; i < urls.length; ++i)
                                {
                                    if(urls[i] == null)
                                        continue;

                                    // Copied into an effectively final local so the anonymous
                                    // listeners below may capture the loop position.
                                    final int index = i;
                                    if(index == 0)
                                    {
                                        // The slot-0 listener records the file size on its first
                                        // callback, keeps the latest byte count, moves the ".temp"
                                        // file to jniPdfiumPath once current equals total, and
                                        // then reports combined progress.
                                        AppConfig.downloadFile("https://com-lorsalix-public.oss-cn-shanghai.aliyuncs.com/product/MyBaby/res/jniLibs/libjniPdfium.so",
                                                false, AppConfig.jniPdfiumPath + ".temp", new DownloadProgressListener(loadingDialog)
                                                {
                                                    @Override
                                                    public boolean onProgress(long currentSize, long fileSize)
                                                    {
                                                        // The total is taken only once; later callbacks keep
                                                        // the first value.
                                                        if(totalSize[0] == -1)
                                                            totalSize[0] = fileSize;

                                                        downloadedSize[0] = currentSize;

                                                        // The move happens on the download callback, before
                                                        // the UI task that calls startReportOrDownload, so
                                                        // checkPdfLibs then finds the file at jniPdfiumPath.
                                                        if(currentSize == fileSize)
                                                            FileUtils.moveFile(AppConfig.jniPdfiumPath + ".temp", AppConfig.jniPdfiumPath);

                                                        updateProgress(totalSize, downloadedSize);
                                                        return true;
                                                    }
                                                }, -1);
                                    }
                                    else
                                    {
                                        // Same listener shape for slot 1, writing modPdfiumPath
                                        // and updating index 1 of both shared arrays.
                                        AppConfig.downloadFile("https://com-lorsalix-public.oss-cn-shanghai.aliyuncs.com/product/MyBaby/res/jniLibs/libmodpdfium.so",
                                                false, AppConfig.modPdfiumPath + ".temp", new DownloadProgressListener(loadingDialog)
                                        {
                                            @Override
                                            public boolean onProgress(long currentSize, long fileSize)
                                            {
                                                if(totalSize[1] == -1)
                                                    totalSize[1] = fileSize;

                                                downloadedSize[1] = currentSize;

                                                if(currentSize == fileSize)
                                                    FileUtils.moveFile(AppConfig.modPdfiumPath + ".temp", AppConfig.modPdfiumPath);

                                                updateProgress(totalSize, downloadedSize);
                                                return true;
                                            }
                                        }, -1);
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                // Any exception from directory creation or downloadFile ends in
                                // the same dismiss-and-toast path as a listener failure.
                                showDownloadFailed(loadingDialog);
                            }
                        }
                    }.start();
                }

                @Override
                public void onSecondary() {
                    AppMain.getInstance().getStatCollector().recordEvent("UI.Click.Select.ReportRequestAct.DownloadPDFJniDialog.Cancel");
                }
            },getResources().getString(R.string.pdf_jnilib_lack_and_download), null);
    }

    /** Closes the loading dialog and tells that a download failed. */
    private void showDownloadFailed(final LoadingDialog loadingDialog)
    {
        // Posted to the UI thread because callers include the download thread and listener
        // callbacks. The isShowing check keeps a second failure report from dismissing a dialog
        // that is already gone.
        runOnUi(new Task()
        {
            @Override
            public void run()
            {
                if (loadingDialog.isShowing())
                    loadingDialog.dismiss();
                Toast.makeText(ReportRequestAct.this, getResources().getString(R.string.download_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Base for the two per-library listeners. It holds the shared loading dialog, routes
     * onDownloadFailed to showDownloadFailed, and offers updateProgress, which turns both
     * libraries' byte counts into one fraction. As an inner class it reaches the activity's
     * runOnUi, showDownloadFailed and startReportOrDownload.
     */
    private abstract class DownloadProgressListener extends AppConfig.DownloadListener
    {
        LoadingDialog loadingDialog;

        DownloadProgressListener(LoadingDialog ld)
        {
            loadingDialog = ld;
        }

        @Override
        public void onDownloadFailed(int errCode)
        {
            showDownloadFailed(loadingDialog);
        }

        /**
         * Waits until every total and every downloaded size is known, then divides the summed
         * bytes by the summed totals. Example: totals {0, 2000} and downloaded {0, 500} give 0.25.
         * Exactly 1.0 closes the dialog and re-enters startReportOrDownload; any other value only
         * updates the percentage text.
         */
        public void updateProgress(final long[] totalSize, final long downloadedSize[])
        {
            boolean isEvaluate = true;
            // A -1 total means that library has sent no callback yet, so a combined fraction would
            // be meaningless.
            for(long ts : totalSize)
            {
                if(ts == -1)
                    isEvaluate = false;
            }

            if(isEvaluate)
            {
                for(long ds : downloadedSize)
                {
                    if(ds == -1)
                        isEvaluate = false;
                }
            }

            if(isEvaluate)
            {
                float downloadedTotal = 0.0f;
                for(long ds : downloadedSize)
                    downloadedTotal += ds;

                float sizeTotal = 0.0f;
                for(long ts : totalSize)
                    sizeTotal += ts;

                // Float division, so partial progress is not truncated to zero as integer division
                // would be.
                final float downloadProgress = downloadedTotal / sizeTotal;

                runOnUi(new Task()
                {
                    @Override
                    public void run()
                    {
                        // Only an exact 1.0 continues the flow, which requires every downloaded
                        // size to equal its total.
                        if(downloadProgress == 1.0f)
                        {
                            if (loadingDialog.isShowing())
                                loadingDialog.dismiss();

                            startReportOrDownload();
                        }
                        else
                        {
                            // Formats the fraction with two decimals and keeps the two digits
                            // after the point. For example 0.25 becomes "0.25", then "25", then
                            // "25%"; 0.05 becomes "05%" and then "5%" once the leading zero is
                            // stripped below.
                            String str = String.format("%.2f", downloadProgress).substring(2, 4);
                            str += "%";
                            if (str.substring(0, 1).equals("0"))
                                str = str.substring(1);
                            loadingDialog.setProgressText(str);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the hour, minute and second of startTimeMillis to zero on its own date, and those of
     * stopTimeMillis to zero on its date plus one day, in the default time zone. Both fields are
     * overwritten before they go into the "startTime" and "stopTime" extras. Example: a stop time
     * of 15:20 on one day becomes 00:00:00 of the next day.
     */
    private void openReportingPage()
    {
        Intent intent = new Intent(ReportRequestAct.this, ReportingAndReadAct.class);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTimeMillis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day, 0, 0, 0);
        startTimeMillis = calendar.getTimeInMillis();
        calendar.setTimeInMillis(stopTimeMillis);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, day, 0, 0, 0);
        stopTimeMillis = calendar.getTimeInMillis() + 1000 * 60 * 60 * 24; //1天零0时0分0秒后
        intent.putExtra("startTime", startTimeMillis);
        intent.putExtra("stopTime", stopTimeMillis);
        startActivity(intent);
    }

    /**
     * Makes every filter selected. The basic set gets every id in RecordUtils.recordNames. Each
     * tag type's advanced set gets the content of every record draft for the current baby id
     * (default "-1") from the cache. Earlier choices are discarded each time this runs.
     */
    private void syncFilterSelections()
    {
        //　基本过滤器默认全选
        {
            int records[] = RecordUtils.recordNames;
            Set<String> recordSet = new HashSet<>();
            for (int record : records)
                recordSet.add(String.valueOf(record));

            SettingsStore.getInstance().remove("KEY_REPORT_SELECTED_BASIC_FILTER_RECORD_STR_IDS");
            SettingsStore.getInstance().setStringSet("KEY_REPORT_SELECTED_BASIC_FILTER_RECORD_STR_IDS", recordSet);
        }

        // 高级过滤器默认全选
        {
            int[] recordNames = RecordUtils.tagRecordNames;
            String babyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");
            for(int recordName : recordNames)
            {
                List<RecordUtils.RecordDraft> recordDraftList = new ArrayList<>();
                // When the cache is not ready, the list stays empty and the stored advanced set
                // for that type is empty, so no tag of that type counts as selected.
                if(AppMain.getInstance().isCacheReady())
                    recordDraftList = AppMain.getInstance().getCacheManager().getRecordDrafts( babyId, RecordUtils.toRecordType( recordName ).getCode());

                Set<String> recordSet = new HashSet<>();
                // Drafts with the same content collapse into one set entry.
                for(RecordUtils.RecordDraft recordDraft : recordDraftList)
                    recordSet.add(recordDraft.content);

                String key = getAdvFilterRecordKey(recordName);
                SettingsStore.getInstance().remove(key);
                SettingsStore.getInstance().setStringSet(key, recordSet);
            }
        }
    }

    /**
     * Set to true only by the folder click when libraries are missing; read and cleared in
     * startReportOrDownload.
     */
    private boolean openFolderPending;
    @Override
    public void setAdvFilterSelected(int recordType, String recordStrID, boolean isSelected, boolean syncBasicFilter)
    {
        Set<String> recordSet = new HashSet<>();
        Set<String> oldRecordSet = SettingsStore.getInstance().getStringSet(getAdvFilterRecordKey(recordType), new HashSet<String>());
        Iterator<String> it = oldRecordSet.iterator();

        while (it.hasNext())
        {
            String record = it.next();
            // compareTo equal to zero is plain string equality here; matching entries are skipped
            // only on deselect, so selecting an existing id keeps a single copy.
            if(record.compareTo(String.valueOf(recordStrID)) == 0 && !isSelected)
                continue;
            recordSet.add(record);
        }

        if(isSelected)
            recordSet.add(recordStrID);

        SettingsStore.getInstance().setStringSet(getAdvFilterRecordKey(recordType), recordSet);

        if(syncBasicFilter)
        {
            if(recordSet.size() > 0 && !isBasicFilterSelected(recordType))
                setBasicFilterSelected(recordType, true, false);
            // Only changes the basic flag when it differs, avoiding a needless rewrite of the
            // basic set.
            if(recordSet.size() == 0 && isBasicFilterSelected(recordType))
                setBasicFilterSelected(recordType, false, false);
        }
    }

    @Override
    public void setBasicFilterSelected(int recordType, boolean isSelected, boolean syncAdvFilter)
    {
        Set<String> recordSet = new HashSet<>();
        Set<String> oldRecordSet = SettingsStore.getInstance().getStringSet("KEY_REPORT_SELECTED_BASIC_FILTER_RECORD_STR_IDS", new HashSet<String>());
        Iterator<String> it = oldRecordSet.iterator();

        while (it.hasNext())
        {
            String record = it.next();
            if(record.compareTo(String.valueOf(recordType)) == 0 && !isSelected)
                continue;
            recordSet.add(record);
        }

        if(isSelected)
            recordSet.add(String.valueOf(recordType));

        SettingsStore.getInstance().setStringSet("KEY_REPORT_SELECTED_BASIC_FILTER_RECORD_STR_IDS", recordSet);

        if(syncAdvFilter)
        {
            int records[] = RecordUtils.tagRecordNames;
            for(int record : records)
            {
                // Only the entry equal to recordType is processed, so non-tag types never touch
                // advanced keys.
                if(recordType != record)
                    continue;

                String babyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");
                List<RecordUtils.RecordDraft> recordDraftList = new ArrayList<>();
                if (AppMain.getInstance().isCacheReady())
                    recordDraftList = AppMain.getInstance().getCacheManager().getRecordDrafts(babyId, RecordUtils.toRecordType(recordType).getCode());

                Set<String> recordSet2 = new HashSet<>();
                for (RecordUtils.RecordDraft recordDraft : recordDraftList)
                    recordSet2.add(recordDraft.content);

                String key = getAdvFilterRecordKey(record);
                SettingsStore.getInstance().remove(key);

                if(isSelected)
                    SettingsStore.getInstance().setStringSet(key, recordSet2);
            }
        }
    }

    @Override
    public boolean isAdvFilterSelected(int recordType, String recordStrID)
    {
        Set<String> recordSet = SettingsStore.getInstance().getStringSet(getAdvFilterRecordKey(recordType), new HashSet<String>());
        return recordSet.contains(recordStrID);
    }

    @Override
    public boolean isBasicFilterSelected(int recordType)
    {
        Set<String> recordSet = SettingsStore.getInstance().getStringSet("KEY_REPORT_SELECTED_BASIC_FILTER_RECORD_STR_IDS", new HashSet<String>());
        if(recordSet.contains(String.valueOf(recordType)))
            return true;
        else
            return false;
    }

    @Override
    public void initData()
    {
        // Filters are reset to all selected before the layout is set, so each new screen starts
        // from a full selection.
        syncFilterSelections();

        setContentView(R.layout.act_report_request);
        pageName = this.getClass().getSimpleName();
    }

    @Override
    protected void initViews()
    {
        ((ImageView) findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_back));
        findViewById(R.id.rightLayout).findViewById(R.id.rightIcon).setVisibility(View.GONE);
        TextView rightTextView = (TextView) findViewById(R.id.rightLayout).findViewById(R.id.rightText);
        TextView captionTitleTextView = (TextView) findViewById(R.id.captionTitle);
        rightTextView.setText(getResources().getString(R.string.record_begin));
        rightTextView.setTextColor(ThemeDrawables.getButtonColorStateList(true));
        rightTextView.setVisibility(View.VISIBLE);
        captionTitleTextView.setText(R.string.act_report);
        captionTitleTextView.setTextColor(ThemeDrawables.getButtonColorStateList(true));

        findViewById(R.id.folder).setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));
        ((TextView) findViewById(R.id.folderTxt)).setText(AppConfig.pdfFolderTemplate.replace(AppConfig.storageRootPrefix, "sdcard/"));

        // Alias so the anonymous classes below can reach the activity and its private methods.
        final ReportRequestAct self = this;

        View.OnClickListener l = new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                switch ( v.getId() )
                {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatCollector().recordEvent("UI.Click.ReportRequestAct.Back");
                        EventTracker.onEvent(self, "ReportRequestAct_Back");
                        // Returns RESULT_OK with no data, the same as onBackPressed.
                        self.setResult( RESULT_OK, null );
                        finish();
                        break;

                    // Begin makes sure the font directory exists, deletes stale ".temp" fonts, and
                    // then goes straight to the library check if both fonts exist, or asks to
                    // download the missing ones.
                    case R.id.rightLayout:
                        AppMain.getInstance().getStatCollector().recordEvent("UI.Click.ReportRequestAct.Begin");
                        EventTracker.onEvent(self, "ReportRequestAct_Begin");
                        File sansFont = new File(AppConfig.sansFontPath);
                        // If the directory is missing and cannot be created, the click only logs
                        // an error and the user sees nothing.
                        if(!sansFont.getParentFile().exists() && !sansFont.getParentFile().mkdirs())
                        {
                            Logger.error("", "Create font file error");
                            break;
                        }
                        // Same reasoning as for the libraries: a font ".temp" file becomes final
                        // only after a completed download, so any that is present is partial.
                        File tempFile = new File(AppConfig.sansFontTempPath);
                        if(tempFile.exists())
                            tempFile.delete();

                        tempFile = new File(AppConfig.huakangFontTempPath);
                        if(tempFile.exists())
                            tempFile.delete();

                        File huakangFont = new File(AppConfig.huakangFontPath);
                        if(sansFont.exists() && huakangFont.exists())
                        {
                            self.startReportOrDownload();
                        }
                        else
                        {
                            // The dialog callback runs later, so the fonts are checked again
                            // inside onPrimary rather than reusing the result above.
                            DialogHelper.showNormalDialog(false, self, new DialogHelper.ConfirmCallback() {
                                @Override
                                public void onPrimary() {
                                    AppMain.getInstance().getStatCollector().recordEvent("UI.Click.Select.ReportRequestAct.DownloadPDFFontDialog.OK");
                                    EventTracker.onEvent(self, "ReportRequestAct_DownloadPDFFontDialog_OK");
                                    int ret[] = new int[]{1,0,0}; // 0当前阶段，1缺失的字体（1为DroidSans，2为华康；都缺时为2），2完成数量
                                    // missingCount is the number of fonts to fetch, and ret[1]
                                    // ends as 1 only when just the sans font is missing.
                                    int missingCount = 0;
                                    if(!sansFont.exists()) {
                                        ret[1] = 1;
                                        missingCount = 1;
                                    }
                                    if(!huakangFont.exists()) {
                                        missingCount++;
                                        ret[1] = 2;
                                    }

                                    // Existence is checked again when OK is pressed; if both files
                                    // are present by then, nothing is downloaded and no report is
                                    // started.
                                    if(missingCount == 0)
                                        return;

                                    // The arrays are shared by reference between the download
                                    // thread, which advances stages[0], and the UI tasks, which
                                    // read it and count completions in stages[2].
                                    final int[] stages = ret;
                                    final int count = missingCount;
                                    final LoadingDialog loadingDialog = new LoadingDialog(self);
                                    loadingDialog.show();
                                    // With two fonts the first text reads "(1/2) 0%".
                                    loadingDialog.setProgressText("(" + stages[0] + "/" + count + ") 0%");
                                    loadingDialog.setProgressValue(0);

                                    // One listener serves both font downloads. Each callback
                                    // formats a percentage like updateProgress does and posts a UI
                                    // task. On completion it counts the file, moves the right
                                    // ".temp" file to its final path, and after the last file
                                    // dismisses the dialog and calls startReportOrDownload, which
                                    // then checks the PDF libraries.
                                    final AppConfig.DownloadListener fontDownloadListener = new AppConfig.DownloadListener()
                                    {
                                        @Override
                                        public void onDownloadFailed(int errCode)
                                        {
                                            showDownloadFailed(loadingDialog);
                                        }

                                        @Override
                                        public boolean onProgress(final long currentSize, final long totalSize)
                                        {
                                            final String downloadProgress;
                                            // Example: 512 of 2048 bytes is 0.25, so the text
                                            // becomes "25%".
                                            String str = String.format("%.2f", (float) currentSize / totalSize).substring(2, 4);
                                            str += "%";
                                            if (str.substring(0, 1).equals("0"))
                                                str = str.substring(1);
                                            downloadProgress = str;

                                            runOnUi(new Task()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    loadingDialog.setProgressText("(" + stages[0] + "/" + count + ") " + downloadProgress);
                                                    if (currentSize == totalSize) {
                                                        stages[2] += 1;

                                                        // With two fonts the thread requests the sans font
                                                        // first and the huakang font second, so the
                                                        // completion number picks which ".temp" file to
                                                        // move; with one font, stages[1] names it.
                                                        if (count == 2) {
                                                            if (stages[2] == 1)
                                                                FileUtils.moveFile(AppConfig.sansFontTempPath, AppConfig.sansFontPath);
                                                            else if (stages[2] == 2)
                                                                FileUtils.moveFile(AppConfig.huakangFontTempPath, AppConfig.huakangFontPath);
                                                        }
                                                        else
                                                        {
                                                            if (stages[1] == 1)
                                                                FileUtils.moveFile(AppConfig.sansFontTempPath, AppConfig.sansFontPath);
                                                            else if(stages[1] == 2)
                                                                FileUtils.moveFile(AppConfig.huakangFontTempPath, AppConfig.huakangFontPath);
                                                        }

                                                        // Leaves the dialog open until every missing font
                                                        // has been counted as complete.
                                                        if (stages[2] == count) {
                                                            loadingDialog.dismiss();
                                                            self.startReportOrDownload();
                                                        }
                                                    }
                                                }
                                            });
                                            return true;
                                        }
                                    };

                                    // Downloads run off the UI thread. With two fonts, stages[0]
                                    // is set to 2 after the first downloadFile call returns and to
                                    // 3 after the second.
                                    new Thread()
                                    {
                                        public void run()
                                        {
                                            try {
                                                if(count == 2) {
                                                    AppConfig.downloadFile("https://com-lorsalix-public.oss-cn-shanghai.aliyuncs.com/product/MyBaby/res/fonts/DroidSansFallbackLegacy.ttf",
                                                            false, AppConfig.sansFontTempPath, fontDownloadListener, 1);
                                                    stages[0] = 2;
                                                    AppConfig.downloadFile("https://com-lorsalix-public.oss-cn-shanghai.aliyuncs.com/product/MyBaby/res/fonts/huakangwawati.ttf",
                                                            false, AppConfig.huakangFontTempPath, fontDownloadListener, 1);
                                                    stages[0] = 3;
                                                } else if(count == 1) {
                                                    if(stages[1] == 1)
                                                        AppConfig.downloadFile("https://com-lorsalix-public.oss-cn-shanghai.aliyuncs.com/product/MyBaby/res/fonts/DroidSansFallbackLegacy.ttf",
                                                            false, AppConfig.sansFontTempPath, fontDownloadListener, 1);
                                                    else if(stages[1] == 2)
                                                        AppConfig.downloadFile("https://com-lorsalix-public.oss-cn-shanghai.aliyuncs.com/product/MyBaby/res/fonts/huakangwawati.ttf",
                                                            false, AppConfig.huakangFontTempPath, fontDownloadListener, 1);
                                                }
                                            }
                                            catch (Exception e) {
                                                // Exceptions end with the same dismiss-and-toast
                                                // path as onDownloadFailed.
                                                showDownloadFailed(loadingDialog);
                                            }
                                        }
                                    }.start();
                                }

                                @Override
                                public void onSecondary() {
                                    AppMain.getInstance().getStatCollector().recordEvent("UI.Click.Select.ReportRequestAct.DownloadPDFFontDialog.Cancel");
                                    EventTracker.onEvent(self, "ReportRequestAct_DownloadPDFFontDialog_Cancel");
                                }
                            }, getResources().getString(R.string.pdf_font_lack_and_download), null);
                        }
                        break;

                    // The folder row skips the font check and only needs the libraries. If they
                    // are missing, openFolderPending makes startReportOrDownload open the folder
                    // screen, not the report page, once the download finishes.
                    case R.id.folder:
                        AppMain.getInstance().getStatCollector().recordEvent("UI.Click.ReportRequestAct.Folder");
                        EventTracker.onEvent(self, "ReportRequestAct_Folder");
                        Pair<Boolean,String[]> checkResult = self.checkPdfLibs();
                        if (checkResult.first)
                        {
                            startActivity(new Intent( self, ReportFolderAct.class ));
                        }
                        else
                        {
                            openFolderPending = true;
                            downloadPdfLibs(checkResult.second);
                        }
                        break;
                }
            }
        };

        findViewById( R.id.leftLayout ).setOnClickListener( l );
        findViewById( R.id.rightLayout ).setOnClickListener( l );
        findViewById( R.id.folder ).setOnClickListener( l );
    }

    @Override
    protected void initOptions() {
        // Each group is first set from its stored value and the value is written back, so a
        // default read from an absent key becomes stored. A stored value outside the listed cases
        // checks no button and writes nothing. Style uses 0 for light and 1 for colorful, with 1
        // as the default.
        UIRadioGroup styleRGroup = (UIRadioGroup) findViewById(R.id.styleRGroup);
        switch (SettingsStore.getInstance().getInt("KEY_REPORT_STYLE", 1)) {
            case 0:
                styleRGroup.check(R.id.light);
                SettingsStore.getInstance().setInt("KEY_REPORT_STYLE", 0);
                break;
            case 1:
                styleRGroup.check(R.id.colorful);
                SettingsStore.getInstance().setInt("KEY_REPORT_STYLE", 1);
                break;
        }

        styleRGroup.setOptionalCount(2);
        styleRGroup.addListener(new UIRadioGroup.SelectionListener() {
            @Override
            public void onSelected(int id) {
                switch (id) {
                    case R.id.light:
                        AppMain.getInstance().getStatCollector().recordEvent("UI.Click.Select.ReportRequestAct.Light");
                        SettingsStore.getInstance().setInt("KEY_REPORT_STYLE", 0);
                        break;
                    case R.id.colorful:
                        AppMain.getInstance().getStatCollector().recordEvent("UI.Click.Select.ReportRequestAct.Colorful");
                        SettingsStore.getInstance().setInt("KEY_REPORT_STYLE", 1);
                        break;
                }
            }
        });

        // Photo option values: -1 means not included, 0 small and 1 big; the default is 0.
        UIRadioGroup photosRGroup = (UIRadioGroup) findViewById(R.id.photosRGroup);
        photosRGroup.setOptionalCount(3);
        switch (SettingsStore.getInstance().getInt("KEY_REPORT_PHOTOS", 0))
        {
            case -1:
                photosRGroup.check(R.id.notInclude);
                SettingsStore.getInstance().setInt("KEY_REPORT_PHOTOS", -1);
                break;
            case 0:
                photosRGroup.check(R.id.small);
                SettingsStore.getInstance().setInt("KEY_REPORT_PHOTOS", 0);
                break;
            case 1:
                photosRGroup.check(R.id.big);
                SettingsStore.getInstance().setInt("KEY_REPORT_PHOTOS", 1);
                break;
        }

        // Each selection stores its value at once and records a click event; nothing else reads
        // the group state.
        photosRGroup.addListener(new UIRadioGroup.SelectionListener() {
            @Override
            public void onSelected(int id) {
                switch (id) {
                    case R.id.notInclude:
                        AppMain.getInstance().getStatCollector().recordEvent("UI.Click.Select.ReportRequestAct.Not");
                        SettingsStore.getInstance().setInt("KEY_REPORT_PHOTOS", -1);
                        break;
                    case R.id.small:
                        AppMain.getInstance().getStatCollector().recordEvent("UI.Click.Select.ReportRequestAct.Small");
                        SettingsStore.getInstance().setInt("KEY_REPORT_PHOTOS", 0);
                        break;
                    case R.id.big:
                        AppMain.getInstance().getStatCollector().recordEvent("UI.Click.Select.ReportRequestAct.Big");
                        SettingsStore.getInstance().setInt("KEY_REPORT_PHOTOS", 1);
                        break;
                }
            }
        });

        // Both switches default to on when their keys are absent; their listeners persist every
        // toggle under fixed keys and record check or uncheck events.
        UISwitchCheckBox addTimeSBox = (UISwitchCheckBox) findViewById(R.id.addTimeSBox);
        UISwitchCheckBox sb = (UISwitchCheckBox) findViewById(R.id.l2earSBox);
        addTimeSBox.addToggleListener(new UISwitchCheckBox.OnToggleListener() {
            @Override
            public void onToggled(boolean isOn) {
                SettingsStore.getInstance().setBoolean("KEY_REPORT_ADD_TIME_FOR_EACH_ENTRY", isOn);
                if(isOn)
                    AppMain.getInstance().getStatCollector().recordEvent("UI.Click.Check.ReportRequestAct.AddEntryTime");
                else
                    AppMain.getInstance().getStatCollector().recordEvent("UI.Click.Uncheck.ReportRequestAct.AddEntryTime");
            }
        });
        sb.addToggleListener(new UISwitchCheckBox.OnToggleListener() {
            @Override
            public void onToggled(boolean isOn) {
                SettingsStore.getInstance().setBoolean("KEY_REPORT_LATEST_TO_EARILEST", isOn);
                if(isOn) {
                    AppMain.getInstance().getStatCollector().recordEvent("UI.Click.Check.ReportRequestAct.Order");
                    EventTracker.onEvent(ReportRequestAct.this, "ReportRequestAct_Order");
                }
                else {
                    AppMain.getInstance().getStatCollector().recordEvent("UI.Click.Uncheck.ReportRequestAct.Order");
                    EventTracker.onEvent(ReportRequestAct.this, "ReportRequestAct_Order_Uncheck");
                }
            }
        });
        // The stored states are applied after the listeners are registered.
        addTimeSBox.setChecked(SettingsStore.getInstance().getBoolean("KEY_REPORT_ADD_TIME_FOR_EACH_ENTRY", true));
        sb.setChecked(SettingsStore.getInstance().getBoolean("KEY_REPORT_LATEST_TO_EARILEST", true));
    }

    @Override
    public void onBackPressed()
    {
        // Back behaves like the title bar back button, returning RESULT_OK with no data but
        // recording no event.
        setResult( RESULT_OK, null );
        finish();
    }
}
