package com.lorsalix.mamamia.act.authority;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseActivity2;

/**
 * Shows an agreement text. The "agree" extra names the string resource that holds it (for
 * example "service_agreement"); a missing or unknown name shows the service agreement.
 */
public class ServiceAgrAct extends BaseActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_service_agr);

        initTitleBar(R.string.service_agreement_myBaby, 0, null);

        String agree = getIntent().getStringExtra("agree");
        int textId = agree == null ? 0 : getResources().getIdentifier(agree, "string", getPackageName());
        ((TextView) findViewById(R.id.content)).setText(textId != 0 ? textId : R.string.service_agreement);
    }
}
