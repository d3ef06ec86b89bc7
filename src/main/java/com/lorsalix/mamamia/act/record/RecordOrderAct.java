/*
 * Shows the record categories in a draggable list and saves the order as it stands when Apply is
 * tapped. The adapter holds each resource id as a string. Rows parse it back to an int to show the
 * icon and name, and Apply parses every entry into the result array. loadOrder and saveOrder
 * convert between resource ids and the stored comma-separated code string. getRecordOrder adds the
 * fallback to the default order, and all three are static so other screens can use them without
 * opening this one.
 */
package com.lorsalix.mamamia.act.record;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.uiCustomVs.view.listView.UIDragListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reorders the record categories by dragging rows. The order is kept in the settings as record
 * type codes ("4,8,7,..."), since resource ids change between builds. Apply saves it and returns
 * it as ITEMS_STR_IDS (record-name resource ids); Back returns nothing.
 */
public class RecordOrderAct extends BaseActivity2 {

    private static final String KEY_RECORD_ORDER = "RECORD_ORDER";

    private UIDragListView.DragListAdapter adapter;

    /**
     * The saved order as record-name resource ids, or null when none is saved.
     */
    public static int[] loadOrder() {
        // Defaults to "" so that a missing setting and an empty saved value both give null.
        String saved = SettingsStore.getInstance().getString(KEY_RECORD_ORDER, "");
        if (TextUtils.isEmpty(saved)) {
            return null;
        }
        // Each piece is parsed as an int, so "4,8,7" gives three codes and three name ids. A
        // non-numeric piece throws NumberFormatException.
        String[] codes = saved.split(",");
        int[] strIds = new int[codes.length];
        for (int i = 0; i < codes.length; i++) {
            strIds[i] = RecordUtils.recordTypeFromCode(Integer.parseInt(codes[i])).getNameResId();
        }
        return strIds;
    }

    public static void saveOrder(int[] strIds) {
        StringBuilder sb = new StringBuilder();
        for (int strId : strIds) {
            // Adds a comma only between codes, so three ids produce "4,8,7" with no trailing
            // comma.
            if (sb.length() > 0) sb.append(',');
            sb.append(RecordUtils.toRecordType(strId).getCode());
        }
        SettingsStore.getInstance().setString(KEY_RECORD_ORDER, sb.toString());
    }

    /**
     * The full order of all record names: the saved one when it covers every name, otherwise the
     * default RecordUtils.recordNames.
     */
    public static int[] getRecordOrder() {
        int[] order = loadOrder();
        // Only the length is checked. A saved order with 5 entries when 8 names exist falls back
        // to the default, while a saved order of full length is used as it is.
        return order != null && order.length == RecordUtils.recordNames.length ? order : RecordUtils.recordNames;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_record_order);

        // An order passed in by the caller wins; the saved or default order is used only when
        // there is none.
        int[] strIds = getIntent().getIntArrayExtra("ITEMS_STR_IDS");
        if (strIds == null) strIds = getRecordOrder();
        List<String> items = new ArrayList<>();
        for (int strId : strIds) items.add(String.valueOf(strId));

        initTitleBar(R.string.record_categories, R.drawable.ic_apply, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getItems reflects the rows in their dragged order at the moment Apply is tapped.
                // The adapter field is assigned further down in onCreate, before any tap can
                // happen.
                List<String> ordered = adapter.getItems();
                int[] result = new int[ordered.size()];
                for (int i = 0; i < result.length; i++) result[i] = Integer.parseInt(ordered.get(i));
                // Saved before returning, so the setting and the returned extra hold the same
                // order.
                saveOrder(result);
                setResult(RESULT_OK, new Intent().putExtra("ITEMS_STR_IDS", result));
                finish();
            }
        });

        UIDragListView listView = (UIDragListView) findViewById(R.id.listView);
        // A long press right of the name's left edge picks the row up.
        listView.setDragViewId(R.id.name);
        adapter = new UIDragListView.DragListAdapter(items) {
            @Override
            public int getCount() {
                return getItems().size();
            }

            @Override
            public Object getItem(int position) {
                return getItems().get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(RecordOrderAct.this).inflate(R.layout.list_item_option, parent, false);
                    // The icon is made visible once at inflation; recycled rows keep that
                    // visibility.
                    convertView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
                }
                // Parses the stored string back into the resource id. setText(int) then loads that
                // string resource rather than printing the number.
                int strId = Integer.parseInt(getItems().get(position));
                ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(RecordUtils.toRecordType(strId).getIcon(RecordOrderAct.this));
                ((TextView) convertView.findViewById(R.id.name)).setText(strId);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }
}
