package com.lorsalix.mamamia.act.authority;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;

/**
 * Shows an agreement text. The "agree" extra names the string resource that holds it (for
 * example "service_agreement"); a missing or unknown name shows the service agreement.
 */
public class ServiceAgrAct extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_service_agr);

        ((ImageView) findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_back));
        findViewById(R.id.rightLayout).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.captionTitle)).setText(R.string.service_agreement_myBaby);
        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String agree = getIntent().getStringExtra("agree");
        int textId = agree == null ? 0 : getResources().getIdentifier(agree, "string", getPackageName());
        ((TextView) findViewById(R.id.content)).setText(textId != 0 ? textId : R.string.service_agreement);
    }
}
