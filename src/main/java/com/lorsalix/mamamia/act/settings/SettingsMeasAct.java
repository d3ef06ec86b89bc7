/*
 * Lists one row per unit setting with its current unit, and a tap on a row opens that row's units
 * as a list. A pick that differs from the stored one writes the picked position under the row's
 * key, updates the row and sets measureChanged, and finish reports that flag to the caller.
 */
package com.lorsalix.mamamia.act.settings;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;

/**
 * The unit settings. Each row stores the int value of a UnitConverter unit enum, which is also the
 * index of its label below. Every exit returns an Intent with "measureChanged", because the record
 * editor reads the data whatever the result code.
 */
public class SettingsMeasAct extends BaseActivity2 {

    /**
     * KEYS, NAMES and UNITS are parallel, so index i in each describes the same row; the loop runs
     * over KEYS.length.
     */
    private static final String[] KEYS = {"KEY_WEIGHT_MEAS", "KEY_HEIGHT_MEAS", "KEY_CIRCUMFERENCE_MEAS",
            "KEY_LIQUID_FOOD_MEAS", "KEY_SOLID_FOOD_MEAS", "KEY_TEMPERATURE_MEAS"};
    private static final int[] NAMES = {R.string.record_weight, R.string.record_height, R.string.record_value_name_cir,
            R.string.record_bottle, R.string.record_solid, R.string.record_temperature};
    /**
     * Each inner array lists a row's units in stored-value order, so a stored 2 under
     * KEY_WEIGHT_MEAS shows the lbs_oz label.
     */
    private static final int[][] UNITS = {
            {R.string.meas_unit_weight_kg, R.string.meas_unit_weight_lbs, R.string.meas_unit_weight_lbs_oz},
            {R.string.meas_unit_height_cm, R.string.meas_unit_height_inch, R.string.meas_unit_height_ft_inch},
            {R.string.meas_unit_circumference_cm, R.string.meas_unit_circumference_inch},
            {R.string.meas_unit_liquid_food_ml, R.string.meas_unit_liquid_food_oz},
            {R.string.meas_unit_solid_food_g, R.string.meas_unit_solid_food_oz},
            {R.string.meas_unit_temp_c, R.string.meas_unit_temp_f}};

    /**
     * Once any row changes this stays true, even if a later pick restores the old unit.
     */
    private boolean measureChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings_list);

        initTitleBar(R.string.main_units, 0, null);

        LinearLayout bindLayout = (LinearLayout) findViewById(R.id.bindLayout);
        for (int i = 0; i < KEYS.length; i++) {
            final int row = i;
            final View item = LayoutInflater.from(this).inflate(R.layout.list_item_option, bindLayout, false);
            item.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));
            ((TextView) item.findViewById(R.id.name)).setText(NAMES[row]);
            final TextView value = (TextView) item.findViewById(R.id.value);
            value.setText(UNITS[row][unitIndex(row)]);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A one-slot array lets the listeners cancel the dialog that this same call
                    // creates.
                    final Dialog[] dialogs = new Dialog[1];
                    dialogs[0] = DialogHelper.showIosListDialog(SettingsMeasAct.this, new int[][]{UNITS[row], {R.string.cancel}},
                            new AdapterView.OnItemClickListener[]{new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    dialogs[0].cancel();
                                    // Picking the unit already shown closes the dialog without a
                                    // write, leaving measureChanged as it was.
                                    if (position != unitIndex(row)) {
                                        // The list position is stored directly as the unit value.
                                        SettingsStore.getInstance().setInt(KEYS[row], position);
                                        value.setText(UNITS[row][position]);
                                        measureChanged = true;
                                    }
                                }
                            }, new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    dialogs[0].cancel();
                                }
                            }});
                }
            });
            bindLayout.addView(item);
        }
    }

    /**
     * An unknown stored value shows the first (metric) unit.
     */
    private int unitIndex(int row) {
        // For example, KEY_CIRCUMFERENCE_MEAS stored as 2 has only two units (indexes 0 and 1), so
        // index 0 is used; a negative value also yields 0.
        int value = SettingsStore.getInstance().getInt(KEYS[row], 0);
        return value >= 0 && value < UNITS[row].length ? value : 0;
    }

    @Override
    public void finish() {
        // The result is set here, before super.finish, so it is in place however the screen is
        // left.
        setResult(RESULT_OK, new Intent().putExtra("measureChanged", measureChanged));
        super.finish();
    }
}
