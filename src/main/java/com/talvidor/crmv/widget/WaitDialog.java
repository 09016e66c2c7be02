package com.talvidor.crmv.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvidor.crmv.Global;

/**
 * 请求期间显示的等待框：一个转圈加一行提示文字。
 * It is modal: a touch outside does not close it. The back key cancels it unless the caller turns
 * that off, so a caller that sets an OnCancelListener can stop its request. An empty message shows
 * the spinner alone.
 */
public class WaitDialog extends Dialog {

    public WaitDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int pad = Global.dip2px(context, 20);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(pad, pad, pad, pad);
        content.setMinimumWidth(Global.dip2px(context, 100));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.argb(204, 0, 0, 0));
        bg.setCornerRadius(Global.dip2px(context, 8));
        content.setBackground(bg);

        content.addView(new ProgressBar(context));

        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setTextSize(14);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, Global.dip2px(context, 10), 0, 0);
        if (TextUtils.isEmpty(message)) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(message);
        }
        content.addView(text);

        setContentView(content);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(false);
    }

    /**
     * Builds the dialog with the given cancel behaviour. It is returned not yet shown; callers call
     * show() themselves.
     */
    public static WaitDialog showProgressDialog(Context context, String message, boolean cancelable,
                                                boolean cancelOnTouchOutside) {
        WaitDialog dialog = new WaitDialog(context, message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return dialog;
    }
}
