/*
 * Binds a list of message beans to rows that show a subject, content, a read or unread label and a
 * formatted creation time. getView reuses recycled rows through a ViewHolder stored as the view's
 * tag. Because of that reuse, each call rewrites every field of the holder for the current bean.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.model.MessageModel;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this with the caller's list reference. Later changes to that list
	 * appear once the owning view refreshes, and a null list is allowed.
	 */
	public List<MessageModel.DataBean> data = new ArrayList<MessageModel.DataBean>();;
	private LayoutInflater inflater;
	public MessageListAdapter(Context context, List<MessageModel.DataBean> data) {
		inflater = LayoutInflater.from(context);
		this.data = data;
		
	}
	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list shows nothing instead of calling getView on
		// it.
		return data == null ? 0 : data.size();
	}
	@Override
	public Object getItem(int arg0) {
		return data.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final MessageModel.DataBean bean;
		bean = data.get(position);
		// Only a freshly inflated row looks up its four text views; a recycled row takes them from
		// the holder set as its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.messageitem, null);
			holder = new ViewHolder();
			holder.tittle=(TextView) convertView.findViewById(R.id.message_item_tittle);
			holder.content=(TextView) convertView.findViewById(R.id.message_item_content);
			holder.flag=(TextView) convertView.findViewById(R.id.message_item_flag);
			holder.time=(TextView) convertView.findViewById(R.id.message_item_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
			holder.tittle.setText(bean.getSubject());
			holder.content.setText(bean.getContent());
		// Both branches set the label, so a recycled row cannot keep the previous bean's read
		// state.
		if(bean.isIsRead())
		{
			holder.flag.setText("已读");
			
		}else{
			
			holder.flag.setText("未读");
		}
		String date = bean.getDateCreated();
		Date d;
		try {
			// The creation date is parsed with Global.UTCFORMAT and shown with Global.TIMEFORMAT.
			// If parsing fails, the time view is cleared so no stale time from a recycled row remains.
			d = Global.UTCFORMAT.parse(date);
			String timeStr = Global.TIMEFORMAT.format(d);
			holder.time.setText(timeStr);
			
		}catch (ParseException e0) {
			e0.printStackTrace();
			holder.time.setText("");
		};
		return convertView;
	}
	public static class ViewHolder{
		public TextView tittle;
		public TextView content;
		public TextView flag;	
		public TextView time;
		
		}

}
