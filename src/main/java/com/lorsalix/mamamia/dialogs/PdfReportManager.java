/*
 * Builds a baby's PDF report on a background thread. generateReportAsync looks up the current baby
 * in the cache and starts a worker, registered in runningTasks under the task UUID. The worker
 * runs loadRecords, which filters cached records into reportRecords, and then generateReport.
 * generateReport first lays the sections out into a discarded in-memory stream to learn each
 * heading's page and to build per-type summaries. It then writes the real file with a cover, a
 * linked contents list, the summary table, monthly tables and a closing page. Each request resets
 * the singleton's baby fields, and cancelTask interrupts the worker and drops its records.
 */
package com.lorsalix.mamamia.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.RecordUtils.RecordType;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.pdfReport.ReportRequestAct;
import com.lorsalix.mamamia.act.pdfReport.ReportingAndReadAct;
import com.lorsalix.mamamia.uiCustomVs.view.other.UITeethView;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.DottedLineSeparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Tasks are tracked by UUID in static maps, so several can be registered at once. The baby being
 * reported is held in instance fields of the one shared object.
 */
public class PdfReportManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PdfReportManager     instance;
    /**
     * Running report threads by task UUID. An entry is removed by cancelTask or when its task ends.
     */
    private static TreeMap<UUID, Thread> runningTasks = new TreeMap< UUID, Thread >();
    /**
     * Filtered records of each task, keyed by UUID and then by recordId. loadRecords writes an
     * entry, generateReport reads it, and clearRecords drops it when the task ends or is
     * cancelled.
     */
    private static TreeMap<UUID, TreeMap<String, RecordUtils.BabyRecord>> reportRecords = new TreeMap<>();

    /**
     * Id of the current baby, read from the CURRENT_BABY_ID setting (default "-1") by
     * generateReportAsync and read again by loadRecords.
     */
    private String                  babyId;

    /**
     * Baby looked up from the cache for the current request. generateReport reads its name, birth
     * time, id, avatar, gender and blood type, so it must be non-null before generation starts.
     */
    private RecordUtils.Baby            baby;
    /**
     * Twenty tooth slots, index 0 to 19, each holding a drawable from ic_teeth_1 to ic_teeth_20.
     * The babyId argument is read while the fields initialise, before any request has set it.
     * loadRecords swaps in cached tooth objects but carries each slot's icon over.
     */
    private final UITeethView.Tooth []  teeth = {
            new UITeethView.Tooth (babyId, 0, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_1),-1, -1),
            new UITeethView.Tooth (babyId, 1, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_2),-1, -1),
            new UITeethView.Tooth (babyId, 2, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_3),-1, -1),
            new UITeethView.Tooth (babyId, 3, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_4),-1, -1),
            new UITeethView.Tooth (babyId, 4, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_5),-1, -1),
            new UITeethView.Tooth (babyId, 5, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_6),-1, -1),
            new UITeethView.Tooth (babyId, 6, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_7),-1, -1),
            new UITeethView.Tooth (babyId, 7, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_8),-1, -1),
            new UITeethView.Tooth (babyId, 8, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_9),-1, -1),
            new UITeethView.Tooth (babyId, 9, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_10),-1, -1),
            new UITeethView.Tooth (babyId, 10, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_11),-1, -1),
            new UITeethView.Tooth (babyId, 11, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_12),-1, -1),
            new UITeethView.Tooth (babyId, 12, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_13),-1, -1),
            new UITeethView.Tooth (babyId, 13, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_14),-1, -1),
            new UITeethView.Tooth (babyId, 14, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_15),-1, -1),
            new UITeethView.Tooth (babyId, 15, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_16),-1, -1),
            new UITeethView.Tooth (babyId, 16, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_17),-1, -1),
            new UITeethView.Tooth (babyId, 17, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_18),-1, -1),
            new UITeethView.Tooth (babyId, 18, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_19),-1, -1),
            new UITeethView.Tooth (babyId, 19, AppMain.getInstance().getResources().getDrawable(R.drawable.ic_teeth_20),-1, -1)
    };

    /**
     * Returns the one instance, creating it on the first call. The teeth initialiser needs
     * AppMain's resources to be available at that moment.
     */
    public static PdfReportManager getInstance() {
        if ( instance == null ) {
            instance = new PdfReportManager();
        }

        return instance;
    }

    /**
     * Receives the absolute path of a finished report. The worker thread calls it only when
     * generation returned a path and the thread was not interrupted, so it runs off the main
     * thread.
     */
    public interface ReportCallback {
        void onReportReady(String _fileName);
    }

    /**
     * One contents line: the heading text and the page the heading fell on in the layout pass. The
     * text also serves as the link name that the second pass registers with setLocalDestination.
     */
    private class ReportEntry {
        public String   text;
        public int      page;

        public ReportEntry(String _text, int _page) {
            text = _text;
            page = _page;
        }
    }

    /**
     * Writes the report in two passes and returns the absolute path of the file. Exceptions in
     * either pass are printed, no partial file is kept and null is returned. Null is also
     * returned when the thread is interrupted, and a file written by then is deleted.
     */
    private  String generateReport( UUID _uuid, final Context _context, final long _startTime, final long _endTime) {
        // Settings are read once per report. The ordering flag and the style index steer layout
        // and colours in both passes.
        SettingsStore   settings = SettingsStore.getInstance();

        // True, the default, picks the descending month comparator and keeps the sorted records as
        // they are. False picks ascending months and reverses the sorted records.
        boolean         bFirst2Last = settings.getBoolean("KEY_REPORT_LATEST_TO_EARILEST", true);
        // Style 1 selects the seventh theme colour for the cover and last-page background. Any
        // non-zero style also colours headings with the first theme colour instead of the third.
        int             pdfReportStyle = settings.getInt("KEY_REPORT_STYLE", 0);
        settings.getInt("KEY_REPORT_PHOTOS", 0);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        // One Font object is shared by both passes and by the page-event handler. Each block sets
        // size, style and colour on it before use, so every change carries into the text that
        // follows until it is set again.
        final Font font  = FontFactory.getFont(AppConfig.fontPath, BaseFont.IDENTITY_H,true);
        Calendar calendar = Calendar.getInstance();

        // 保存每个月的记录列表
        Comparator comparator = !bFirst2Last
                ? new  Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareAscending( (Long)lhs, (Long)rhs);
            }
            // Orders month keys oldest first. For keys 100 and 200 it returns -1, so 100 comes
            // first; equal keys return 0.
            public int  compareAscending(Long first, Long second) {
                return	(first.longValue() > second.longValue())
                        ?	1
                        :	((first.compareTo(second) == 0)? 0 : -1);
            }
        }
                : new  Comparator() {	// implements Comparator
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareDescending( (Long)lhs, (Long)rhs);
            }
            // Mirror of the ascending test. For keys 100 and 200 it returns 1, so 200 comes first
            // and the latest month leads.
            public int  compareDescending(Long first, Long second) {
                return	(first.longValue() > second.longValue())
                        ?	-1
                        :	((first.compareTo(second) == 0)? 0 : 1);
            }
        };
        // Maps each month's start key to that month's records, iterated in the comparator's order.
        // It is filled once in the first pass and walked again in the second, so both passes
        // produce the same month sections.
        TreeMap<Long, ArrayList<RecordUtils.BabyRecord>> mapMonthRecords = new TreeMap<>(comparator);
        // Per-type summary rows. They are filled in the first pass only after that pass's own
        // summary table is laid out, and the second pass reads them by position.
        final List<RecordUtils.SummaryItem> listSummaryItems = new ArrayList<>();

        // Contents entries collected during the first pass, in the order the headings appear.
        final List<ReportEntry> listEntrys = new ArrayList<>();
        // True while cover and contents pages are being started in the second pass. The page event
        // counts those pages so that detail numbering restarts at 1.
        final boolean[] indexPhase = new boolean[] {true};

        // Growth chart image built in the first pass and added again in the second, so the second
        // pass depends on the first having created it.
        Image pdfImage = null;
        try {
            // First pass: uses the same A4 size and margins as the file pass and is laid out only
            // to learn on which page each heading lands.
            Document document = new Document(PageSize.A4, 70, 70, 65, 65);
            // Written to a throwaway in-memory stream. Only the page numbers, summaries, month
            // grouping and chart image outlive this pass.
            PdfWriter writer = PdfWriter.getInstance(document, new ByteArrayOutputStream());

            // A one-element array, so the anonymous page event can update the count it shares with
            // this method.
            final int[] pageNumber = new int[] {0};
            writer.setPageEvent( new PdfPageEventHelper() {
                @Override
                public void onStartPage(PdfWriter _writer, Document _document) {
                    // Counts started pages, so pageNumber[0] is the page in use when a heading is
                    // added, counting from 1 for the first page.
                    pageNumber[0]++;
                }
            });
            document.open();

            // 1. 生长发育
            font.setSize(18);
            font.setStyle(Font.BOLD);
            String title = "1. " + _context.getResources().getString(R.string.report_baby_record_status);
            document.add(new Paragraph(title, font));
            // Records the heading with the current page. The second pass must build the same title
            // string for the contents link to resolve.
            listEntrys.add(new ReportEntry(title, pageNumber[0]));

            // 1.1. 生长发育图表
            font.setSize( 14 );
            font.setStyle( Font.NORMAL );
            title = "1.1. " + _context.getResources().getString(R.string.report_baby_record_graph );
            document.add(new Paragraph(title, font));
            listEntrys.add(new ReportEntry(title, pageNumber[0]));

            // The chart bitmap from ReportingAndReadAct is converted to bytes and fixed at 250 by
            // 250 points, whatever its pixel size.
            pdfImage = Image.getInstance(BitmapUtils.toBytes(ReportingAndReadAct.getChartBitmap()));
            pdfImage.scaleAbsolute( 250, 250);
            pdfImage.setAlignment(Element.ALIGN_CENTER);// 设置对齐方式为居中
            pdfImage.setSpacingAfter(20);
            document.add(pdfImage);

            // 1.2. 生长发育表格
            title =  "1.2. " + _context.getResources().getString(R.string.report_baby_record_table );
            Paragraph tableTitle = new Paragraph(title, font);
            tableTitle.setSpacingAfter( 20 );
            document.add( tableTitle );
            listEntrys.add(new ReportEntry(title, pageNumber[0]));

            // Summary table with five columns of relative widths 2:2:3:2:2. On a 455-point text
            // width (595 minus two 70-point margins), the third column gets about 124 points and
            // each of the others about 83.
            PdfPTable table = new PdfPTable(5);
            table.setWidths(new int[]{2, 2, 3, 2, 2});
            table.setWidthPercentage(100);          // 设置宽度为100％填充
            table.getDefaultCell().setPadding(60);  // 设置表格默认填充为60
            table.getDefaultCell().setBorderWidth(20); // 设置边框宽
            table.getDefaultCell().setBorderColor(BaseColor.GRAY);

            // 表头处理
            BaseColor headerColor = new BaseColor(195, 195, 195);
            font.setSize( 10 );
            // One header cell per reportRecordNames entry. Only the first cell gets a left border
            // and only the last a right border, so the grey header reads as one band with no inner
            // dividers.
            for ( int i = 0; i < RecordUtils.reportRecordNames.length; i++) {
                String  headerName = _context.getResources().getString(RecordUtils.reportRecordNames[i]);

                PdfPCell cell = new PdfPCell(new Phrase(headerName, font));
                cell.setUseAscender(true);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBackgroundColor(headerColor);
                cell.setMinimumHeight(22F);
                cell.setBorderColor(headerColor);
                if ( 0 == i ) {
                    cell.setBorder(Rectangle.TOP | Rectangle.LEFT | Rectangle.BOTTOM);
                }
                else if (i == RecordUtils.reportRecordNames.length - 1) {
                    cell.setBorder(Rectangle.TOP | Rectangle.RIGHT | Rectangle.BOTTOM);
                }
                else {
                    cell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
                }
                table.addCell(cell);
            }

            // 记录表格
            int						currentItem	= 0;
            BaseColor				clrGrey = new BaseColor(215, 215, 215);
            BaseColor               clrCellBg = new BaseColor(195, 195, 195);
            boolean 				bGrey;
            RecordUtils.SummaryItem summaryItem;
            // Counts type rows across all categories and drives the row shading. It is not reset
            // per category.
            int nItems = 0;

            // Each category opens with a label cell spanning as many rows as it has record types.
            // The four cells of each type row then fill the remaining columns beside it.
            for (RecordUtils.RecordCategory recordCategory : RecordUtils.recordCategories) {
                font.setColor(BaseColor.BLACK);

                String categoryName = recordCategory.getLabel( _context );
                RecordUtils.RecordType[] recordTypes = recordCategory.getRecordTypes();

                PdfPCell cell = new PdfPCell(new Phrase(categoryName, font));
                cell.setUseAscender(true);
                cell.setRowspan(recordTypes.length);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBackgroundColor(clrGrey);
                cell.setMinimumHeight(22F);
                cell.setBorderColor(headerColor);
                table.addCell(cell);
                // Type rows in this pass are drawn in the lighter grey text colour, while the
                // category label above was set in black.
                font.setColor(clrCellBg);

                for (RecordUtils.RecordType recordType : recordTypes) {
                    // Every second type row is shaded. nItems 0 gives (0+1)%2 = 1, so the row is
                    // plain; nItems 1 gives 2%2 = 0, so it is shaded. The count runs on across
                    // categories.
                    bGrey = ((nItems + 1) % 2) == 0;
                    nItems++;

                    // listSummaryItems is filled later in this pass, so here every row takes the
                    // placeholder branch, with rank, weight and timestamp at -1. The second pass
                    // repeats this table with real values.
                    if (currentItem < listSummaryItems.size()) {
                        summaryItem = listSummaryItems.get(currentItem);
                    } else {
                        summaryItem = new RecordUtils.SummaryItem();
                        summaryItem.recordType = recordType;
                        summaryItem.category = recordCategory;
                        summaryItem.rank = -1;
                        summaryItem.weight = -1;
                        summaryItem.timestamp = -1;
                    }
                    currentItem++;

                    String recordTypeName = summaryItem.recordType.getLabel(_context);
                    cell = new PdfPCell(new Phrase(recordTypeName, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    if (bGrey) {
                        cell.setBackgroundColor(clrGrey);
                    }
                    cell.setMinimumHeight(22F);
                    cell.setBorderColor(headerColor);
                    table.addCell(cell);

                    // 记录次数 / 平均次数
                    int averageCount = 0;
                    // A negative rank, as on the placeholders, is shown as 0.
                    if (summaryItem.rank >= 0) {
                    } else {
                        summaryItem.rank = 0;
                    }
                    // Only three types have a target count: procedure 15, vaccine 30 and milestone
                    // 315. Every other type shows just its count.
                    if (summaryItem.recordType == RecordType.RECORD_PROCEDURE) {
                        averageCount = 15;
                    } else if (summaryItem.recordType == RecordType.RECORD_VACCINE) {
                        averageCount = 30;
                    } else if (summaryItem.recordType == RecordType.RECORD_MILESTONE) {
                        averageCount = 315;
                    }
                    String strRank;
                    // With a target, a count below it shows count/target plus the remaining number
                    // in the formatted wording. For example, rank 12 for vaccines gives "12/30(" +
                    // the wording with 18 + ")". At or above the target, only count/target
                    // appears.
                    if (averageCount != 0) {
                        String averageCountWording = _context.getResources().getString( R.string.report_baby_record_mission_times );
                        if (summaryItem.rank < averageCount) {
                            strRank =  "" + summaryItem.rank + "/" + averageCount + "(" + String.format(averageCountWording, averageCount - summaryItem.rank) + ")";
                        } else {
                            strRank =   "" + summaryItem.rank + "/" + averageCount;
                        }
                    } else {
                        strRank =  "" + summaryItem.rank;
                    }
                    cell = new PdfPCell(new Phrase(strRank, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    if (bGrey) {
                        cell.setBackgroundColor(clrGrey);
                    }
                    cell.setMinimumHeight(22F);
                    cell.setBorderColor(headerColor);
                    table.addCell(cell);

                    // 重量
                    String weight = (summaryItem.weight <= 0
                            || summaryItem.recordType == RecordType.RECORD_BATH)
                            ? "-"
                            : UnitConverter.formatRange( _context,
                                                        summaryItem.recordType,
                                                        summaryItem.weight,
                                                        summaryItem.minValue,
                                                        summaryItem.maxValue);
                    // The weight text is "-" when the summed value is 0 or less or the type is a
                    // bath. Otherwise it is a range string from UnitConverter, built from the sum
                    // and the smallest and largest single values.
                    cell = new PdfPCell(new Phrase(weight, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    if (bGrey) {
                        cell.setBackgroundColor(clrGrey);
                    }
                    cell.setMinimumHeight(22F);
                    cell.setBorderColor(headerColor);
                    table.addCell(cell);

                    // 时间
                    cell = new PdfPCell(new Phrase("-", font));
                    // In this pass the time column always shows "-"; the second pass prints the
                    // summed duration.
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    if (bGrey) {
                        cell.setBackgroundColor(clrGrey);
                    }
                    cell.setMinimumHeight(22F);
                    cell.setBorderColor(headerColor);
                    table.addCell(cell);
                }
            }
            // The table is added once all rows exist. The page break that follows starts section 2
            // on a fresh page in both passes.
            document.add(table);
            document.newPage();

            // 2. 记录
            font.setSize( 18 );
            font.setStyle( Font.BOLD );
            title =  "2. " + _context.getResources().getString(R.string.report_record_details );
            document.add( new Paragraph(title, font));
            listEntrys.add(new ReportEntry(title, pageNumber[0]));

            // Copies this task's filtered records. When loadRecords stored nothing for the UUID,
            // the list stays empty and every summary row later shows a count of 0.
            ArrayList<RecordUtils.BabyRecord> records = new ArrayList<>();
            if ( null != reportRecords.get( _uuid ) ) {
                for (Map.Entry<String, RecordUtils.BabyRecord> entry : reportRecords.get( _uuid ).entrySet()) {
                    records.add(entry.getValue());
                }
            }
            // Sorted by BabyRecord's own ordering, then reversed when the ordering flag is false.
            // Records are appended to their months in this sequence, so each month keeps the
            // order.
            Collections.sort(records);
            if ( !bFirst2Last ) {
                Collections.reverse( records );
            }

            // 把记录数据分拆到月份
            calendar = Calendar.getInstance();
            // Groups records by month. Each record's time is moved to day 1 at 01:01:01.001 in the
            // default time zone, so a record on day 15 at 10:30 and one on day 28 of the same
            // month share a key.
            for ( RecordUtils.BabyRecord record : records ) {
                calendar.setTimeInMillis(record.startTime);
                calendar.set(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 1);
                calendar.set(Calendar.MINUTE, 1);
                calendar.set(Calendar.SECOND, 1);
                calendar.set(Calendar.MILLISECOND, 1);

                // An existing month list gets the record appended; otherwise a new one-element
                // list is stored under the key.
                long key = calendar.getTimeInMillis();
                if (mapMonthRecords.containsKey(key)) {
                    mapMonthRecords.get(key).add(record);
                } else {
                    ArrayList<RecordUtils.BabyRecord> list = new ArrayList<>();
                    list.add(record);
                    mapMonthRecords.put(key, list);
                }
            }

            // 2.1 记录摘要
            for ( RecordUtils.RecordCategory recordCategory : RecordUtils.recordCategories ) {
                // Builds one summary per record type, in the same category and type order as the
                // summary table, so entry i of listSummaryItems matches table row i. This step
                // must run after month grouping, because it removes matched records from records.
                RecordUtils.RecordType[] recordTypes = recordCategory.getRecordTypes();
                for (RecordUtils.RecordType recordType : recordTypes ) {
                    summaryItem = new RecordUtils.SummaryItem();
                    summaryItem.category = recordCategory;
                    // The type stored in the summary is looked up again from its code instead of
                    // reusing recordType directly.
                    summaryItem.recordType = RecordUtils.recordTypeFromCode(recordType.getCode());

                    // Each matched record is removed and i is stepped back, so the element that
                    // shifted into slot i is checked next. Later types then scan a shorter list.
                    int nRecords = records.size();
                    for (int i = 0; i < nRecords; i++) {
                        RecordUtils.BabyRecord babyRecord = records.get(i);
                        if (recordType == babyRecord.recordType) {
                            records.remove(babyRecord);
                            nRecords--;
                            i--;

                            // Counts records of this type: the first match sets 1 and each further
                            // match adds one.
                            if (summaryItem.rank == -1) {
                                summaryItem.rank = 1;
                            } else {
                                summaryItem.rank++;
                            }

                            // Min and max skip records whose value is -1. With values 3, -1 and 5,
                            // the min is 3 and the max is 5.
                            if (babyRecord.value != -1 && (summaryItem.minValue == -1 || summaryItem.minValue > babyRecord.value))
                                summaryItem.minValue = babyRecord.value;
                            if (babyRecord.value != -1 && (summaryItem.maxValue == -1 || summaryItem.maxValue < babyRecord.value))
                                summaryItem.maxValue = babyRecord.value;
                            // The weight column is the sum of all values that are not -1. For 3,
                            // -1 and 5 it is 8.
                            if (babyRecord.value != -1) {
                                if (summaryItem.weight == -1)
                                    summaryItem.weight = babyRecord.value;
                                else
                                    summaryItem.weight += babyRecord.value;
                            }

                            // Durations are added only for records whose end time is after the
                            // start time, in milliseconds. Spans of 2000 and 3000 give 5000, and a
                            // record with end time -1 adds nothing.
                            if (babyRecord.endTime > babyRecord.startTime) {
                                if (summaryItem.timestamp == -1) {
                                    summaryItem.timestamp = babyRecord.endTime - babyRecord.startTime;
                                } else {
                                    summaryItem.timestamp += (babyRecord.endTime - babyRecord.startTime);
                                }
                            }
                        }
                    }
                    // Added even when no record matched, so the list holds one entry per type in
                    // table order.
                    listSummaryItems.add(summaryItem);
                }
            }

            // 2.2 每个月份的记录
            font.setStyle( Font.NORMAL );
            Iterator<Map.Entry<Long, ArrayList<RecordUtils.BabyRecord>>> iterator = mapMonthRecords.entrySet().iterator();
            // Numbers the month headings 2.1, 2.2 and so on, in iteration order.
            int index = 0;
            while (iterator.hasNext()) {
                Map.Entry<Long, ArrayList<RecordUtils.BabyRecord>> obj = iterator.next();
                long key = obj.getKey();
                Calendar.getInstance().setTimeInMillis(key);

                // The heading text is the formatted month plus the baby's age at that month's key,
                // from monthsBetween applied to the birth time.
                String strMonth = RecordUtils.formatYearMonth(key);
                font.setSize( 14 );

                String strMonthAge = _context.getResources().getString(R.string.report_baby_month_age );

                index++;
                // The second pass builds this exact string again and uses it as the link name, so
                // any change must be made in both places.
                title =  "2." + index + ". " + strMonth + " (" + strMonthAge + ":" + RecordUtils.monthsBetween(baby.birthTime, key) + ")";
                Paragraph month = new Paragraph(title, font);
                month.setSpacingBefore( 20 );
                month.setSpacingAfter( 20 );
                document.add(month);
                // Captured after the heading is added, so a heading that moved onto a new page
                // gets that page's number.
                listEntrys.add(new ReportEntry(title, pageNumber[0]));

                ArrayList<RecordUtils.BabyRecord> monthRecords = obj.getValue();

                // 表格
                table = new PdfPTable(4);
                // Month table: four columns of relative widths 2:2:6:7, for time, type, duration
                // or measurement, and note.
                table.setWidths(new int[]{2, 2, 6, 7});
                table.setWidthPercentage(100);          // 设置宽度为100％填充
                table.getDefaultCell().setPadding(60);  // 设置表格默认填充为60
                table.getDefaultCell().setBorderWidth(20); // 设置边框宽
                table.getDefaultCell().setBorderColor(BaseColor.GRAY);

                font.setSize( 10 );
                // 0 never equals a real day of the month (1 to 31), so the first record always
                // opens a date row. A new date row follows each time the day changes between
                // consecutive records.
                int currentDay = 0;
                BaseColor baseColor = new BaseColor(195, 195, 195);

                for (RecordUtils.BabyRecord record : monthRecords) {
                    // Reuses the method's calendar, which the month grouping also moved; each use
                    // sets its time first.
                    calendar.setTimeInMillis(record.startTime);

                    if (calendar.get(Calendar.DAY_OF_MONTH) != currentDay) {
                        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        String dateString = dateFmt.format( new Date(record.startTime));
                        String dayOfWeek = RecordUtils.getWeekdayNameByIndex(calendar.get(Calendar.DAY_OF_WEEK));
                        PdfPCell cell = new PdfPCell(new Phrase(dateString + "(" + dayOfWeek + ")", font));
                        cell.setColspan(4);
                        cell.setUseAscender(true);
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setBackgroundColor(baseColor);
                        cell.setMinimumHeight(22F);
                        cell.setBorderColor(baseColor);

                        table.addCell(cell);

                        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                    }

                    // Start time as hour and minute only; the date appears in the day row above.
                    String timeString = RecordUtils.formatTimeHourMinute( _context, record.startTime );
                    PdfPCell cell = new PdfPCell(new Phrase( timeString, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBorderColor(baseColor);
                    cell.setMinimumHeight(22F);
                    table.addCell(cell);

                    String recordTypeName = record.recordType.getLabel(_context);
                    cell = new PdfPCell(new Phrase(recordTypeName, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBorderColor(baseColor);
                    cell.setMinimumHeight(22F);
                    table.addCell(cell);

                    // 重量和持续时间
                    StringBuilder weightAndDuration = new StringBuilder();
                    // A record with an end time shows a duration. It comes from lrDuration when
                    // that is not the literal "0#0", and otherwise is computed from start and end.
                    // The measurement follows when set, then the ticker form of lrDuration in
                    // brackets.
                    if (record.endTime != -1) {
                        if ( !record.lrDuration.equals("0#0")) {
                            weightAndDuration.append(RecordUtils.formatDurationString(_context, record.lrDuration));
                        } else {
                            weightAndDuration.append(RecordUtils.formatDuration(_context, record.startTime, record.endTime));
                        }

                        if (record.value != -1) {
                            weightAndDuration.append(" ");
                            weightAndDuration.append(UnitConverter.formatMeasurement(_context, record));
                        }
                        if ( !record.lrDuration.equals("0#0")) {
                            weightAndDuration.append("(");
                            weightAndDuration.append(RecordUtils.formatTickerDuration(_context, record.lrDuration));
                            weightAndDuration.append(")");
                        }
                    } else {
                        // A record without an end time shows only its measurement, or "/" when
                        // value is -1.
                        if (record.value != -1) {
                            weightAndDuration.append(UnitConverter.formatMeasurement(_context, record));
                        } else {
                            weightAndDuration.append("/");
                        }
                    }
                    cell = new PdfPCell(new Phrase( weightAndDuration.toString(), font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBorderColor(baseColor);
                    cell.setMinimumHeight(22F);
                    table.addCell(cell);

                    // The note goes in unchanged as the fourth cell.
                    cell = new PdfPCell(new Phrase(record.note, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBorderColor(baseColor);
                    cell.setMinimumHeight(22F);
                    table.addCell(cell);
                }

                document.add(table);
            }

            // Closing ends the layout pass, and its bytes are dropped with the stream. Any
            // exception before this point returns null before a file exists.
            document.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // A cancelled task stops here, before any file is created.
        if ( Thread.currentThread().isInterrupted() ) {
            return null;
        }

        // True while the next page end should be drawn as a cover. The page event clears it after
        // the first page, and it is set again just before closing, so the first and last pages get
        // the cover treatment.
        final boolean[] setupCover    = new boolean[] {true};
        // [0] counts pages started during the cover and contents phase. [1] is 0 in that phase and
        // 1 once details begin, telling onEndPage which number to print.
        final int[]  sectionState = new int[] {0,0};

        // PDF文件名称
        dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        Date date = new Date();
        // The file name is the current local time, to the second, under reportDirectory.
        File file = new File(AppConfig.reportDirectory + dateFormat.format(date) + ".pdf");
        // If a file with that name exists, as when two reports finish within the same second, its
        // path is returned and nothing new is written.
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        FileOutputStream fos = null;
        try {
            // Creates the report directory and the empty file before writing starts.
            file.getParentFile().mkdirs();
            file.createNewFile();

            // Second font for the signature and closing lines. It takes the heading colour but is
            // sized on its own.
            final Font fontSubscription = FontFactory.getFont(AppConfig.fontPathSecondary, BaseFont.IDENTITY_H,true);

            // 设置成A4纸大小
            Document document = new Document();

            // 设置边白为左边白70，右边白70，顶部边白65，底部边白65
            document.setMargins(70f, 70f, 65f, 65f);

            // 建立一个书写器与document于文件
            fos = new FileOutputStream(file);
            // The second pass writes straight to the file. Closing the document also closes this
            // stream through PdfWriter.
            PdfWriter writer = PdfWriter.getInstance(document, fos);

            // Format string shared by the cover title, the header and the footer, filled with the
            // baby's name.
            final String subject = _context.getResources().getString(R.string.report_title_report);
            writer.setPageEvent(new PdfPageEventHelper() {
                @Override
                public void onStartPage(PdfWriter _writer, Document _document) {
                    // Pages started while indexPhase is true are counted in sectionState[0]; after
                    // the switch, every page is marked as detail. For example, a cover and one
                    // contents page give a count of 2, so the third physical page prints 1.
                    if ( indexPhase[0] ) {
                        sectionState[0]++;
                        sectionState[1] = 0;
                    }
                    else {
                        sectionState[1] = 1;
                    }
                }

                @Override
                public void onEndPage(PdfWriter _writer, Document _document) {
                    PdfContentByte cb = _writer.getDirectContent();

                    // The page event draws with the same shared font the body is using. Size,
                    // style and colour are saved here and restored at the end.
                    float fontSize  = font.getSize();
                    int  fontStyle = font.getStyle();
                    BaseColor fontColor = font.getColor();

                    font.setSize( 10 );
                    font.setColor(new BaseColor( 192, 192, 192 ));

                    int currPageNumber = _writer.getPageNumber();
                    // Only a page end with setupCover set draws the cover: a full-page background
                    // and a row of dots, with no header, footer or number.
                    if (setupCover[0]) {
                        setupCover[0] = false;

                        int bgColor;
                        if ( pdfReportStyle == 1 ){
                            bgColor = ThemeDrawables.ThemeColors.getColorSeventh();
                        }
                        else {
                            bgColor = ThemeDrawables.ThemeColors.getColorSixth();
                        }

                        // The background is drawn on the layer under the page content, so the
                        // cover text stays visible on top.
                        PdfContentByte cbb = _writer.getDirectContentUnder();

                        // 封面背景
                        Rectangle rect = _document.getPageSize();
                        // The Android colour int is split into RGBA components for the iText
                        // colour.
                        cbb.setColorFill(new BaseColor(Color.red( bgColor ), Color.green( bgColor ), Color.blue( bgColor ), Color.alpha( bgColor )));
                        cbb.rectangle(rect.getLeft(), rect.getBottom(), rect.getWidth(), rect.getHeight());
                        cbb.fill();

                        // 封面小白点
                        try {
                            // A white 160-pixel square rounded with radius 80 becomes a white
                            // disc, then is scaled to 15 points.
                            Bitmap dot = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(dot);
                            canvas.drawColor(Color.WHITE);

                            Image center = Image.getInstance(BitmapUtils.toBytes(BitmapUtils.toRoundCorner(dot, false, 0, 80)));
                            center.scaleAbsolute(15, 15);

                            float left  = 20;
                            float bottom = _document.getPageSize().getHeight() - 30;
                            // Sixteen dots 36 points apart start at x 20, so their left edges run
                            // from 20 to 560. Their lower edge sits 30 points below the top of the
                            // page.
                            for ( int i = 0; i < 16; i++ ) {
                                left = ( 0 == i ) ? left  : left + 36;
                                center.setAbsolutePosition(left, bottom);
                                cb.addImage(center);
                            }
                        } catch (Exception e) {
                        }
                    }
                    else {
                        // 页眉
                        ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, new Phrase(String.format(subject, baby.name), font),
                                (_document.right() - _document.left()) / 2 + _document.leftMargin(), _document.top() + 18, 0);
                        // 页脚
                        ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, new Phrase(String.format(subject, baby.name), font),
                                (_document.right() - _document.left()) / 2 + _document.leftMargin(), _document.bottom() - 33, 0);

                        // Header and footer share the subject text, centred across the text area.
                        // With 70-point margins on A4, x is (525 - 70) / 2 + 70 = 297.5, at y 795
                        // and 32. The page number goes in black at the right margin; in detail
                        // mode it subtracts the cover and contents pages.
                        font.setColor(BaseColor.BLACK);
                        // 右下角页码
                        ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT,
                                sectionState[1] == 0 ? new Phrase("" + currPageNumber, font) : new Phrase( "" + (currPageNumber - sectionState[0]), font),
                                _document.right(), _document.bottom() - 33, 0);
                    }

                    // Restores the shared font, so body text laid out after this page break keeps
                    // its settings.
                    font.setSize(fontSize);
                    font.setStyle(fontStyle);
                    font.setColor( fontColor );
                }
            });

            // 颜色定义
            int   firstColor  = ThemeDrawables.ThemeColors.getColorFirst();
            // The heading colour is the third theme colour for style 0 and the first theme colour
            // for any other style.
            int   subTitleColor1  = ThemeDrawables.ThemeColors.getColorThird();

            if ( pdfReportStyle != 0 ) {
                subTitleColor1 = firstColor;
            }
            BaseColor  fontColor       = new BaseColor(Color.red( subTitleColor1 ), Color.green( subTitleColor1 ), Color.blue( subTitleColor1 ), Color.alpha( subTitleColor1 ));
            // Both fonts take the heading colour for the cover text.
            font.setColor( fontColor );
            fontSubscription.setColor( fontColor );

            // 打开文档，将要写入内容
            document.open();

            // 文档唯一ID
            font.setSize(14);
            // Shows the first 8 characters of babyId as XXXX-XXXX in upper case. A babyId shorter
            // than 8 characters throws, and the outer catch ends this pass.
            StringBuilder  docUuid = new StringBuilder( baby.babyId.substring(0,4) )
                    .append("-")
                    .append(baby.babyId.substring(4,8));
            // Cover sequence: id, title, avatar, name and gender, birth, blood type, generation
            // time and signature, spaced to fill the first page.
            Paragraph paragraph = new Paragraph( docUuid.toString().toUpperCase(), font );
            paragraph.setSpacingAfter(20.5f);
            document.add( paragraph );

            // 显示标题
            font.setSize(24);
            String titleFormat = _context.getResources().getString(R.string.report_title_report);
            paragraph = new Paragraph(String.format(titleFormat, baby.name), font);
            // The space after the title is a fifteenth of the page height, about 56 points on A4.
            paragraph.setSpacingAfter(document.getPageSize().getHeight() / 15);
            paragraph.setAlignment(Paragraph.ALIGN_CENTER);
            document.add(paragraph);

            // 显示宝宝的头像
            try {
                Bitmap bitmap = null;
                // Uses the image file named by baby.avatarPath when it exists, else the launcher icon.
                // If the decode gives null, the NullPointerException is caught and the cover has
                // no avatar.
                if ( !TextUtils.isEmpty(baby.avatarPath) && new File( baby.avatarPath ).exists() ) {
                    bitmap = BitmapFactory.decodeFile( baby.avatarPath );
                }
                else {
                    bitmap = BitmapFactory.decodeResource(_context.getResources(), R.mipmap.ic_launcher );
                }

                // The corner radius is half the shorter side, so a square image becomes a circle;
                // a 400 by 300 bitmap gets radius 150. The result is then set to 170 by 170
                // points.
                int width = bitmap.getWidth();
                int length = bitmap.getHeight();
                Image avatarImage = Image.getInstance(BitmapUtils.toBytes(
                        BitmapUtils.toRoundCorner( bitmap, false, 0, width > length ? length /2 : width / 2)));
                avatarImage.scaleAbsolute( 170, 170);
                avatarImage.setAlignment(Element.ALIGN_CENTER);
                document.add(avatarImage);
            } catch ( NullPointerException npe)     {
            }

            // 显示宝宝昵称和性别
            font.setSize(20);
            String nameAndGender = baby.name + " (" + baby.gender.getLabel( _context ) + ")";
            paragraph = new Paragraph(nameAndGender, font);
            // The gap above the name is a twentieth of the page height, about 42 points on A4.
            paragraph.setSpacingBefore(document.getPageSize().getHeight() / 20);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            document.add(paragraph);

            // 宝宝生日和血型
            font.setSize(14);
            String bornLine = _context.getResources().getString(R.string.base_info_born) + ": " +
                    RecordUtils.formatDateTime( _context, baby.birthTime );
            paragraph = new Paragraph(bornLine, font);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            paragraph.setSpacingBefore(30f);
            document.add(paragraph);

            String bloodTypeLine = _context.getResources().getString(R.string.base_info_blood_type) + ": " + baby.bloodType.getLabel( _context );
            paragraph = new Paragraph(bloodTypeLine, font);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            document.add(paragraph);

            // 生成日期
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The generation time uses the device clock in a fixed yyyy-MM-dd HH:mm:ss form.
            String generatedLine = _context.getResources().getString(R.string.record_date) + ": " + formatter.format(new Date( System.currentTimeMillis() ));
            paragraph = new Paragraph(generatedLine, font);
            paragraph.setSpacingBefore(20f);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            // This later call replaces the 20-point spacing set just above.
            paragraph.setSpacingBefore(144f);   // 50.8mm
            document.add(paragraph);

            // 签名
            fontSubscription.setSize( 14 );
            String signature = _context.getResources().getString(R.string.report_author);
            paragraph = new Paragraph(signature,fontSubscription);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            document.add(paragraph);

            /////////////////////////////////////////////////////////////////////////////////////////
            /// 以下是目录
            /////////////////////////////////////////////////////////////////////////////////////////
            indexPhase[0] = true;

            // The contents phase begins, and contents text is black whatever the style.
            font.setColor(BaseColor.BLACK);
            // The page break starts the contents page, which the page event counts as part of the
            // cover and contents section.
            document.newPage();

            // 显示目录
            font.setSize(24);
            String contentsTitle = _context.getResources().getString(R.string.report_document_index);
            paragraph = new Paragraph(contentsTitle, font);
            paragraph.setSpacingAfter(20);
            document.add(paragraph);

            // 标题内容区
            Iterator<ReportEntry> entryIterator = listEntrys.iterator();
            // Each entry's depth is read from the number of dots in its text: one for top-level
            // headings such as "1. ...", two for "1.1. ...", three for a deeper level. Dots inside
            // the label or month text also add to the count.
            while(entryIterator.hasNext()) {
                ReportEntry entry = entryIterator.next();
                String displayText = entry.text;
                int pagenum = entry.page;

                // 1. 判断是否要显示连接线和页码
                boolean bLinesAndPages = true;

                // 2. 属性判断
                if ( RecordUtils.countOccurrences(displayText, ".") == 1 ) {
                    bLinesAndPages = false;
                    font.setSize(14);
                }

                // The second level is indented four spaces at size 10, and a third level is
                // indented with tabs at size 8. Any other count keeps the previous entry's size
                // and still shows a page number.
                if ( RecordUtils.countOccurrences(displayText, ".") == 2 ) {
                    displayText = "    " + displayText;
                    font.setSize(10);
                }
                else if ( RecordUtils.countOccurrences(displayText, ".") == 3 ) {
                    displayText = "\t\t" + displayText;
                    font.setSize(8);
                }

                // 3. 生成文字
                paragraph = new Paragraph( displayText , font);
                // Lower levels end with a dotted leader and the first-pass page number. The number
                // links to the destination named by the entry's full title.
                if ( bLinesAndPages ) {
                    // 拼接页码
                    Chunk theDots = new Chunk(new DottedLineSeparator());
                    Chunk thePage = new Chunk(pagenum + "");
                    // The link target is the original title, not the indented displayText, so it
                    // matches the name set by setLocalDestination in the detail section.
                    thePage.setLocalGoto(entry.text);

                    Chunk refToThePage = new Chunk(thePage);
                    paragraph.add(theDots);
                    paragraph.add(refToThePage);
                }

                paragraph.setSpacingAfter(10f);
                document.add(paragraph);
            }

            /////////////////////////////////////////////////////////////////////////////////////////
            /// 以下是详情
            /////////////////////////////////////////////////////////////////////////////////////////
            indexPhase[0] = false;
            // The detail phase starts. From the next page on, the footer number subtracts the
            // cover and contents pages, so it lines up with the first-pass numbers.
            document.newPage();

            // 1. 生长发育
            font.setSize( 18 );
            font.setStyle( Font.BOLD );
            String title = "1. " + _context.getResources().getString(R.string.report_baby_record_status);
            // Each heading registers a named destination equal to its title, which is what the
            // contents links point to.
            document.add( new Paragraph(new Chunk(title, font).setLocalDestination(title)));

            font.setStyle( Font.NORMAL );
            font.setSize( 14 );
            font.setStyle( Font.NORMAL );
            title = "1.1. " + _context.getResources().getString(R.string.report_baby_record_graph );
            document.add(new Paragraph(new Chunk(title, font).setLocalDestination(title)));

            // Reuses the image built in the first pass.
            document.add(pdfImage);

            // 1.2. 生长发育表格
            title =  "1.2. " + _context.getResources().getString(R.string.report_baby_record_table );
            paragraph = new Paragraph(new Chunk(title, font).setLocalDestination(title));
            paragraph.setSpacingAfter( 20 );
            document.add( paragraph );

            // Same layout as the first-pass table, but this time the rows carry the computed
            // summaries.
            PdfPTable table = new PdfPTable(5);
            table.setWidths(new int[]{2, 2, 3, 2, 2});
            table.setWidthPercentage(100);          // 设置宽度为100％填充
            table.getDefaultCell().setPadding(60);  // 设置表格默认填充为60
            table.getDefaultCell().setBorderWidth(20); // 设置边框宽
            table.getDefaultCell().setBorderColor(BaseColor.GRAY);

            // 表头处理
            BaseColor headerColor = new BaseColor(195, 195, 195);
            font.setSize( 10 );
            font.setColor(BaseColor.BLACK);
            for (int i = 0; i < RecordUtils.reportRecordNames.length; i++) {
                String headerName = _context.getResources().getString(RecordUtils.reportRecordNames[i]);

                PdfPCell cell = new PdfPCell(new Phrase(headerName, font));
                cell.setUseAscender(true);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBackgroundColor(headerColor);
                cell.setMinimumHeight(22F);
                cell.setBorderColor(headerColor);
                if (0 == i) {
                    cell.setBorder(Rectangle.TOP | Rectangle.LEFT | Rectangle.BOTTOM);
                } else if (i == RecordUtils.reportRecordNames.length - 1) {
                    cell.setBorder(Rectangle.TOP | Rectangle.RIGHT | Rectangle.BOTTOM);
                } else {
                    cell.setBorder(Rectangle.TOP | Rectangle.BOTTOM);
                }

                table.addCell(cell);
            }

            // 记录表格
            int currentItem = 0;
            BaseColor clrGrey = new BaseColor(215, 215, 215);
            boolean bGrey;
            RecordUtils.SummaryItem summaryItem;
            int nItems = 0;
            for (RecordUtils.RecordCategory recordCategory : RecordUtils.recordCategories) {
                font.setColor(BaseColor.BLACK);

                String categoryName = recordCategory.getLabel( _context );
                RecordUtils.RecordType[] recordTypes = recordCategory.getRecordTypes();

                PdfPCell cell = new PdfPCell(new Phrase(categoryName, font));
                cell.setUseAscender(true);
                cell.setRowspan(recordTypes.length);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBackgroundColor(clrGrey);
                cell.setMinimumHeight(22F);
                cell.setBorderColor(headerColor);
                table.addCell(cell);

                for (RecordUtils.RecordType recordType : recordTypes) {
                    bGrey = ((nItems + 1) % 2) == 0;
                    nItems++;

                    // listSummaryItems now holds one item per type, taken by position. The
                    // placeholder branch applies only if the list is shorter than the number of
                    // type rows.
                    if (currentItem < listSummaryItems.size()) {
                        summaryItem = listSummaryItems.get(currentItem);
                    } else {
                        summaryItem = new RecordUtils.SummaryItem();
                        summaryItem.recordType = recordType;
                        summaryItem.category = recordCategory;
                        summaryItem.rank = -1;
                        summaryItem.weight = -1;
                        summaryItem.timestamp = -1;
                    }
                    currentItem++;

                    String recordTypeName = summaryItem.recordType.getLabel(_context);
                    cell = new PdfPCell(new Phrase(recordTypeName, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

                    if (bGrey) {
                        cell.setBackgroundColor(clrGrey);
                    }
                    cell.setMinimumHeight(22F);
                    cell.setBorderColor(headerColor);
                    table.addCell(cell);

                    // 记录次数 / 平均次数
                    int averageCount = 0;
                    // The count and target rules match the first pass. For example, a milestone
                    // count of 320 shows just "320/315", since it is not below the target.
                    if (summaryItem.rank >= 0) {
                    } else {
                        summaryItem.rank = 0;
                    }
                    if (summaryItem.recordType == RecordType.RECORD_PROCEDURE) {
                        averageCount = 15;
                    } else if (summaryItem.recordType == RecordType.RECORD_VACCINE) {
                        averageCount = 30;
                    } else if (summaryItem.recordType == RecordType.RECORD_MILESTONE) {
                        averageCount = 315;
                    }

                    String strRank;
                    if (averageCount != 0) {
                        String averageCountWording = _context.getResources().getString( R.string.report_baby_record_mission_times );
                        if (summaryItem.rank < averageCount) {
                            strRank =  "" + summaryItem.rank + "/" + averageCount + "(" + String.format(averageCountWording, averageCount - summaryItem.rank) + ")";
                        } else {
                            strRank = "" + summaryItem.rank + "/" + averageCount;
                        }
                    } else {
                        strRank =  "" + summaryItem.rank;
                    }
                    cell = new PdfPCell(new Phrase(strRank, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    if (bGrey) {
                        cell.setBackgroundColor(clrGrey);
                    }
                    cell.setMinimumHeight(22F);
                    cell.setBorderColor(headerColor);
                    table.addCell(cell);

                    // 重量
                    String weight = (summaryItem.weight <= 0
                            || summaryItem.recordType == RecordType.RECORD_BATH)
                            ? "-"
                            : UnitConverter.formatRange( _context,
                            summaryItem.recordType,
                            summaryItem.weight,
                            summaryItem.minValue,
                            summaryItem.maxValue);
                    cell = new PdfPCell(new Phrase(weight, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    if (bGrey) {
                        cell.setBackgroundColor(clrGrey);
                    }
                    cell.setMinimumHeight(22F);
                    cell.setBorderColor(headerColor);
                    table.addCell(cell);

                    // 时间
                    String timespan = (summaryItem.timestamp > 0)
                            ? RecordUtils.formatDurationHms( _context, summaryItem.timestamp)
                            : "-";
                    // The time column shows the summed duration through formatDurationHms when it
                    // is positive, and "-" otherwise.
                    cell = new PdfPCell(new Phrase(timespan, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    if (bGrey) {
                        cell.setBackgroundColor(clrGrey);
                    }
                    cell.setMinimumHeight(22F);
                    cell.setBorderColor(headerColor);
                    table.addCell(cell);
                }
            }
            // The page break keeps section 2 on a fresh page, as in the first pass.
            document.add(table);
            document.newPage();

            // 2. 记录
            font.setColor(BaseColor.BLACK);
            font.setSize( 18 );
            font.setStyle( Font.BOLD );
            title =  "2. " + _context.getResources().getString(R.string.report_record_details );
            // Registers the destination for the "2." contents entry recorded in the first pass.
            document.add( new Paragraph(new Chunk(title, font).setLocalDestination(title)));

            // 2.2 每个月份的记录
            font.setStyle( Font.NORMAL );
            // Walks the same month map in the same order, so the index-based titles match the
            // first-pass entries one for one.
            Iterator<Map.Entry<Long, ArrayList<RecordUtils.BabyRecord>>> iterator = mapMonthRecords.entrySet().iterator();
            int index = 0;
            while (iterator.hasNext()) {
                Map.Entry<Long, ArrayList<RecordUtils.BabyRecord>> obj = iterator.next();
                long key = obj.getKey();

                font.setSize( 14 );
                Calendar.getInstance().setTimeInMillis(key);

                String strMonth = RecordUtils.formatYearMonth(key);

                String strMonthAge = _context.getResources().getString(R.string.report_baby_month_age );

                index++;
                // Must equal the first-pass title character for character, or the contents link
                // for this month finds no destination.
                title =  "2." + index + ". " + strMonth + " (" + strMonthAge + ":" + RecordUtils.monthsBetween(baby.birthTime, key) + ")";
                Paragraph month = new Paragraph(new Chunk(title, font).setLocalDestination(title));
                month.setSpacingBefore( 20 );
                month.setSpacingAfter( 20 );
                document.add(month);

                ArrayList<RecordUtils.BabyRecord> monthRecords = obj.getValue();

                // 表格
                table = new PdfPTable(4);
                table.setWidths(new int[]{2, 2, 6, 7});
                table.setWidthPercentage(100);          // 设置宽度为100％填充
                table.getDefaultCell().setPadding(60);  // 设置表格默认填充为60
                table.getDefaultCell().setBorderWidth(20); // 设置边框宽
                table.getDefaultCell().setBorderColor(BaseColor.GRAY);

                font.setSize( 10 );
                int currentDay = 0;
                BaseColor baseColor = new BaseColor(195, 195, 195);

                // Same day-row and cell rules as the first pass. currentDay resets for each month,
                // so each month's table starts with a date row.
                for (RecordUtils.BabyRecord record : monthRecords) {
                    calendar.setTimeInMillis(record.startTime);

                    if (calendar.get(Calendar.DAY_OF_MONTH) != currentDay) {
                        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        String dateString = dateFmt.format( new Date(record.startTime));
                        String dayOfWeek = RecordUtils.getWeekdayNameByIndex(calendar.get(Calendar.DAY_OF_WEEK));
                        PdfPCell cell = new PdfPCell(new Phrase(dateString + "(" + dayOfWeek + ")", font));
                        cell.setColspan(4);
                        cell.setUseAscender(true);
                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                        cell.setBackgroundColor(baseColor);
                        cell.setMinimumHeight(22F);
                        cell.setBorderColor(baseColor);

                        table.addCell(cell);

                        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                    }

                    String timeString = RecordUtils.formatTimeHourMinute( _context, record.startTime );
                    PdfPCell cell = new PdfPCell(new Phrase(timeString, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBorderColor(baseColor);
                    cell.setMinimumHeight(22F);
                    table.addCell(cell);

                    String recordTypeName = record.recordType.getLabel(_context);
                    cell = new PdfPCell(new Phrase(recordTypeName, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBorderColor(baseColor);
                    cell.setMinimumHeight(22F);
                    table.addCell(cell);

                    // 重量和持续时间
                    StringBuilder weightAndDuration = new StringBuilder();
                    if (record.endTime != -1) {
                        if ( !record.lrDuration.equals("0#0")) {
                            weightAndDuration.append(RecordUtils.formatDurationString(_context, record.lrDuration));
                        } else {
                            weightAndDuration.append(RecordUtils.formatDuration(_context, record.startTime, record.endTime));
                        }

                        if (record.value != -1) {
                            weightAndDuration.append(" ");
                            weightAndDuration.append(UnitConverter.formatMeasurement(_context, record));
                        }
                        if ( !record.lrDuration.equals("0#0"))
                            weightAndDuration.append("(").append(RecordUtils.formatTickerDuration(_context, record.lrDuration)).append(")");
                    } else {
                        if (record.value != -1) {
                            weightAndDuration.append(UnitConverter.formatMeasurement(_context, record));
                        } else {
                            weightAndDuration.append("/");
                        }
                    }
                    cell = new PdfPCell(new Phrase( weightAndDuration.toString(), font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBorderColor(baseColor);
                    cell.setMinimumHeight(22F);
                    table.addCell(cell);

                    cell = new PdfPCell(new Phrase(record.note, font));
                    cell.setUseAscender(true);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    cell.setBorderColor(baseColor);
                    cell.setMinimumHeight(22F);
                    table.addCell(cell);
                }

                document.add(table);
            }
            // The closing page begins on its own page. setupCover is set just before close, so
            // this page ends with the cover background.
            document.newPage();
            /// 结尾颜色主题
            firstColor  = ThemeDrawables.ThemeColors.getColorFirst();
            // The heading colour is chosen again by the same rule, since the contents and detail
            // sections switched the font to black.
            subTitleColor1  = ThemeDrawables.ThemeColors.getColorThird();

            if (pdfReportStyle != 0) {
                subTitleColor1 = firstColor;
            }
            fontColor       = new BaseColor(Color.red( subTitleColor1 ), Color.green( subTitleColor1 ), Color.blue( subTitleColor1 ), Color.alpha( subTitleColor1 ));
            font.setColor( fontColor );
            fontSubscription.setColor( fontColor );

            // A blank line with 23 points after it moves the QR code down from the top margin.
            paragraph = new Paragraph( " ", font);
            paragraph.setSpacingAfter(23);
            document.add( paragraph );

            // 二维码
            try {
                // Bundled QR image at 155 by 155 points. A NullPointerException while decoding or
                // converting it is caught, and the page goes on without the image.
                Image pdfImage4 = Image.getInstance(BitmapUtils.toBytes(BitmapFactory.decodeResource(_context.getResources(),
                        R.drawable.mybaby_qrcode)));
                pdfImage4.scaleAbsolute(155, 155);
                pdfImage4.setAlignment(Element.ALIGN_CENTER);
                document.add(pdfImage4);
            } catch( NullPointerException e ) {
            }

            // 签名
            fontSubscription.setSize( 18 );
            String closingLine = _context.getResources().getString(R.string.report_author);
            paragraph = new Paragraph( closingLine ,fontSubscription);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            paragraph.setSpacingBefore(35f);
            document.add(paragraph);

            closingLine = _context.getResources().getString(R.string.report_thanks);
            paragraph = new Paragraph( closingLine ,fontSubscription);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            paragraph.setSpacingBefore(23);
            document.add(paragraph);

            font.setSize( 18 );
            String companyName = _context.getResources().getString(R.string.report_company);
            paragraph = new Paragraph( companyName ,font);
            paragraph.setAlignment(Element.ALIGN_CENTER);
            // The company line is pushed down by a third of the page height plus 40, about 321
            // points on A4.
            paragraph.setSpacingBefore(document.getPageSize().getHeight() / 3 + 40);
            document.add(paragraph);

            // Setting the flag before close makes the final page end draw the cover background and
            // dots instead of header, footer and number.
            setupCover[0] = true;
            document.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, the stream is closed so the partial file can be deleted, and null tells
            // the worker not to call back.
            if ( null != fos ) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                }
            }
            file.delete();
            return null;
        }
        // A cancellation during writing removes the finished file, and null is returned.
        if ( Thread.currentThread().isInterrupted() ) {
            file.delete();
            return null;
        }

        // The absolute path that the worker passes to ReportCallback.
        return file.getAbsolutePath();
    }

    /**
     * Collects this task's records for the time range, filtered by the selections of
     * ReportRequestAct, and stores them under the UUID. Nothing is stored when the baby is not
     * found, and any exception is logged, not thrown.
     */
    private void loadRecords( final long _startTime, final long _endTime, final UUID _uuid ) {
        // Rereads the current baby id, so a change to the setting since generateReportAsync is
        // picked up here.
        babyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");

        try {
            // When the cache is not ready, baby keeps the value set by generateReportAsync.
            if ( AppMain.getInstance().isCacheReady() )    {
                baby = AppMain.getInstance().getCacheManager().getBaby( babyId );
            }

            // 加载宝宝信息
            if ( null != baby ) {
                // Replaces tooth slots 0 to 19 with cached entries but keeps each slot's drawable.
                // Slots with no cached tooth stay as they are.
                for ( int toothId = 0; toothId <= 19; ++toothId )   {
                    UITeethView.Tooth t = null;
                    if ( AppMain.getInstance().isCacheReady() ) {
                        t = AppMain.getInstance().getCacheManager().getTooth(babyId, toothId);
                    }

                    if ( null != t ) {
                        t.icon = teeth[toothId].icon;
                        teeth[toothId] = t;
                    }
                }
                // Keyed by recordId, so records sharing an id keep only the last one seen.
                TreeMap<String, RecordUtils.BabyRecord> records = new TreeMap<String, RecordUtils.BabyRecord>();
                // Types the user selected; records of any other type are dropped.
                List< RecordType> basicFilters = ReportRequestAct.getSelectedBasicFilters();

                // Optional tag lists per type. A type with a list keeps only records whose tag is
                // in it, and a type without one keeps all its records.
                Map< RecordType, ArrayList<String> > advFilters = ReportRequestAct.getSelectedAdvFilters();
                // Stays empty when the cache is not ready, which leaves an empty map for the task.
                List< RecordUtils.BabyRecord> records_org = new ArrayList<RecordUtils.BabyRecord>();
                if ( AppMain.getInstance().isCacheReady() ) {
                    records_org = AppMain.getInstance().getCacheManager().getRecords(babyId, _startTime, _endTime);
                }

                for ( RecordUtils.BabyRecord record : records_org )
                    if ( basicFilters.contains( record.recordType) ) {
                        ArrayList<String>  tags = advFilters.get( record.recordType );
                        if ( null == tags ) {
                            records.put( record.recordId, record );
                        } else {
                            if ( tags.contains( record.tag ) ) {
                                records.put( record.recordId, record );
                            }
                        }
                    }

                // Stored even when empty, so generateReport finds a map for this UUID.
                reportRecords.put( _uuid, records );
            }
        }
        catch ( Exception e ) {
            // Errors are only logged. generateReport then runs with whatever was stored, which may
            // be nothing.
            Logger.error( "MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage() );
        }
    }

    /**
     * Drops the task's records; does nothing when the UUID has no entry.
     */
    private void clearRecords( final UUID _uuid ) {
        reportRecords.remove( _uuid );
    }

    /**
     * Starts report generation for the current baby on a new thread under _uuid. Nothing starts,
     * and the callback is never called, when the cache is not ready or the baby is not found.
     * _uuid must be non-null, since it is hashed for the thread name and used as a TreeMap key.
     */
    public void generateReportAsync(final Context _context, final long _startTime, final long _endTime, UUID _uuid, final ReportCallback _callback ) {
        babyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");

        // 加载宝宝信息
        if ( AppMain.getInstance().isCacheReady() ) {
            baby = AppMain.getInstance().getCacheManager().getBaby( babyId );

            if ( null != baby )    {
                final UUID uuid = _uuid;
                // The worker loads records, checks for cancellation, generates the report and
                // calls back only with a path and no interruption. On exit it always unregisters
                // itself and drops its records.
                Thread thread = new Thread( new Runnable() {
                    @Override
                    public void run() {
                        // 在后台线程加载记录并生成报告
                        try {
                            PdfReportManager.this.loadRecords(_startTime, _endTime, uuid);
                            // Interruption is checked only between steps, so a cancel during
                            // loading takes effect here.
                            if ( Thread.currentThread().isInterrupted() ) {
                                return;
                            }
                            // Null comes back on failure, on interruption, or when the layout pass
                            // throws; no callback follows.
                            String   fileName = PdfReportManager.this.generateReport( uuid, _context, _startTime, _endTime );
                            if ( null != fileName && !Thread.currentThread().isInterrupted() ) {
                                _callback.onReportReady( fileName );
                            }
                        } finally {
                            // Removal uses the same lock as cancelTask; if cancelTask already
                            // removed the entry, this does nothing.
                            synchronized ( runningTasks ) {
                                runningTasks.remove( uuid );
                            }
                            PdfReportManager.this.clearRecords( uuid );
                        }
                    }
                }, "PdfManager_RunTask" + _uuid.hashCode() ) {
                    // Overrides interrupt only to call the default behaviour.
                    @Override
                    public void interrupt() {
                        super.interrupt();
                    }
                };
                // Registered before start, so cancelTask can find the thread as soon as this
                // method returns.
                synchronized ( runningTasks ) {
                    runningTasks.put( _uuid, thread );
                }
                thread.start();
            }
        }
    }

    /**
     * Cancels a task by UUID: unregisters and interrupts its thread and drops its records. An
     * unknown or finished UUID does nothing. The worker notices the interrupt only at its checks,
     * so work continues until the next check, after which the file is deleted or the callback is
     * skipped.
     */
    public void  cancelTask(UUID _uuid) {
        Thread   thread;
        synchronized ( runningTasks ) {
            thread = runningTasks.remove(_uuid);
        }

        if ( null != thread ) {
            thread.interrupt();
            clearRecords( _uuid );
        }
    }

}
