/*
 * Lists the BabyRecord items passed in the serializable "records" extra. Each row shows the record
 * type's icon and name, its role, and two time strings formatted from record.id. onCreate reads
 * the extra, then applyThemeBackgrounds sets up the title bar, and redirectToLoadingIfNeeded
 * installs an adapter that reads the records field directly. Each newly inflated row's height is
 * set to the list height divided by 9.5, so about nine and a half rows fill the list.
 */
package com.lorsalix.mamamia.act.record;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.act.BaseActivity;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.sync.EventTracker;

import java.util.ArrayList;

public class LatestUpdatesAct extends BaseActivity {

    /**
     * Replaced in onCreate by the extra; the adapter's getCount reads it, so it must be non-null
     * by the time the list asks for a count.
     */
    private ArrayList<RecordUtils.BabyRecord> records = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unchecked cast: a value of another serializable type would fail only when the elements
        // are read.
        records = (ArrayList<RecordUtils.BabyRecord>) getIntent().getSerializableExtra("records");
        setContentView(R.layout.act_latest_updates);

        applyThemeBackgrounds();
        redirectToLoadingIfNeeded();
    }

    private void applyThemeBackgrounds() {
        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(LatestUpdatesAct.this, R.drawable.ic_back));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatCollector().addEvent("UI.Click.LatestUpdatesAct.Back");
                        EventTracker.onEvent(LatestUpdatesAct.this, "LatestUpdatesAct_Back");
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };

        findViewById(R.id.leftLayout     ).setOnClickListener     (onClickListener);

        // INVISIBLE keeps the right icon's space in the title bar while hiding it.
        findViewById(R.id.rightIcon).setVisibility(View.INVISIBLE);

        ((TextView)findViewById(R.id.captionTitle     )).setText(getResources().getString(R.string.record_latest_updates));
    }

    /**
     * Installs the adapter. getItem and getRecord return records entries by position, and
     * getItemId is just the position.
     */
    private void redirectToLoadingIfNeeded() {
        final ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(new BaseAdapter() {

            public RecordUtils.BabyRecord getRecord(int index) {
                return records.get(index);
            }

            @Override
            public int getCount() {
                return records.size();
            }

            @Override
            public Object getItem(int position) {
                return getRecord(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                ViewHolder holder;
                // Height and holder are set only when a row is first inflated; recycled rows keep
                // the height they were given then.
                if (convertView == null) {
                    convertView = LayoutInflater.from(LatestUpdatesAct.this).inflate(R.layout.list_item_latest_updates, parent, false);

                    // A one-element array lets the anonymous layout listener assign params, since
                    // captured locals must be effectively final.
                    final AbsListView.LayoutParams[] params = new AbsListView.LayoutParams[1];
                    final View itemView = convertView;

                    // The height is known only after the list's first layout. A 950 px list gives
                    // 100 px rows; a 1000 px list gives 105.26, truncated to 105.
                    if (listView.getHeight() != 0) {
                        if (itemView.getLayoutParams() != null) {
                            // inflate with the parent normally gives layout params, which are cast
                            // to the list's type; the else branch builds full-width params when
                            // there are none.
                            params[0] = (AbsListView.LayoutParams) itemView.getLayoutParams();
                            params[0].height = (int) (listView.getHeight() / 9.5f);
                        } else {
                            params[0] = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (listView.getHeight() / 9.5f));
                        }

                        itemView.setLayoutParams(params[0]);
                    } else {
                        // Before layout, each row inflated at that time registers its own
                        // listener, which sizes that row once the list has a height.
                        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // removeOnGlobalLayoutListener exists from API 16 on; older
                                // versions use the older name for the same removal.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                if (itemView.getLayoutParams() != null) {
                                    params[0] = (AbsListView.LayoutParams) itemView.getLayoutParams();
                                    params[0].height = (int) (listView.getHeight() / 9.5f);
                                } else {
                                    params[0] = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (listView.getHeight() / 9.5f));
                                }

                                itemView.setLayoutParams(params[0]);
                            }
                        });
                    }

                    // Caching the child views in the tag lets recycled rows skip the findViewById
                    // lookups.
                    holder = new ViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.name = (TextView) convertView.findViewById(R.id.name);
                    holder.role = (TextView) convertView.findViewById(R.id.role);
                    holder.time = (TextView) convertView.findViewById(R.id.time);
                    holder.date = (TextView) convertView.findViewById(R.id.date);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Binding runs for every call, including recycled rows, so every field is
                // overwritten for the new position.
                final RecordUtils.BabyRecord record = getRecord(position);
                holder.icon.setImageDrawable(record.recordType.getIcon(LatestUpdatesAct.this));
                holder.name.setText(LatestUpdatesAct.this.getResources().getString(record.recordType.getNameResId()));
                holder.role.setText(RecordUtils.roleFromString(record.roleType));
                // The record's id is the value passed to both formatting helpers for the date and
                // weekday strings.
                holder.time.setText(String.format(LatestUpdatesAct.this.getResources().getString(R.string.record_last_modify_at), RecordUtils.formatDateYYMMDD(LatestUpdatesAct.this, record.id)));
                holder.date.setText(RecordUtils.formatWeekdayTime(record.id));

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                return convertView;
            }

            // Per-row cache of the five child views, stored as the row's tag.
            class ViewHolder {
                ImageView icon;
                TextView name;
                TextView role;
                TextView time;
                TextView date;
            }
        });
    }
}
