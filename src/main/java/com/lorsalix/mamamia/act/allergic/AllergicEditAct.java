/*
 * Lets the user edit, add or delete one allergy entry and hands the outcome back to the caller.
 * onCreate picks the mode from the "data" extra and then fills the title bar and the two text
 * fields. Save and delete write through the cache manager when it is ready, then return an
 * "action" of ADD, UPDATE or DELETE together with "objId" through setResult and finish. A keyboard
 * observer is registered in onResume and removed in onPause; it moves focus away from the fields
 * when the keyboard hides.
 */
package com.lorsalix.mamamia.act.allergic;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.KeyboardUtil;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.sync.EventTracker;

/**
 * Edit screen for one allergy entry held in a RecordUtils.Contact. allergyId is returned as
 * objId. When the entry is added, babyId is set to the current baby id.
 */
public class AllergicEditAct extends BaseActivity {

    /**
     * Kept so that onPause can unregister the same listener onResume registered; each onResume
     * replaces it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * The entry being edited. The save handler and the delete handler both read and change it, so
     * it must be set before onCreate wires them.
     */
    private RecordUtils.Contact item;

    /**
     * Besides the title bar icons and caption, this wires the back and save handlers.
     */
    private void applyThemeBackgrounds() {

        ImageView checkBitMap = (ImageView) findViewById(R.id.rightIcon);
        checkBitMap.setBackgroundDrawable(new ColorDrawable());
        checkBitMap.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(AllergicEditAct.this, R.drawable.ic_apply));

        ImageView backBitmap = (ImageView) findViewById(R.id.leftIcon);
        backBitmap.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(AllergicEditAct.this, R.drawable.ic_back));

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatCollector().increment("UI.Click.AllergicEditAct.Back");// 点击事件次数统计
                        EventTracker.onEvent(AllergicEditAct.this, "AllergicEditAct_Back");
                        finish();
                        break;
                    case R.id.rightLayout:
                        AppMain.getInstance().getStatCollector().increment("UI.Click.AllergicEditAct.Yes");// 点击事件次数统计
                        EventTracker.onEvent(AllergicEditAct.this, "AllergicEditAct_Yes");
                        item.title = ((EditText) findViewById(R.id.title)).getText()
                                .toString();
                        // An empty title blocks saving: a toast is shown, nothing is stored and
                        // the screen stays open.
                        if (TextUtils.isEmpty(item.title)) {
                            Toast toast = Toast.makeText(AllergicEditAct.this,
                                    getResources().getString(R.string.allergic_title_check_toast), Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            try {
                                // Read at save time, so an added entry gets whichever baby is
                                // current then, with "-1" when none is stored.
                                String babyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");

                                item.description = ((EditText) findViewById(R.id.tag)).getText()
                                        .toString();
                                Intent intent = new Intent();
                                // An allergyId of "-1" means the screen was opened without data, so
                                // this is an add. The entry gets the current baby id and a new
                                // random id before it is stored.
                                if (item.allergyId.compareTo("-1") == 0) {
                                    item.babyId = babyId;
                                    item.allergyId = RecordUtils.randomId();
                                    // When the cache is not ready nothing is stored, yet the
                                    // result is still returned, so the caller gets only the action
                                    // and the id.
                                    if (AppMain.getInstance().isCacheReady()) {
                                        AppMain.getInstance().getCacheManager().addAllergic(item);
                                    }
                                    intent.putExtra("action", "ADD");
                                } else {
                                    if (AppMain.getInstance().isCacheReady()) {
                                        AppMain.getInstance().getCacheManager().updateAllergic(item);
                                    }
                                    intent.putExtra("action", "UPDATE");
                                }
                                // For an add this is the new random id, not "-1".
                                intent.putExtra("objId", item.allergyId);
                                setResult(RESULT_OK, intent);
                                finish();
                            } catch (Exception ex) {
                                // An exception skips finish, so the screen stays open after the
                                // error is logged.
                                Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + ex.getMessage());
                            }
                        }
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

    /**
     * Copies the entry's title and description into the fields and wires the delete row to a
     * confirmation dialog.
     */
    private void redirectToLoadingIfNeeded() {

        final EditText title = (EditText) findViewById(R.id.title);
        final EditText tag = (EditText) findViewById(R.id.tag);

        if (item != null) {
            title.setText(item.title);
            tag.setText(item.description);
        }

        TextView delete = (TextView) findViewById(R.id.delete);
        delete.setTextColor(ThemeDrawables.getThemeTextColorList());

        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AppMain.getInstance().getStatCollector().increment("UI.Click.AllergicEditAct.Del.Pop");// 点击事件次数统计
                EventTracker.onEvent(AllergicEditAct.this, "AllergicEditAct_Del_Pop");
                // A one-element array, so the row listeners, which are created before the dialog
                // exists, can reach the dialog and close it once showIosListDialog has returned
                // it.
                final Dialog[] dlgs = new Dialog[1];

                // Two rows, delete then cancel, matched in order by the two listeners.
                dlgs[0] = DialogHelper.showIosListDialog(AllergicEditAct.this,
                        new int[][]{{R.string.delete}, {R.string.cancel}},
                        new AdapterView.OnItemClickListener[]{new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                                AppMain.getInstance().getStatCollector().increment("UI.Click.Select.AllergicEditAct.Del.Pop.Del");// 点击事件次数统计
                                dlgs[0].cancel();
                                try {
                                    Intent intent = new Intent();
                                    // The result carries the id of the entry being removed; the
                                    // cache delete itself runs only when the cache is ready.
                                    intent.putExtra("action", "DELETE");
                                    intent.putExtra("objId", item.allergyId);
                                    if (AppMain.getInstance().isCacheReady()) {
                                        AppMain.getInstance().getCacheManager().deleteAllergic(item);
                                    }
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } catch (Exception ex) {
                                    Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + ex.getMessage());
                                }
                            }

                        }, new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                                AppMain.getInstance().getStatCollector().increment("UI.Click.Select.AllergicEditAct.Del.Pop.Cancel");// 点击事件次数统计
                                dlgs[0].cancel();
                            }
                        }});
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_allergic_edit);

        // With no "data" extra this becomes an add: a blank Contact with allergyId "-1". An existing
        // record also reveals the delete row.
        item = (RecordUtils.Contact) getIntent().getSerializableExtra("data");
        if (item == null) {
            item = new RecordUtils.Contact();
            item.allergyId = "-1";
        } else {
            findViewById(R.id.deleteLayout).setVisibility(View.VISIBLE);
        }

        // Both setup calls read item, so they must run after it has been chosen above.
        applyThemeBackgrounds();
        redirectToLoadingIfNeeded();
        // The example placeholder from the list has babyId "-1". For it, save and delete are hidden
        // and both fields are disabled, so it can't be changed.
        if (item.babyId.compareTo("-1") == 0) {
            findViewById(R.id.rightLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.deleteLayout).setVisibility(View.GONE);
            findViewById(R.id.title).setEnabled(false);
            findViewById(R.id.tag).setEnabled(false);
        }

    }

    @Override
    protected void onPause() {

        super.onPause();
        if (layoutListener != null) {
            // The removal method was renamed in API 16; older devices use the deprecated name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // When the keyboard hides, focus moves to the focusV view so that neither edit field keeps
        // focus.
        layoutListener = KeyboardUtil.observe(getWindow().getDecorView(), new KeyboardUtil.KeyboardListener() {
            @Override
            public void onKeyboardChanged(boolean isShow, int keyboradHeight) {
                if (!isShow) {
                    findViewById(R.id.focusV).requestFocus();
                }
            }
        });
    }
}
