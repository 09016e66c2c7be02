/*
 * Builds a centred dialog in code whose title, message and two buttons all start hidden. builder()
 * must come first because every setter writes to views it creates. setTitle and setMsg show their
 * text at once, while the button setters only set flags that show() reads to decide which buttons
 * and divider lines appear. The window is transparent and sized to a fixed share of the screen
 * width.
 */
package com.talvidor.crmv.widget.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;

/**
 * 居中确认框，链式调用：new AlertDialog(ctx).builder().setTitle(..).setMsg(..)
 * .setNegativeButton(..).setPositiveButton(..).show().
 * Only the parts that were set are shown. A button runs its listener and then closes the dialog.
 */
public class AlertDialog {
    private static final int COLOR_BUTTON = Color.rgb(3, 123, 255);
    private static final int COLOR_LINE = Color.rgb(220, 220, 220);

    private Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private TextView txtMsg;
    private TextView btnNeg;
    private TextView btnPos;
    private View btnLine;
    private View buttonsLine;
    /**
     * Read only in show(), so a button set at any time before show() appears.
     */
    private boolean showNeg = false;
    private boolean showPos = false;

    public AlertDialog(Context context) {
        this.context = context;
    }

    public AlertDialog builder() {
        int pad = Global.dip2px(context, 15);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(Global.dip2px(context, 8));
        root.setBackground(bg);

        txtTitle = new TextView(context);
        txtTitle.setGravity(Gravity.CENTER);
        txtTitle.setTextSize(18);
        txtTitle.setTextColor(Color.BLACK);
        txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
        // The title has no bottom padding; the message's top padding gives the gap between them.
        txtTitle.setPadding(pad, pad, pad, 0);
        txtTitle.setVisibility(View.GONE);
        root.addView(txtTitle, new LinearLayout.LayoutParams(-1, -2));

        txtMsg = new TextView(context);
        txtMsg.setGravity(Gravity.CENTER);
        txtMsg.setTextSize(16);
        txtMsg.setTextColor(Color.BLACK);
        txtMsg.setPadding(pad, pad, pad, pad);
        txtMsg.setVisibility(View.GONE);
        root.addView(txtMsg, new LinearLayout.LayoutParams(-1, -2));

        buttonsLine = new View(context);
        buttonsLine.setBackgroundColor(COLOR_LINE);
        // Horizontal line between the text and the button row; show() hides it when neither button
        // is set.
        root.addView(buttonsLine, new LinearLayout.LayoutParams(-1, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        int height = Global.dip2px(context, 44);
        btnNeg = createButton();
        buttons.addView(btnNeg, new LinearLayout.LayoutParams(0, height, 1));
        btnLine = new View(context);
        btnLine.setBackgroundColor(COLOR_LINE);
        // One-pixel divider between the two buttons, shown only when both are set.
        buttons.addView(btnLine, new LinearLayout.LayoutParams(1, height));
        btnPos = createButton();
        btnPos.setTypeface(Typeface.DEFAULT_BOLD);
        buttons.addView(btnPos, new LinearLayout.LayoutParams(0, height, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 宽度为屏幕的 85%
            int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
            // Example: a 1080-px-wide screen gives a 918-px-wide dialog; the height wraps the
            // content.
            window.setLayout(width, -2);
        }
        return this;
    }

    private TextView createButton() {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(16);
        button.setTextColor(COLOR_BUTTON);
        button.setClickable(true);
        // Hidden until show() finds the matching flag set.
        button.setVisibility(View.GONE);
        return button;
    }

    public AlertDialog setTitle(String title) {
        txtTitle.setText(title);
        txtTitle.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * An empty message still makes the message view visible with its padding.
     */
    public AlertDialog setMsg(String msg) {
        txtMsg.setText(msg);
        txtMsg.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        showPos = true;
        // Calling this again replaces the text and the listener.
        bindButton(btnPos, text, listener);
        return this;
    }

    public AlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        showNeg = true;
        bindButton(btnNeg, text, listener);
        return this;
    }

    private void bindButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed: the button then only closes the dialog.
                if (listener != null) {
                    listener.onClick(v);
                }
                // Dismissed after the listener, so the dialog is still showing while the listener
                // runs.
                dialog.dismiss();
            }
        });
    }

    public void show() {
        btnPos.setVisibility(showPos ? View.VISIBLE : View.GONE);
        btnNeg.setVisibility(showNeg ? View.VISIBLE : View.GONE);
        // With only one button set, the hidden button and the divider take no space, so the shown
        // button spans the row.
        btnLine.setVisibility(showPos && showNeg ? View.VISIBLE : View.GONE);
        // With no button set, the line under the text is hidden too and the dialog shows text
        // only.
        buttonsLine.setVisibility(showPos || showNeg ? View.VISIBLE : View.GONE);
        dialog.show();
    }
}
