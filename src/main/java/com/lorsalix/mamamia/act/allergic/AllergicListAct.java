/*
 * Lists the current baby's allergy entries and opens AllergicEditAct to add or edit one. Entries
 * come from the cache manager into the data field, and an empty or missing list is replaced by an
 * example entry. The adapter reads data on every call, so after an edit returns OK,
 * onActivityResult only has to replace the list and notify the adapter. Leaving by the back button
 * or the system back key always returns RESULT_OK with no intent.
 */
package com.lorsalix.mamamia.act.allergic;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.sync.EventTracker;

import java.util.ArrayList;
import java.util.List;

public class AllergicListAct extends BaseActivity2 {

    /**
     * Read once when the activity is constructed, so the list keeps showing that baby even if the
     * current baby changes while it is open.
     */
    private final String babyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");
    private List<RecordUtils.Contact> data;
    /**
     * Example entry shown when the baby has no entries, built with "-1" for both id arguments.
     */
    private RecordUtils.Contact newRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_allergic_list);

        newRecord = new RecordUtils.Contact("-1", "-1", getString(R.string.example_allergic), getString(R.string.example_allergic_description));

        loadRecords();
    }

    /**
     * If the cache is not ready, data stays null and the size call throws. The catch logs it, and
     * the null check below then builds a list holding only the example entry. With a ready cache
     * and no entries, the example is added to the returned list.
     */
    private void loadRecords() {

        try {
            if (AppMain.getInstance().isCacheReady()) {
                data = AppMain.getInstance().getCacheManager().getAllergics(babyId);
            }
            if (data.size() == 0) {
                data.add(newRecord);
            }
        } catch (Exception ex) {
            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + ex.getMessage());
        }
        if (data == null) {
            data = new ArrayList<RecordUtils.Contact>();
            data.add(newRecord);
        }

        initTitleBar();
        initList();
    }

    /**
     * Back returns RESULT_OK. Add opens the edit screen without data, so that screen starts in add
     * mode, under request code 123.
     */
    private void initTitleBar() {

        ImageView checkBitMap = (ImageView) findViewById(R.id.rightIcon);
        checkBitMap.setBackgroundDrawable(new ColorDrawable());
        checkBitMap.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(AllergicListAct.this, R.drawable.ic_nav_add));

        ImageView backBitmap = (ImageView) findViewById(R.id.leftIcon);
        backBitmap.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(AllergicListAct.this, R.drawable.ic_back));


        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatCollector().increment("UI.Click.AllergicListAct.Back");// 点击事件次数统计
                        EventTracker.onEvent(AllergicListAct.this, "AllergicListAct_Back");
                        setResult(RESULT_OK, null);
                        finish();
                        break;
                    case R.id.rightLayout:
                        AppMain.getInstance().getStatCollector().increment("UI.Click.AllergicListAct.Add");// 点击事件次数统计
                        EventTracker.onEvent(AllergicListAct.this, "AllergicListAct_Add");
                        Intent intent = new Intent(AllergicListAct.this, AllergicEditAct.class);
                        startActivityForResult(intent, 123);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                        break;

                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener(listener);
        findViewById(R.id.rightLayout).setOnClickListener(listener);

        TextView tv;
        tv = (TextView) findViewById(R.id.captionTitle);
        tv.setText(R.string.act_allergies);
    }

    private void initList() {

        ListView listView = (ListView) findViewById(R.id.listView);
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Reports 20 rows beyond the data; for example, 3 entries give 23 rows. The extra
                // rows have no item, so they show empty text and ignore clicks.
                return data.size() + 20;
            }

            @Override
            public Object getItem(int position) {
                if (position < data.size()) {
                    return data.get(position);
                } else {
                    return null;
                }
            }

            @Override
            public long getItemId(int position) {
                return position;

            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(AllergicListAct.this).inflate(R.layout.list_item_allergic, parent, false);
                    convertView.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));

                    // Each new row gets a height of the list height divided by 11.5, for example
                    // 80 px for a 920 px list. Before the list is laid out its height is 0, so a
                    // listener that first removes itself sets the height after the next layout.
                    // The one-element array lets that listener assign the params.
                    final AbsListView.LayoutParams[] layoutParams = new AbsListView.LayoutParams[1];
                    final ListView listView = (ListView) findViewById(R.id.listView);
                    if (listView.getHeight() != 0) {
                        if (convertView.getLayoutParams() != null) {
                            layoutParams[0] = (AbsListView.LayoutParams) convertView.getLayoutParams();
                            layoutParams[0].height = (int) (listView.getHeight() / 11.5f);
                        } else {
                            layoutParams[0] = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (listView.getHeight() / 11.5f));
                        }
                        convertView.setLayoutParams(layoutParams[0]);
                    } else {
                        final View itemView = convertView;
                        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                                if (itemView.getLayoutParams() != null) {
                                    layoutParams[0] = (AbsListView.LayoutParams) itemView.getLayoutParams();
                                    layoutParams[0].height = (int) (listView.getHeight() / 11.5f);
                                } else {
                                    layoutParams[0] = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (listView.getHeight() / 11.5f));
                                }
                                itemView.setLayoutParams(layoutParams[0]);
                            }
                        });
                    }

                    holder = new ViewHolder();
                    holder.nameView = (TextView) convertView.findViewById(R.id.name);
                    holder.nameView.setTextColor(ThemeDrawables.getButtonColorStateList(false));
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // The click listener captures item and position. A recycled view gets a new
                // listener on each bind, so a click always matches the row's current position.
                final RecordUtils.Contact item = (RecordUtils.Contact) getItem(position);
                if (item != null) {
                    holder.nameView.setText(item.title);
                } else {
                    holder.nameView.setText("");
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rows past the data do nothing, and the example entry is passed like a
                        // real one to the edit screen.
                        if (position < data.size() && item != null) {
                            AppMain.getInstance().getStatCollector().increment("UI.Click.Select.AllergicListAct." + item.title);// 点击事件次数统计
                            EventTracker.onEvent(AllergicListAct.this, "AllergicListAct_AllergicItem");
                            Intent intent = new Intent(AllergicListAct.this, AllergicEditAct.class);
                            intent.putExtra("data", item);
                            startActivityForResult(intent, 123);
                            overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                        }
                    }
                });
                return convertView;
            }

            class ViewHolder {
                public TextView nameView;
            }
        };

        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results from the edit screen reload the list. If the cache is not ready, the
        // previous list is kept, and the example entry is added again when the reloaded list is
        // empty.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            try {
                if (AppMain.getInstance().isCacheReady()) {
                    this.data = AppMain.getInstance().getCacheManager().getAllergics(babyId);
                }
                if (this.data.size() == 0) {
                    this.data.add(newRecord);
                }
            } catch (Exception ex) {
                Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + ex.getMessage());
            }
            ListView listView = (ListView) findViewById(R.id.listView);
            ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Gives the same result as the back button, so the caller sees RESULT_OK either way.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, null);
        finish();
    }
}
