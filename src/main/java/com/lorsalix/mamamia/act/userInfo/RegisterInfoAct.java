/*
 * Copies the current baby, or starts a blank one, fills the form, and lets the rows and the date
 * picker write straight into that copy and into role. onSave checks the name; for a new baby
 * replacing a temporary baby that has records, it asks whether to move them before calling save.
 * save stores the baby and seeds its preset tags. It then moves or leaves the temporary records,
 * deletes the temporary baby, and marks the baby and its role as current.
 */
package com.lorsalix.mamamia.act.userInfo;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.BabyManager;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.TagManager;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

/**
 * The baby profile: name, gender, birth date, blood type and the user's role. It edits the current
 * baby, or registers a new one when there is none or with the "newBaby" extra ("Add a baby"
 * reopens it so). The saved baby becomes the current one (CURRENT_BABY_ID) and the role is kept
 * under SettingsStore.babyRoleKey. A new baby replaces the temporary baby: when that one has
 * records, the user is asked whether to move them to the new baby, otherwise they go with it.
 */
public class RegisterInfoAct extends BaseActivity2 {

    /**
     * The working copy the form edits; the stored baby changes only in save.
     */
    private RecordUtils.Baby baby;
    private boolean isNew;
    private String role;
    private TextView genderView, bloodView, roleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register_info);

        initTitleBar(R.string.main_baby_profile, R.drawable.ic_apply, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });

        LinearLayout bindLayout = (LinearLayout) findViewById(R.id.bindLayout);
        // These listeners use genderView and baby only on a tap, by which time onCreate has
        // assigned both.
        genderView = addRow(bindLayout, R.string.reg_gender, new int[]{R.string.base_info_boy, R.string.base_info_girl}, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The items follow the gender codes: 0 boy, 1 girl.
                baby.gender = RecordUtils.genderFromCode(position);
                genderView.setText(baby.gender.getLabel(RegisterInfoAct.this));
            }
        });
        bloodView = addRow(bindLayout, R.string.base_info_blood_type, RecordUtils.bloodTypeNames, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes bloodTypeNames, and that resource id is mapped back to a
                // blood type.
                baby.bloodType = RecordUtils.bloodTypeFromResId(RecordUtils.bloodTypeNames[position]);
                bloodView.setText(baby.bloodType.getLabel(RegisterInfoAct.this));
            }
        });
        roleView = addRow(bindLayout, R.string.reg_role, RecordUtils.roleTypeNames, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                role = RecordUtils.roleStringFromResId(RecordUtils.roleTypeNames[position]);
                roleView.setText(RecordUtils.roleTypeNames[position]);
            }
        });

        final TextView addBaby = (TextView) findViewById(R.id.addBaby);
        addBaby.setTextColor(ThemeDrawables.getThemeTextColorList());
        addBaby.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_FORWARD_RESULT passes this screen's caller on to the new instance,
                // so its RESULT_OK reaches that caller after this one finishes.
                startActivity(new Intent(RegisterInfoAct.this, RegisterInfoAct.class).putExtra("newBaby", true)
                        .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
                finish();
            }
        });

        SettingsStore settings = SettingsStore.getInstance();
        String babyId = settings.getString("CURRENT_BABY_ID", "-1");
        // Editing needs all three: no "newBaby" extra, a current baby and a ready cache. If any
        // fails, or if the stored baby is missing, the form starts as a new baby.
        if (!getIntent().getBooleanExtra("newBaby", false) && hasCurrentBaby() && AppMain.getInstance().isCacheReady()) {
            RecordUtils.Baby stored = AppMain.getInstance().getCacheManager().getBaby(babyId);
            if (stored != null) {
                // A copy: the stored baby changes only when the form is saved.
                baby = new RecordUtils.Baby(stored.babyId, stored.name, stored.avatarPath, stored.gender, stored.bloodType, stored.birthTime, stored.note);
                baby.relation = stored.relation;
            }
        }
        isNew = baby == null;
        if (isNew) {
            baby = new RecordUtils.Baby();
            addBaby.setVisibility(View.GONE);
        }
        // A new baby starts as "Mother"; an existing one reads its own role key, with "Mother" as
        // the fallback.
        role = isNew ? "Mother" : settings.getString(settings.babyRoleKey(baby.babyId), "Mother");
        ((EditText) findViewById(R.id.name)).setText(baby.name);
        genderView.setText(baby.gender.getLabel(this));
        bloodView.setText(baby.bloodType.getLabel(this));
        roleView.setText(RecordUtils.roleFromString(role));
        // Each picked date goes into baby.birthTime at once, so onSave reads nothing more from the
        // picker.
        DialogHelper.initDatePicker((UIPickerView) findViewById(R.id.pickView), baby.birthTime, new UIPickerView.TimeListener() {
            @Override
            public void onTimeSelected(long milli) {
                baby.birthTime = milli;
            }
        });
    }

    /**
     * A settings row whose tap offers items (string ids) and hands the picked index on.
     */
    private TextView addRow(LinearLayout bindLayout, int nameId, final int[] items, final AdapterView.OnItemClickListener onPick) {
        View item = LayoutInflater.from(this).inflate(R.layout.list_item_option, bindLayout, false);
        item.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));
        ((TextView) item.findViewById(R.id.name)).setText(nameId);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog[] dialogs = new Dialog[1];
                dialogs[0] = DialogHelper.showIosListDialog(RegisterInfoAct.this, new int[][]{items, {R.string.cancel}},
                        new AdapterView.OnItemClickListener[]{new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                dialogs[0].cancel();
                                // The dialog closes first, then the caller's handler gets the
                                // position within items.
                                onPick.onItemClick(parent, view, position, id);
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
        // Returns the row's value view so the caller can show the current choice and update it
        // after a pick.
        return (TextView) item.findViewById(R.id.value);
    }

    private void onSave() {
        baby.name = RecordUtils.trimSpaces(((EditText) findViewById(R.id.name)).getText().toString());
        // An empty or all-space name stops the save with a toast and leaves the screen open.
        if (TextUtils.isEmpty(baby.name)) {
            Toast.makeText(this, R.string.reg_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // With the cache not ready, the tap does nothing and the screen stays open.
        if (!AppMain.getInstance().isCacheReady()) {
            return;
        }
        final BabyManager mgr = AppMain.getInstance().getCacheManager();
        // save derives tempId again in the same way to reach the same temporary baby.
        final String tempId = RecordUtils.generateTempBabyId();
        // The question is asked only for a new baby whose temporary baby exists and has records;
        // every other case saves at once without moving anything.
        if (isNew && mgr.getBaby(tempId) != null && !mgr.listRecords(tempId).isEmpty()) {
            // The close icon only closes the dialog, leaving the form as it is.
            DialogHelper.showNormalDialog(true, this, new DialogHelper.ConfirmCallback() {
                @Override
                public void onPrimary() {
                    // Primary moves the temporary records to the new baby; secondary saves without
                    // moving them.
                    save(mgr, true);
                }

                @Override
                public void onSecondary() {
                    save(mgr, false);
                }
            }, getString(R.string.reg_move_data), null);
        } else {
            save(mgr, false);
        }
    }

    private void save(BabyManager mgr, boolean moveRecords) {
        if (isNew) {
            mgr.addBaby(baby);
            for (int strId : RecordUtils.tagRecordNames) {
                // loadTags reads baby.babyId, so it comes after addBaby; it is called once for
                // each record type in tagRecordNames.
                TagManager.getInstance().loadTags(baby.babyId, RecordUtils.toRecordType(strId));   // the preset tags, once
            }
            String tempId = RecordUtils.generateTempBabyId();
            if (moveRecords) {
                // Each record is pointed at the new baby and written back before the temporary
                // baby is deleted below.
                for (RecordUtils.BabyRecord record : mgr.listRecords(tempId)) {
                    record.babyId = baby.babyId;
                    mgr.updateRecord(record);
                }
            }
            if (mgr.getBaby(tempId) != null) {
                mgr.deleteBaby(tempId);
            }
        } else {
            mgr.updateBaby(baby);
        }
        // Both paths end here: the saved baby becomes current, and its role is stored under its
        // own key and passed to the manager.
        SettingsStore settings = SettingsStore.getInstance();
        settings.setString("CURRENT_BABY_ID", baby.babyId);
        settings.setString(settings.babyRoleKey(baby.babyId), role);
        mgr.setCurrentRole(role);
        // No data is attached, so the caller learns only that the profile was saved.
        setResult(RESULT_OK);
        finish();
    }
}
