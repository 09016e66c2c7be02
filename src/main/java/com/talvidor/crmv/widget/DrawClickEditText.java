/*
 * An EditText that reports a finger lifted over its left compound drawable to a listener and
 * consumes that touch. Without a listener or a left drawable, every touch goes to normal EditText
 * handling.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * 左侧图标可点击的输入框：手指在左侧 drawable 上抬起时回调 OnDrawableLeftListener。
 * Touches elsewhere behave as in a plain EditText.
 */
public class DrawClickEditText extends EditText {
    private OnDrawableLeftListener onDrawableLeftListener;

    public DrawClickEditText(Context context) {
        super(context);
    }

    public DrawClickEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawableLeftListener(OnDrawableLeftListener listener) {
        this.onDrawableLeftListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onDrawableLeftListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            Drawable left = getCompoundDrawables()[0];
            // The hit area runs from the left edge to the left padding plus the drawable's width,
            // e.g. padding 12 and a 24-pixel icon catch taps at x up to 36.
            if (left != null && event.getX() <= getPaddingLeft() + left.getBounds().width()) {
                onDrawableLeftListener.onDrawableLeftClick(this);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public interface OnDrawableLeftListener {
        void onDrawableLeftClick(View view);
    }
}
