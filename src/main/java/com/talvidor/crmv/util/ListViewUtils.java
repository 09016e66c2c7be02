/*
 * Sets a ListView's height to the summed measured height of every item view from its adapter plus
 * the dividers between them, so all rows fit at once.
 */
package com.talvidor.crmv.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils {

    /**
     * 根据所有子项的高度设置ListView高度
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int height = 0; // 总高度

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // A new item view is built for every position, so the work grows with the item count.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View的宽高
            height += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // n items have n-1 dividers, and Math.max keeps an empty adapter at 0. Example: 3 items of
        // 100 px with 2 px dividers give 304.
        int totalHeight = height + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        params.height = totalHeight;
        listView.setLayoutParams(params);
        // listView.getDividerHeight()获取子项间分隔符的高度
        // params.height设置ListView完全显示需要的高度

    }
}
