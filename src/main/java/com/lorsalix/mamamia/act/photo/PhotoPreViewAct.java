/*
 * Shows the image file named by the "imagePath" extra in full, decoded at full size with no
 * sampling. The title-bar back button and the system back key both finish with a fade transition,
 * clear the view and recycle the bitmap, so its memory is freed when the screen closes.
 */
package com.lorsalix.mamamia.act.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.BaseActivity;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.sync.EventTracker;

public class PhotoPreViewAct extends BaseActivity {

    /**
     * Kept so that it can be recycled on exit; null when the file could not be decoded.
     */
    private Bitmap previewBitmap;

    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        if (previewBitmap != null) {
            ((ImageView) findViewById(R.id.preview_img)).setImageDrawable(null);
            previewBitmap.recycle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photo_pre_view);

        Intent intent = getIntent();
        String path = intent.getStringExtra("imagePath");

        ImageView leftIcon = ((ImageView) findViewById(R.id.leftIcon));
        leftIcon.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(PhotoPreViewAct.this, R.drawable.ic_back));

        ImageView preViewImg = (ImageView) findViewById(R.id.preview_img);
        // An unreadable or undecodable file gives null, which leaves the image view empty.
        previewBitmap = BitmapFactory.decodeFile(path);
        preViewImg.setImageBitmap(previewBitmap);
        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppMain.getInstance().getStatCollector().addEvent("UI.Click.PhotoPreViewAct.Back");
                EventTracker.onEvent(PhotoPreViewAct.this, "PhotoPreViewAct_Back");
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // The same clean-up as onBackPressed, because this path does not go through it.
                if (previewBitmap != null) {
                    ((ImageView) findViewById(R.id.preview_img)).setImageDrawable(null);
                    previewBitmap.recycle();
                }
            }
        });

        findViewById(R.id.captionTitle).setVisibility(View.INVISIBLE);
    }
}
