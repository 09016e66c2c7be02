/*
 * Builds two kinds of PopupWindow from layout resources: a full-width list with one button per
 * item, and a message popup with a cancel button and a caller-supplied "view" action. The list
 * popup reports the index of the tapped item through OnSelectionPopListener and then closes
 * itself. Each list popup is pushed onto btnsPops and each message popup onto viewPops. Nothing in
 * this class pops those stacks, so every popup created stays referenced there.
 */
package com.talvidor.crmv.util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;

import java.util.Stack;

public class PopupUtil {
	public static Stack<PopupWindow> submitPops = new Stack<PopupWindow>();
	/**
	 * Holds every popup returned by createSelectionPopup, newest on top.
	 */
	public static Stack<PopupWindow> btnsPops = new Stack<PopupWindow>();
	/**
	 * Holds every popup returned by createViewPopup, newest on top.
	 */
	public static Stack<PopupWindow> viewPops = new Stack<PopupWindow>();

	public static PopupWindow createSelectionPopup(Context context, String[] items,
			final OnSelectionPopListener onSelected) {
		final PopupWindow pop;
		View contenView = LayoutInflater.from(context).inflate(R.layout.widget_btnsgrid, null);
		pop = new PopupWindow(contenView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		LinearLayout popview = (LinearLayout) contenView.findViewById(R.id.selectpop_layout);
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the item's index set in the loop below. Separator lines get no tag or
				// listener, so the value always matches the position in the items array.
				int position = (Integer) v.getTag();
				onSelected.onSelected(position);
				pop.dismiss();
			}
		};
		int position = 0;
		for (String item : items) {
			// A divider goes before every button except the first, so three items give button,
			// line, button, line, button. An empty array leaves the layout empty.
			if (popview.getChildCount() > 0) {
				View line = new View(context);
				line.setBackgroundResource(R.color.common_border);
				line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Global.dip2px(
						context, 1.0F)));
				popview.addView(line);
			}
			Button btn = new Button(context);
			btn.setBackgroundResource(R.drawable.text_btn);
			btn.setText(item);
			// The index is boxed into an Integer tag, which the shared listener casts back.
			btn.setTag(position);
			btn.setOnClickListener(listener);
			btn.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			popview.addView(btn);
			position++;
		}
		// 设置popWindow的显示和消失动画
		pop.setAnimationStyle(R.style.anim_btnspopup);
		// The popup is given a transparent background drawable, so only the inflated layout is
		// visible.
		pop.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
				R.color.transparent)));
		btnsPops.push(pop);
		return pop;
	}

	public static PopupWindow createViewPopup(Context context, String content, OnClickListener listener) {
		final PopupWindow pop;
		View contenView = LayoutInflater.from(context).inflate(R.layout.widget_submitpopup, null);
		pop = new PopupWindow(contenView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		Button canelbtn = (Button) contenView.findViewById(R.id.submitpopup_canelbtn);
		// Both buttons are null-checked, so a layout without them still builds. The content
		// TextView below is not checked and must exist.
		if (canelbtn != null) {
			canelbtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pop.dismiss();
				}
			});
		}
		Button okbtn = (Button) contenView.findViewById(R.id.submitpopup_okbtn);
		if (okbtn != null) {
			// The caller's listener runs on tap but does not dismiss the popup. The caller must
			// dismiss it through the returned reference if needed.
			okbtn.setOnClickListener(listener);
			okbtn.setText(context.getString(R.string.view));
		}
		TextView titleview = (TextView) contenView.findViewById(R.id.submitpopup_content);
		titleview.setText(content);
		pop.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(
				R.color.transparent)));
		viewPops.push(pop);
		return pop;
	}

	public interface OnSelectionPopListener {
		void onSelected(int position);
	}
}
