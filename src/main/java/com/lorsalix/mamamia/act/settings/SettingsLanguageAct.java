package com.lorsalix.mamamia.act.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;

/**
 * Chooses the app language: "system" follows the device, "zh" or "en" force one. The choice goes
 * into the LANGUAGE setting and this screen recreates itself in the new language; the screens
 * below relaunch themselves as they resume (BaseActivity.onResume).
 */
public class SettingsLanguageAct extends BaseActivity2 {

    private static final String[] CODES = {"system", "zh", "en"};
    private static final int[] NAMES = {R.string.language_system, R.string.language_zh, R.string.language_en};

    /**
     * Set while this screen relaunches itself for a new language, so BaseActivity.onResume leaves
     * the relaunch to it.
     */
    public boolean isApplyingLanguage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_settings_list);

        initTitleBar(R.string.settings_language, 0, null);

        String current = SettingsStore.getInstance().getString("LANGUAGE", "system");
        LinearLayout bindLayout = (LinearLayout) findViewById(R.id.bindLayout);
        for (int i = 0; i < CODES.length; i++) {
            final String code = CODES[i];
            View item = LayoutInflater.from(this).inflate(R.layout.list_item_option, bindLayout, false);
            item.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));
            ((TextView) item.findViewById(R.id.name)).setText(NAMES[i]);
            ImageView check = (ImageView) item.findViewById(R.id.check);
            check.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_check));
            check.setVisibility(code.equals(current) ? View.VISIBLE : View.INVISIBLE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (code.equals(SettingsStore.getInstance().getString("LANGUAGE", "system"))) {
                        return;
                    }
                    SettingsStore.getInstance().setString("LANGUAGE", code);
                    isApplyingLanguage = true;
                    recreate();
                }
            });
            bindLayout.addView(item);
        }
    }
}
