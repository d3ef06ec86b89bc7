/*
 * Lists the PDF files in the report folder and keeps them in the files array, newest first, with
 * each row showing the file's name, date and size. loadFiles is the only place that replaces that
 * array and refreshes the adapter. It runs at the end of onCreate and again after each successful
 * delete or rename, so the adapter must exist before its first call. The adapter and both click
 * listeners index files by list position, so they always read the array that loadFiles last
 * stored. A long press opens a dialog whose first group sends the chosen file to rename, share or
 * delete.
 */
package com.lorsalix.mamamia.act.pdfReport;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

/**
 * The saved PDF reports, newest first. Tap opens one in ReportingAndReadAct (read mode); a long
 * press offers rename, share and delete. Opening, renaming or deleting a report returns RESULT_OK,
 * which also closes a reporting screen that started this one, since its report may be stale.
 */
public class ReportFolderAct extends BaseActivity2 {

    /**
     * Starts as an empty array rather than null, so getCount returns 0 before loadFiles runs and
     * whenever the folder can't be listed.
     */
    private File[] files = new File[0];
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_simple_list);

        initTitleBar(R.string.report_folder, 0, null);

        ListView listView = (ListView) findViewById(R.id.listView);
        ((TextView) findViewById(R.id.empty)).setText(R.string.report_folder_empty);
        listView.setEmptyView(findViewById(R.id.empty));
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return files.length;
            }

            @Override
            public Object getItem(int position) {
                return files[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated and given their background only once; a recycled row keeps
                // both and only gets its texts rebound below.
                if (convertView == null) {
                    convertView = LayoutInflater.from(ReportFolderAct.this).inflate(R.layout.list_item_option, parent, false);
                    convertView.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));
                }
                File file = files[position];
                // A new Calendar is made for each row and set to the file's modification time,
                // because formatDateSlash takes a Calendar.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(file.lastModified());
                ((TextView) convertView.findViewById(R.id.name)).setText(file.getName());
                ((TextView) convertView.findViewById(R.id.value)).setText(RecordUtils.formatDateSlash(cal) + "  " + RecordUtils.formatFileSize(file.length(), 1));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The result is set before the reader opens, and this screen stays open, so the
                // caller gets RESULT_OK whenever this screen later finishes.
                setResult(RESULT_OK);
                startActivity(new Intent(ReportFolderAct.this, ReportingAndReadAct.class).putExtra("readPath", files[position].getPath()));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final File file = files[position];
                // The one-element array lets the listeners, which are built inside the call that
                // creates the dialog, reach that dialog afterwards.
                final Dialog[] dialogs = new Dialog[1];
                dialogs[0] = DialogHelper.showIosListDialog(ReportFolderAct.this,
                        new int[][]{{R.string.report_rename, R.string.report_share, R.string.delete}, {R.string.cancel}},
                        new AdapterView.OnItemClickListener[]{new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                dialogs[0].cancel();
                                // Positions count within the first group: 0 is rename, 1 is share
                                // and any other position deletes. A failed delete shows no message
                                // and keeps the result and list as they were.
                                if (position == 0) {
                                    rename(file);
                                } else if (position == 1) {
                                    share(file);
                                } else if (file.delete()) {
                                    setResult(RESULT_OK);
                                    loadFiles();
                                }
                            }
                        }, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                dialogs[0].cancel();
                            }
                        }});
                return true;
            }
        });
        loadFiles();
    }

    private void loadFiles() {
        // listFiles returns null when the folder is missing or can't be read. The filter keeps
        // only regular files whose names end in lowercase ".pdf", so "A.PDF" is not listed.
        File[] found = new File(AppConfig.pdfFolderTemplate).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".pdf");
            }
        });
        files = found == null ? new File[0] : found;
        // Comparing b to a sorts in descending order: files modified at 200 and 100 come out as
        // 200, then 100.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // Needed because the adapter reads the files field directly and doesn't see the new array
        // on its own.
        adapter.notifyDataSetChanged();
    }

    private void rename(final File file) {
        String name = file.getName();
        final Dialog[] dialogs = new Dialog[1];
        // Drops the last four characters, the ".pdf" that every listed file has, so "march.pdf"
        // opens with "march" filled in.
        dialogs[0] = DialogHelper.showRenameDialog(this, name.substring(0, name.length() - 4), new DialogHelper.TextInputCallback() {
            @Override
            public void onTextSubmit(String text) {
                text = RecordUtils.trimSpaces(text);
                // Input that is empty after trimming, or that contains a slash (which would name a
                // path in another folder), is ignored, and the dialog stays open.
                if (TextUtils.isEmpty(text) || text.contains("/")) {
                    return;
                }
                File target = new File(file.getParent(), text + ".pdf");
                // Keeping the same name counts as success without a rename. Because of
                // short-circuiting, renameTo only runs when the target is free. For example,
                // renaming "march" to "april" while april.pdf exists shows the toast and keeps the
                // dialog open.
                if (!target.equals(file) && (target.exists() || !file.renameTo(target))) {
                    Toast.makeText(ReportFolderAct.this, R.string.report_rename_fail, Toast.LENGTH_SHORT).show();
                    return;
                }
                dialogs[0].dismiss();
                setResult(RESULT_OK);
                loadFiles();
            }

            @Override
            public void onConfirm() {
                // Closes the dialog without renaming anything.
                dialogs[0].dismiss();
            }
        });
    }

    private void share(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        // The authority must match the one the app declares for its FileProvider, and the file
        // must lie in a path that provider is set up to serve, or getUriForFile throws.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.lorsalix.mamamia.provider", file));
        // Lets the app that receives the content URI read it, since the file itself is private to
        // this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.report_share)));
    }
}
