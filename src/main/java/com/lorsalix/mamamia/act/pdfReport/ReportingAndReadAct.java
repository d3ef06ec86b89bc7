/*
 * Shows a report as a PDF in one of two modes, chosen in onCreate by the "readPath" extra. With a
 * path, the file is opened directly and the pie chart is hidden. Without one, milestone records
 * for the current baby between the "startTime" and "stopTime" extras become a two-slice pie chart.
 * That chart is copied into the static chartBitmap before its first draw and then hidden, and only
 * after that does PdfReportManager build the PDF in the background under reportTaskId. When the
 * file is ready, it is shown and the folder button appears. The task is cancelled on back, on an
 * OK result from the folder screen, and in onDestroy.
 */
package com.lorsalix.mamamia.act.pdfReport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.dialogs.PdfReportManager;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.sync.EventTracker;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.itextpdf.text.DocumentException;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ReportingAndReadAct extends BaseActivity2 {

    /**
     * Static, so it can be read through getChartBitmap without a reference to this activity; it
     * stays null until a report-mode chart reaches its first pre-draw, and each later report
     * overwrites it.
     */
    private static Bitmap chartBitmap;
    private PieChart pieChart;

    /**
     * Ties generateReport and cancelReport to the same background task, so cancelling from this
     * instance affects only the report it started.
     */
    private UUID reportTaskId = UUID.randomUUID();

    /**
     * The value changes with every process start. It is only matched against itself in
     * onActivityResult; it is kept non-negative, as a negative code gets no result back.
     */
    public static final int REQUEST_CODE = UUID.randomUUID().hashCode() & 0xffff;

    /**
     * Swaps the progress view for the PDF viewer and loads the file starting at the first page;
     * callers catch and print the declared exceptions.
     */
    private void showPdf(File file) throws IOException, DocumentException {
        FrameLayout contentLayout = (FrameLayout)findViewById(R.id.contentLayout);
        contentLayout.removeView(findViewById(R.id.progressLayout));
        PDFView pdfView = (PDFView)findViewById(R.id.pdfView);
        // 变身为手机的像素单位
        int lineHeight = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
        pdfView.setLineHeight(lineHeight);
        pdfView.setVisibility(View.VISIBLE);
        pdfView.fromFile(file)
                .defaultPage(0)
                .onPageChange(new OnPageChangeListener() {
                    @Override
                    public void onPageChanged(int page, int pageCount) {

                    }
                })
                .enableAnnotationRendering(true)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int pageCount) {

                    }
                })
                .scrollHandle(new DefaultScrollHandle(ReportingAndReadAct.this))
                .load();
    }

    /**
     * Colours are applied by entry index, so the first entry built in initReportView (not
     * complete) gets the first colour and the second entry gets the next one.
     */
    private void setPieData(ArrayList<PieEntry> valueList) {
        PieDataSet pieDataSet = new PieDataSet(valueList, "");
        pieDataSet.setSliceSpace(3f);
        pieDataSet.setSelectionShift(5f);//选中偏移
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#2E578C"));
        colors.add(Color.parseColor("#5D9648"));
        colors.add(Color.parseColor("#E7A13D"));
        pieDataSet.setColors(colors);
        PieData pieDataList = new PieData(pieDataSet);
        // Works with setUsePercentValues(true) in initReportView, so slice labels show each
        // value's share of the total as a percentage.
        pieDataList.setValueFormatter(new PercentFormatter());
        pieDataList.setValueTextSize(12f);
        pieDataList.setValueTextColor(Color.BLACK);
        // 数据设置
        pieChart.setData(pieDataList);
        // Clears any selected slice before the redraw that invalidate requests.
        pieChart.highlightValues(null);
        pieChart.invalidate();
    }

    public static Bitmap getChartBitmap() {
        return chartBitmap;
    }

    /**
     * Report-mode setup, which must run after onCreate has assigned pieChart. It wires the title
     * bar, styles the chart, fills it from the record query, and schedules the one-time snapshot
     * that starts PDF generation.
     */
    private void initReportView() {

        ImageView leftIcon = ((ImageView) findViewById(R.id.leftIcon));
        leftIcon.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(ReportingAndReadAct.this, R.drawable.ic_back));

        findViewById(R.id.rightLayout).findViewById(R.id.rightIcon).setVisibility(View.GONE);
        TextView tv = (TextView)findViewById(R.id.rightLayout).findViewById(R.id.rightText);
        tv.setText(getResources().getString(R.string.report_folder));
        tv.setTextColor(ThemeDrawables.getButtonColorStateList(true));
        tv.setVisibility(View.VISIBLE);

        // INVISIBLE rather than GONE keeps the folder button's space in the title bar;
        // onReportReady makes it visible once the PDF exists.
        findViewById(R.id.rightLayout).setVisibility(View.INVISIBLE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatCollector().addEvent("UI.Click.ReportingAndReadAct.Back");
                        EventTracker.onEvent(ReportingAndReadAct.this, "ReportingAndReadAct_Back");
                        // Cancels before finishing so the background report does not keep running
                        // for a closed screen.
                        cancelReport();
                        finish();
                        break;
                    case R.id.rightLayout:
                        AppMain.getInstance().getStatCollector().addEvent("UI.Click.ReportingAndReadAct.PDFFolder");
                        EventTracker.onEvent(ReportingAndReadAct.this, "ReportingAndReadAct_PDFFolder");
                        Intent intent = new Intent(ReportingAndReadAct.this, ReportFolderAct.class);
                        // The result comes back to onActivityResult, where RESULT_OK also closes
                        // this screen.
                        startActivityForResult(intent, REQUEST_CODE);
                        break;
                    default:
                        break;
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(listener);
        findViewById(R.id.rightLayout).setOnClickListener(listener);

        TextView captionTitle = (TextView)findViewById(R.id.captionTitle);
        captionTitle.setText(R.string.act_report);

        pieChart.setUsePercentValues(true);
        //饼状图中间的描述文字
        Description description = pieChart.getDescription();
        description.setEnabled(false);
        //外边距
        pieChart.setExtraOffsets(10f, 10f, 10f, 10f);

        // 拖拽滚动时的消减速率，1为不消减
        pieChart.setDragDecelerationFrictionCoef(0f);

        //设置中间是否为空心
        pieChart.setDrawHoleEnabled(false);
        //中心文本
        pieChart.setDrawCenterText(false);

        //转盘起始位置
        pieChart.setRotationAngle(0);

        // 图例设置
        Legend legend = pieChart.getLegend();
        // 水平对齐方式
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        // 排版方向
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);

        // 间隔大小
        legend.setXEntrySpace(7f);
        legend.setYEntrySpace(1f);//min space
        legend.setYOffset(30f);

        // 自动换行
        legend.setWordWrapEnabled(true);
        // 方向
        legend.setDirection(Legend.LegendDirection.LEFT_TO_RIGHT);

        // 文字大小和颜色
        legend.setTextColor(Color.BLACK);
        legend.setTextSize(12f);
        // 色块样式
        legend.setForm(Legend.LegendForm.CIRCLE);

        // 标签文字颜色和大小
        pieChart.setEntryLabelColor(Color.BLACK);
        pieChart.setEntryLabelTextSize(16f);

        // A missing extra falls back to the current time; if both are missing, the window is only
        // as wide as the time between these two calls.
        long startTime = getIntent().getLongExtra("startTime", System.currentTimeMillis());
        long stopTime = getIntent().getLongExtra("stopTime", System.currentTimeMillis());
        String babyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");
        List<RecordUtils.SummaryItem> summaries = RecordUtils.queryRecords(babyId, startTime, stopTime);
        int percent = 0;
        // Adds up rank over the first run of MILESTONE items and sets category on each item it
        // visits. Items before the first milestone are skipped, and the loop stops at the first
        // non-milestone after a nonzero sum. Categories [OTHER, MILESTONE 50, MILESTONE 40, OTHER,
        // MILESTONE 10] give 90, and the last 10 is never reached.
        if (summaries != null && !summaries.isEmpty()) {
            for (RecordUtils.SummaryItem summary : summaries) {
                summary.category = RecordUtils.categoryOf(summary.recordType);
                if (summary.category == RecordUtils.RecordCategory.MILESTONE) {
                    percent += summary.rank;
                } else if (percent != 0) {
                    break;
                }
            }
        }
        ArrayList<PieEntry> pieEntries = new ArrayList<>(); // 数据
        // The int product percent * 100 is divided by a float. A percent of 90 gives 9000 / 315 ≈
        // 28.57; 400 gives ≈ 126.98, which is capped to 100. The two entries always add up to 100.
        float progress = percent * 100 / 315f;
        progress = (progress >= 100 ? 100f : progress);
        pieEntries.add(new PieEntry(100f - progress, getResources().getString(R.string.pdf_not_complete_mail_stone)));
        pieEntries.add(new PieEntry(progress, getResources().getString(R.string.pdf_complete_mile_stone)));
        setPieData(pieEntries);
        // Runs once, just before the chart's first draw. Layout is done by then, so the drawing
        // cache has real dimensions.
        pieChart.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Removed first so that the hide and the generation call that follow cannot run
                // again on a later pre-draw.
                pieChart.getViewTreeObserver().removeOnPreDrawListener(this);
                pieChart.setDrawingCacheEnabled(true);
                // The bitmap is taken while the cache is enabled, because disabling it on the next
                // line releases the cache.
                chartBitmap = Bitmap.createBitmap(pieChart.getDrawingCache());
                pieChart.setDrawingCacheEnabled(false);
                pieChart.setVisibility(View.GONE);
                generateReport();
                // Returning false cancels this drawing pass, so the chart, now GONE, is not drawn
                // on screen.
                return false;
            }
        });
    }

    /**
     * Read-mode title bar: the back button only finishes, with no statistics event and no task to
     * cancel, and the folder button is removed from the layout.
     */
    private void initReadView() {

        ImageView leftIcon = ((ImageView) findViewById(R.id.leftIcon));
        leftIcon.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(ReportingAndReadAct.this, R.drawable.ic_back));

        findViewById(R.id.rightLayout).setVisibility(View.GONE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.leftLayout:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(listener);

        TextView captionTitle = (TextView)findViewById(R.id.captionTitle);
        captionTitle.setText(R.string.act_report);
    }

    /**
     * Reached from the back click, from onActivityResult and from onDestroy, so it can run more
     * than once. It also runs in read mode, where no task was started under this id.
     */
    private void cancelReport() {
        PdfReportManager.getInstance().cancelTask(reportTaskId);
    }

    private void generateReport() {
        // Reads the extras again with the same defaults; if they are absent, these timestamps
        // differ slightly from those used for the chart query.
        long startTime = getIntent().getLongExtra("startTime", System.currentTimeMillis());
        long stopTime = getIntent().getLongExtra("stopTime", System.currentTimeMillis());
        PdfReportManager.getInstance().generateReportAsync(this, startTime, stopTime, reportTaskId, new PdfReportManager.ReportCallback() {
            @Override
            public void onReportReady(final String path) {
                // Both steps change views, so they go through runOnUi rather than running directly
                // in the callback.
                ReportingAndReadAct.this.runOnUi(new RecordUtils.Task() {
                    @Override
                    public void run() {
                        try {
                            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
                            showPdf(new File(path));
                        } catch (IOException | DocumentException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result leaves this screen open, along with any report still in progress.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            cancelReport();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_reporting_and_read);
        // A non-empty path selects read mode; a null or empty path selects report mode.
        String readPath = getIntent().getStringExtra("readPath");
        pieChart = (PieChart) findViewById(R.id.piechart);
        if (!TextUtils.isEmpty(readPath)) {
            initReadView();
            try {
                // Hidden at once in read mode, because the chart is never filled here.
                pieChart.setVisibility(View.GONE);
                showPdf(new File(readPath));
            } catch (DocumentException | IOException e) {
                e.printStackTrace();
            }
        } else {
            initReportView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers exits that skip the back click, such as the system back key or the system
        // destroying the activity.
        cancelReport();
    }

}
