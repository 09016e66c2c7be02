/*
 * Fills a grid with one cell per TotalBean, showing its title with its count in brackets and an
 * icon chosen from its module id. Each getView call inflates a fresh cell and stores its image and
 * text views in two instance fields, so those fields always refer to the cell built last. The
 * backing list can be swapped through setList.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.bean.TotalBean;

import java.util.List;

public class TotalGridAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	/**
	 * Shared between getView calls and overwritten by each one, so it only points at the cell
	 * currently being bound.
	 */
	private ImageView mImageView;
	private TextView itemName;
	private List<TotalBean> list;
	public TotalGridAdapter(Context mcontext, List<TotalBean> list) {
		inflater = LayoutInflater.from(mcontext);
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list gives an empty grid; getItem and getView index the list with no null check.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new cell is inflated every time, so a recycled view is
		// never reused.
		convertView = inflater.inflate(R.layout.layout_totalrid_item, null);
		mImageView = (ImageView) convertView
				.findViewById(R.id.total_gridview_item_image);
		itemName = (TextView) convertView
				.findViewById(R.id.total_gridview_item_name);
		for (int i = 0; i < list.size(); i++) {
			TotalBean totalBean = list.get(position);
			// The id is lower-cased before matching, so "Contact" and "CONTACT" both pick the
			// contact icon; a null module id throws here.
			String moduleId = totalBean.getModuleId().toLowerCase();
			int num = totalBean.getNum();
			// Builds the label from the title and the count; for example, title "Contact" with num
			// 12 gives "Contact(12)".
			String titlestr = totalBean.getTitle() + "(" + num + ")";
			itemName.setText(titlestr);
			// Exact string matches pick one mipmap icon per module id; an id that matches none
			// leaves whatever image the cell layout declares.
			if("customer_follow".equals(moduleId)){
                mImageView.setImageResource(R.mipmap.totalview_customfollow);
            }else if("contact".equals(moduleId)){
                mImageView.setImageResource(R.mipmap.totalview_contact);
            }else if("sale_chance".equals(moduleId)){
                mImageView.setImageResource(R.mipmap.totalview_salechance);
            }else if("contract_order".equals(moduleId)){
                mImageView.setImageResource(R.mipmap.totalview_customerremark);
            }else if("install_order".equals(moduleId)){
                mImageView.setImageResource(R.mipmap.totalview_installcontract);
            }else if("remaintain_order".equals(moduleId)){
                mImageView.setImageResource(R.mipmap.totalview_repairorder);
            }else if("install_task".equals(moduleId)){
                mImageView.setImageResource(R.mipmap.totalview_installask);
            }else if("maintain_task".equals(moduleId)){
                mImageView.setImageResource(R.mipmap.totalview_remaintask);
            }else if("repair_task".equals(moduleId)){
                mImageView.setImageResource(R.mipmap.totalview_repairtask);
            }else if("device_archive".equals(moduleId)){
                mImageView.setImageResource(R.mipmap.total_equipment);
            }else if("call_in".equals(moduleId)){
                mImageView.setImageResource(R.mipmap.totalview_callin);
            }else if("call_out".equals(moduleId)){
                mImageView.setImageResource(R.mipmap.totalview_callout);
            } else if("customer_appraise".equals(moduleId)){
				mImageView.setImageResource(R.mipmap.totalview_customer_appraise);
			}else if("customer".toLowerCase().equals(moduleId)){
				mImageView.setImageResource(R.mipmap.totalview_customer);
			} else if("customer_complaints".toLowerCase().equals(moduleId)){
				mImageView.setImageResource(R.mipmap.totalview_customer_complaints);
			} else if("customer_revisit".toLowerCase().equals(moduleId)){
				mImageView.setImageResource(R.mipmap.totalview_customer_revisit);
			} else if("customer_care".toLowerCase().equals(moduleId)){
				mImageView.setImageResource(R.mipmap.totalview_customer_care);
			} else if("fare_claims".toLowerCase().equals(moduleId)){
				mImageView.setImageResource(R.mipmap.totalview_fare_claims);
			} else if("customer_share".toLowerCase().equals(moduleId)){
				mImageView.setImageResource(R.mipmap.totalview_customer_share);
			} else if("sale_chance_follow".toLowerCase().equals(moduleId)){
				mImageView.setImageResource(R.mipmap.totalview_salechance_follow);
			} else if("sale_chance_detail".toLowerCase().equals(moduleId)){
				mImageView.setImageResource(R.mipmap.totalview_salechance_detail);
			} else if("delivery".equals(moduleId)){
				mImageView.setImageResource(R.mipmap.totalview_delivery);
			} else if("invoice".equals(moduleId)){
				mImageView.setImageResource(R.mipmap.totalview_invoice);
			} else if("contract_order_income".equals(moduleId)){
				mImageView.setImageResource(R.mipmap.totalview_contract_order_income);
			} else if("agree_ment".equals(moduleId)){
				mImageView.setImageResource(R.mipmap.totalview_agree_ment);
			}
        }
        return convertView;
    }

    /**
     * Replaces the backing list without refreshing the grid, so the caller must call
     * notifyDataSetChanged for the new items to show. Passing null makes getCount return 0.
     */
    public void setList(List<TotalBean> list) {
        this.list = list;
	}

}
