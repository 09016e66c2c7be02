/*
 * Builds a bottom sheet in code. builder() creates the dialog and every fixed view, so it must run
 * before setTitle, setCancelable or setCanceledOnTouchOutside, which touch those views.
 * addSheetItem only records text, colour and listener; show() turns the recorded items into rows
 * and then shows the dialog. The window is transparent, full width and pinned to the bottom, with
 * the item list inside a ScrollView so a long list scrolls.
 */
package com.talvidor.crmv.widget.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvidor.crmv.Global;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的操作菜单，链式调用：new ActionSheetDialog(ctx).builder().setTitle(..)
 * .addSheetItem(..).show(). A "取消" button closes it. Tapping an item closes the sheet and then
 * calls its listener with the item's number, counted from 1 in the order the items were added.
 */
public class ActionSheetDialog {
    private static final int COLOR_LINE = Color.rgb(220, 220, 220);

    private Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private LinearLayout sheetItems;
    /**
     * Kept in add order; a row's reported number is its index here plus one.
     */
    private List<SheetItem> items = new ArrayList<>();

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        int margin = Global.dip2px(context, 8);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(margin, margin, margin, margin);

        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(roundedWhite());

        txtTitle = new TextView(context);
        txtTitle.setGravity(Gravity.CENTER);
        txtTitle.setTextSize(13);
        txtTitle.setTextColor(Color.GRAY);
        int pad = Global.dip2px(context, 12);
        txtTitle.setPadding(pad, pad, pad, pad);
        txtTitle.setVisibility(View.GONE);
        // -1 and -2 here are MATCH_PARENT and WRAP_CONTENT.
        sheet.addView(txtTitle, new LinearLayout.LayoutParams(-1, -2));

        ScrollView scroll = new ScrollView(context);
        sheetItems = new LinearLayout(context);
        sheetItems.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(sheetItems, new ScrollView.LayoutParams(-1, -2));
        sheet.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        root.addView(sheet, new LinearLayout.LayoutParams(-1, -2));

        TextView cancel = new TextView(context);
        cancel.setText("取消");
        cancel.setTextSize(18);
        cancel.setTextColor(Color.BLACK);
        cancel.setGravity(Gravity.CENTER);
        cancel.setBackground(roundedWhite());
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling any item listener.
                dialog.dismiss();
            }
        });
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(-1, Global.dip2px(context, 48));
        cancelParams.topMargin = margin;
        root.addView(cancel, cancelParams);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Bottom gravity plus a match-parent width makes the sheet span the bottom of the
            // screen.
            window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    private GradientDrawable roundedWhite() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(Global.dip2px(context, 8));
        return bg;
    }

    public ActionSheetDialog setTitle(String title) {
        // Calling this before builder() fails, as txtTitle is created there. The title's
        // visibility also decides whether the first item gets a divider in show().
        txtTitle.setText(title);
        txtTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String text, SheetItemColor color, OnSheetItemClickListener listener) {
        items.add(new SheetItem(text, color, listener));
        return this;
    }

    private void setSheetItems() {
        // Clears earlier rows, so calling show() again does not add the items twice; items added
        // after a show appear on the next one.
        sheetItems.removeAllViews();
        int height = Global.dip2px(context, 48);
        for (int i = 0; i < items.size(); i++) {
            // Example: the third item added reports 3.
            final int which = i + 1;
            final SheetItem item = items.get(i);
            // A divider goes above every item except the first, and above that one too when a
            // title is shown: two items under a title give two dividers.
            if (i > 0 || txtTitle.getVisibility() == View.VISIBLE) {
                View line = new View(context);
                line.setBackgroundColor(COLOR_LINE);
                sheetItems.addView(line, new LinearLayout.LayoutParams(-1, 1));
            }
            TextView textView = new TextView(context);
            textView.setText(item.name);
            textView.setTextSize(18);
            textView.setGravity(Gravity.CENTER);
            // A null colour falls back to Blue, the only value of SheetItemColor.
            textView.setTextColor(item.color == null ? SheetItemColor.Blue.color : item.color.color);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss comes first, so the listener runs with the sheet already closing.
                    dialog.dismiss();
                    if (item.itemClickListener != null) {
                        item.itemClickListener.onClick(which);
                    }
                }
            });
            sheetItems.addView(textView, new LinearLayout.LayoutParams(-1, height));
        }
    }

    public void show() {
        // Rows are built at show time, so addSheetItem and setTitle calls made after builder() all
        // take effect.
        setSheetItems();
        dialog.show();
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    /**
     * Plain holder for one row's text, colour and click listener, read when show() builds the
     * rows.
     */
    private static class SheetItem {
        String name;
        OnSheetItemClickListener itemClickListener;
        SheetItemColor color;

        SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
            this.name = name;
            this.color = color;
            this.itemClickListener = itemClickListener;
        }
    }

    public enum SheetItemColor {
        /**
         * Passed to setTextColor as a packed RGB int.
         */
        Blue(Color.rgb(3, 123, 255));

        private final int color;

        SheetItemColor(int color) {
            this.color = color;
        }
    }
}
