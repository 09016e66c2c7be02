/*
 * Supplies string items to a Spinner. The closed spinner uses one layout, and the drop-down uses a
 * different layout for the row at the spinner's current selection than for the others. The adapter
 * keeps a reference to that Spinner so getDropDownView can ask which position is selected. Views
 * are inflated fresh on every call and convertView is not used.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talvidor.crmv.R;

public class MyAdapter extends BaseAdapter implements SpinnerAdapter {
    public Context context;
    private String[] items;
    /**
     * Read only in getDropDownView, to compare each drop-down row with the spinner's selected
     * position.
     */
    private Spinner spinner;

    public MyAdapter(Context context, String[] items, Spinner spinner) {
        this.context = context;
        this.items = items;
        this.spinner = spinner;
    }

    //设置适配器中元素的个数
    public int getCount() {
        return items.length;
    }

    //获得适配器中指定索引的对象
    public Object getItem(int position) {
        return items[position];
    }

    //适配器中选中某个索引的id
    public long getItemId(int position) {
        return position;
    }

    //getView方法返回的View是用在Spinner上面的，相当于是被选中了的item
    //在选中的按钮Spinner上显示的View
    public View getView(int position, View convertView, ViewGroup parent) {
        //装载被选中后显示的Spinner布局文件
        View view = LayoutInflater.from(context).inflate(R.layout.selectfielditem, null);
        //步骤1：找出Spinner布局中的元素
        TextView textView = (TextView) view.findViewById(R.id.selectfielditem_text);
        //步骤2：设置元素
        ViewHolder viewHolder = new MyAdapter.ViewHolder();
        view.setTag(viewHolder);
        //步骤3：设置相应改变
        textView.setText(items[position]);
        // Only index 0 is recolored with the gray color, and other positions keep the layout's
        // color. Each call inflates a new view, so no other position needs resetting.
        if(position==0){
            textView.setTextColor(context.getResources().getColor(R.color.btn_gray_normal));
        }
        return view;
    }

    //在间隔的列表中显示的View
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        //装载Spinner的间隔列表项布局
        View view;
        //当前选中项与其他项使用不同的布局
        if (spinner.getSelectedItemPosition() == position) {
            // Example: with the selection at 2, row 2 uses the selected layout and rows 0, 1 and 3
            // use the unselected one.
            view = LayoutInflater.from(context).inflate(R.layout.selectfielditem_selected, null);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.selectfielditem_unselected, null);
        }
        //步骤1：找出Spinner布局中的元素
        TextView textView = (TextView) view.findViewById(R.id.selectfielditem_text);
        //步骤2：设置元素
        ViewHolder viewHolder = new MyAdapter.ViewHolder();
        view.setTag(viewHolder);
        //步骤3：设置相应改变
        textView.setText(items[position]);
        return view;
    }

    static class ViewHolder {

    }
}
