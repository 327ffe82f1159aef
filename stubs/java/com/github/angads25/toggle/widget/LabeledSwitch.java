// Stand-in for angads25 Toggle's LabeledSwitch: a rounded track with an "ON"/"OFF" label and a
// round thumb that sits right when on; state and listener are in ToggleableView.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.angads25.toggle.model.ToggleableView;

public class LabeledSwitch extends ToggleableView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public LabeledSwitch(Context context) { this(context, null); }

    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float dp = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (72 * dp), widthSpec), resolveSize((int) (32 * dp), heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2f;
        rect.set(0, 0, w, h);
        // Colours and the ON/OFF labels are fixed in this stub; the library's LabeledSwitch lets
        // them be set from XML or code.
        paint.setColor(isOn() ? Color.rgb(0x4C, 0xAF, 0x50) : Color.GRAY);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        float thumbX = isOn() ? w - r : r;
        canvas.drawCircle(thumbX, r, r * 0.8f, paint);
        paint.setTextSize(h * 0.4f);
        float labelX = isOn() ? (w - h) / 2f : (w + h) / 2f;
        canvas.drawText(isOn() ? "ON" : "OFF", labelX, r - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
