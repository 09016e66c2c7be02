/*
 * A RadioButton that centers its left compound drawable and its text together as one block,
 * instead of keeping the drawable at the left edge.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class MyRadioButton extends RadioButton {

    public MyRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRadioButton(Context context) {
        super(context);
    }

    // 左侧图标与文字一起水平居中绘制
    @Override
    protected void onDraw(Canvas canvas) {
        // Only the left drawable, index 0, triggers the shift; a button without one draws
        // normally.
        Drawable[] drawableArray = this.getCompoundDrawables();

        if (drawableArray != null) {
            Drawable dLeft = drawableArray[0];

            if (dLeft != null) {
                Paint textPaint = this.getPaint();
                String text = this.getText().toString();
                float textWidth = textPaint.measureText(text);
                float drawablePadding = this.getCompoundDrawablePadding();
                float drawableWidth = 0;
                drawableWidth = dLeft.getIntrinsicWidth();
                // The block width is text plus icon plus gap. For example, a 200px button with
                // 60px of text, a 24px icon and an 8px gap gives 92, so the canvas shifts right by
                // 54 before the default drawing.
                float bodyWidth = textWidth + drawableWidth + drawablePadding;
                canvas.translate((this.getWidth() - bodyWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }
}
