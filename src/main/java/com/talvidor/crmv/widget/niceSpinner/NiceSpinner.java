/*
 * Shows one string from a list as the view's own text and, on tap, opens a modal ListPopupWindow
 * anchored below it. attachDataSource copies the list and resets the choice to the first item. The
 * popup is rebuilt on each tap from that copy. A click in the popup updates selectedIndex and the
 * text, then passes the adapter view, row and position on to the listener.
 */
package com.talvidor.crmv.widget.niceSpinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本样式的下拉选择框：显示当前选项，点击后在下方弹出全部选项。
 * attachDataSource shows the first item without reporting it; picking an item from the list shows
 * it and reports it to the OnItemSelectedListener with its position.
 */
public class NiceSpinner extends TextView {
    /** 选项文字后的下拉提示 */
    private static final String ARROW = "  \u25BE";
    private List<String> items = new ArrayList<>();
    /**
     * -1 means no list or an empty one; otherwise it is the position of the item now shown.
     */
    private int selectedIndex = -1;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;
    private ListPopupWindow popup;

    public NiceSpinner(Context context) {
        super(context);
        init();
    }

    public NiceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
    }

    public void attachDataSource(List<String> dataset) {
        // Copied, so later changes to the caller's list don't reach the popup; a null list throws
        // here.
        items = new ArrayList<>(dataset);
        selectedIndex = items.isEmpty() ? -1 : 0;
        setText(items.isEmpty() ? "" : items.get(0) + ARROW);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    private void showDropDown() {
        // With no items a tap does nothing, so no empty popup opens.
        if (items.isEmpty()) {
            return;
        }
        popup = new ListPopupWindow(getContext());
        popup.setAnchorView(this);
        popup.setModal(true);
        popup.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, items));
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                setText(items.get(position) + ARROW);
                popup.dismiss();
                if (onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(parent, view, position, id);
                }
            }
        });
        popup.show();
        // getListView is read after show(), when the popup's list has been created; the check
        // guards against a null list.
        if (popup.getListView() != null && selectedIndex >= 0) {
            popup.getListView().setSelection(selectedIndex);
        }
    }
}
