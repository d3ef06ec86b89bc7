package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A baby's tooth chart: teeth 0 to 9 on the upper arch and 10 to 19 on the lower one, each from
 * left to right. A tooth with an eruption time is drawn solid, the others faded.
 */
public class UITeethView extends View
{
    public static class Tooth
    {
        public String babyId;
        public int toothId;
        public Drawable icon;
        // -1 means not set
        public long eruptTime;
        public long shedTime;

        public Tooth(String babyId, int toothId, Drawable icon, long eruptTime, long shedTime) {
            this.babyId = babyId;
            this.toothId = toothId;
            this.icon = icon;
            this.eruptTime = eruptTime;
            this.shedTime = shedTime;
        }
    }

    private Tooth[] teeth = new Tooth[0];
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public UITeethView(Context context) {
        super(context);
    }

    public UITeethView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTeeth(Tooth[] teeth) {
        this.teeth = teeth;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float size = Math.min(getWidth(), getHeight()) / 9f;
        float rx = cx - size, ry = cy - size;
        for (Tooth tooth : teeth) {
            if (tooth == null || tooth.toothId < 0 || tooth.toothId > 19)
                continue;
            // Ten teeth spread over half an ellipse, the upper arch above the centre, the lower below.
            double angle = Math.PI * (tooth.toothId % 10 + 0.5) / 10;
            float x = cx - (float) (rx * Math.cos(angle));
            float y = cy + (tooth.toothId < 10 ? -1 : 1) * (float) (ry * Math.sin(angle));
            int alpha = tooth.eruptTime != -1 ? 255 : 80;
            if (tooth.icon != null) {
                tooth.icon.setBounds((int) (x - size / 2), (int) (y - size / 2), (int) (x + size / 2), (int) (y + size / 2));
                // mutate, so the alpha does not reach other drawables from the same resource
                tooth.icon.mutate().setAlpha(alpha);
                tooth.icon.draw(canvas);
            } else {
                paint.setAlpha(alpha);
                canvas.drawCircle(x, y, size / 2, paint);
            }
        }
    }
}
