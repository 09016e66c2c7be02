/*
 * Stand-in for the EaseUI kit's EaseTitleBar: a plain title bar (RelativeLayout) with a left
 * "返回" layout whose click listener the screen sets, and a centred title.
 */
package com.hyphenate.easeui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class EaseTitleBar extends RelativeLayout {

    private FrameLayout leftLayout;
    private TextView titleView;

    public EaseTitleBar(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // the kit's own id for its title bar, which the screens look it up by
        int id = context.getResources().getIdentifier("title_bar", "id", context.getPackageName());
        if (id != 0) {
            setId(id);
        }
        int h = dp(48);
        setMinimumHeight(h);
        setBackgroundColor(Color.WHITE);

        leftLayout = new FrameLayout(context);
        // The kit's title bar holds an image in its left layout and also has a right-hand layout
        // with an image; this one has only this text and the title.
        TextView back = new TextView(context);
        back.setText("返回");
        back.setTextColor(Color.rgb(72, 177, 249));
        back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setPadding(dp(12), 0, dp(12), 0);
        leftLayout.addView(back, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, h);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(CENTER_VERTICAL);
        addView(leftLayout, lp);

        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tp.addRule(CENTER_IN_PARENT);
        addView(titleView, tp);
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setLeftLayoutClickListener(View.OnClickListener listener) {
        leftLayout.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
