/*
 * Shows a fixed-width popup list of MenuBean entries anchored near the top end of the window. The
 * constructor inflates the popup layout, attaches an inner adapter that reads the same menuItem
 * list, and sets each tap to run that bean's callback. showLocation is the only display method
 * shown here.
 */
package com.talvidor.crmv.widget.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.MenuBean;

import java.util.ArrayList;

public class PopupMenu extends PopupWindow {
    private Context context;
    private ArrayList<MenuBean> menuItem;
    private View popView;
    private ListView listView;
    public PopupMenu(Context context, ArrayList<MenuBean> menuItem) {
        super(context);

        this.context = context;
        this.menuItem = menuItem;
        popView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.popup_menu, null);
        listView=popView.findViewById(R.id.pop_list);
        listView.setAdapter(new ListAdapter());
        // Looks up the bean by position in the same list the adapter reads, so rows and callbacks
        // stay matched.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuBean bean = PopupMenu.this.menuItem.get(position);
                // The popup dismisses only when the bean has a listener, so tapping a row without
                // one leaves it open.
                if (bean.getOnItemClickListener() != null) {
                    bean.getOnItemClickListener().onItemClick();
                    dismiss();
                }
            }
        });
        this.setContentView(popView);
        // Width is 140dp converted to pixels; height wraps the list.
        this.setWidth(Global.dip2px(context, 140f));
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable lets a touch outside or the back key close the popup,
        // and the transparent ColorDrawable gives the window a background without drawing one.
        this.setFocusable(true);
        this.setTouchable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new ColorDrawable(0));
    }

    public void showLocation(View v) {
        // Anchored to v's window with TOP|END gravity: 10px in from the end edge and 69dp down
        // from the top.
        this.showAtLocation(v, Gravity.TOP | Gravity.END, 10, Global.dip2px(context, 69f));
    }


    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null menu list gives an empty popup rather than an exception.
            return menuItem==null?0:menuItem.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call and ignores convertView, so rows are never reused.
            View layout= LayoutInflater.from(context).inflate(R.layout.list_popupmenu,null);
            ImageView icon=layout.findViewById(R.id.menu_img);
            TextView tvTitle=layout.findViewById(R.id.menu_title);
            MenuBean bean = menuItem.get(position);
            tvTitle.setText(bean.getTitle());
            // An icon resource of 0 means no icon, and the row keeps the image set in its layout.
            if(bean.getIconRes()!=0){
                icon.setImageResource(bean.getIconRes());
            }
            return layout;
        }
    }
}
