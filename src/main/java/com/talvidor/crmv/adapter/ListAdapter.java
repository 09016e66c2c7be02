/*
 * Feeds the rows of a JSONArray to a list view in one of two modes. In the default mode (listItem
 * left at -1) it inflates a shared row layout once per recycled view and caches that row's child
 * views in a ViewHolder stored as the view's tag. It then fills up to five text slots from the
 * record, using the ordered field descriptors of the ViewModel's fieldset, and picks a logo by
 * module name. In the custom mode, chosen through the second constructor, it inflates the caller's
 * layout for every row and leaves all binding to a SetListItem callback. Checkbox visibility and
 * per-row checked states are set from outside and only show when rows are next bound.
 */
package com.talvidor.crmv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends BaseAdapter {

    private static final String TAG = ListAdapter.class.getSimpleName();

    /**
     * Callback for the custom mode. It receives the freshly inflated row, the record and both
     * models, and must fill every child view itself, because the adapter binds nothing in that
     * mode.
     */
    public interface SetListItem {
        void setListItem(Context context, View convertView, JSONObject json,
                         ViewModel viewModel, ModuleModel moduleModel);
    }

    /**
     * Null is allowed, since getCount then reports 0 and no row is requested. A replaced array
     * shows only after the list is told that the data changed.
     */
    public JSONArray list;
    private Context context;
    private LayoutInflater layoutInflater;
    private ViewModel mViewModel;
    private ModuleModel mModuleModel;
    /**
     * Layout resource id for custom rows; -1 selects the built-in row layout and the ViewHolder
     * binding.
     */
    private int listItem = -1;
    /**
     * Used only when listItem is not -1, and then it must be non-null, because getView calls it
     * without a check.
     */
    private SetListItem setListItem = null;
    private boolean hasCustom = true;
    /**
     * Whether the checkbox container of each default row is shown; it stays false, which gives
     * GONE, until setVisisble is called.
     */
    private boolean isVisisble;
    /**
     * Checked state by row position. A position beyond the list's size leaves that row's checkbox
     * untouched, so a recycled row keeps whatever state it last had.
     */
    private List<Boolean> checkBoxData = new ArrayList<>();
    /**
     * Set only by the second constructor, and compared with "5" when a default row is first
     * inflated to decide whether the extra line starts visible.
     */
    private String viewStyle;

    /**
     * Builds an adapter for the default row layout. viewStyle stays null here, so this constructor
     * never forces the extra line visible.
     */
    public ListAdapter(JSONArray list, ViewModel mViewModel,
                       ModuleModel mModuleModel, Context context) {
        this.list = list;
        this.context = context;
        this.mViewModel = mViewModel;
        this.mModuleModel = mModuleModel;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * Uses the caller's row layout and binder when listItem is a real layout id. Passing -1 still
     * gives the default rows, but now with viewStyle read from the view model.
     */
    public ListAdapter(JSONArray list, ViewModel mViewModel,
                       ModuleModel mModuleModel, Context context, int listItem,
                       SetListItem setListItem) {
        this.list = list;
        this.context = context;
        this.mViewModel = mViewModel;
        this.mModuleModel = mModuleModel;
        this.listItem = listItem;
        this.setListItem = setListItem;
        this.layoutInflater = LayoutInflater.from(context);
        // A null view model leaves viewStyle null, which the default path treats as no special
        // style.
        if (mViewModel != null) {
            this.viewStyle = mViewModel.getViewStyle();
        }
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // JSONArray.get throws JSONException for an index outside the array; that case is
            // logged and null is returned.
            return list.get(position);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id changes when rows shift.
        return position;
    }

    /**
     * Caches the child views of one default row so that findViewById runs only when the row is
     * first inflated. It is stored as the row's tag and read back when the list hands the row in
     * for reuse.
     */
    public static class ViewHolder {
        public TextView title;
        public TextView type;
        public TextView date;
        public TextView extraDate;
        public TextView extraType;
        public LinearLayout extraLinear;
        public ImageView logo;
        public LinearLayout linear;
        public CheckBox box;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        JSONObject json = null;
        // If the row cannot be read as an object, the error is logged and json stays null. The
        // default path still binds with null, and the custom path skips binding.
        try {
            json = list.getJSONObject(position);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Default mode: reuse the row passed in when there is one, otherwise inflate and cache a
        // new one.
        if (listItem == -1) {
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated without a parent, so the root's layout_ attributes from the XML are not
                // applied.
                view = layoutInflater.inflate(R.layout.listitem_common, null);
                holder.title = (TextView)view.findViewById(R.id.listitem_title);
                holder.type = (TextView)view.findViewById(R.id.listitem_type);
                holder.extraType = (TextView)view
                    .findViewById(R.id.extra_type);
                holder.date = (TextView)view.findViewById(R.id.listitem_date);
                holder.extraDate = (TextView)view
                    .findViewById(R.id.extra_date);
                holder.extraLinear = (LinearLayout)view
                    .findViewById(R.id.extra_linear);
                // Style "5" makes the extra line visible from the start. This check runs only at
                // inflation, so later binding of approval rows can still hide the line.
                if (!ValueUtil.isEmpty(viewStyle) && viewStyle.equals("5")) {
                    holder.extraLinear.setVisibility(View.VISIBLE);
                }
                holder.logo = (ImageView)view.findViewById(R.id.listitem_logo);
                holder.linear = (LinearLayout)view
                    .findViewById(R.id.listitem_linear_checkbox);
                holder.box = (CheckBox)view.findViewById(R.id.listitem_checkbox);
                // The reuse branch below depends on this tag holding a ViewHolder.
                view.setTag(holder);
            }
            else {
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }
            // Applied on every bind, because a recycled row may carry the opposite state.
            if (isVisisble) {
                holder.linear.setVisibility(View.VISIBLE);
            }
            else {
                holder.linear.setVisibility(View.GONE);
            }
            // The bounds check lets callers supply fewer states than there are rows.
            if (checkBoxData.size() > position) {
                holder.box.setChecked(checkBoxData.get(position));
            }

            // Without a view model no text or logo is set, so a recycled row keeps the text and
            // logo of the record it last showed.
            if (mViewModel != null) {
                // The module is normalised through Global.transformModule, and the resulting name
                // selects both the text layout and the logo below.
                String methodName = Global.transformModule(mViewModel.getModule());
                try {
                    // fieldset is an ordered array of field descriptors. Entry i feeds text slot i
                    // (0 title, 1 type, 2 date, 3 extra date, 4 extra type), and each value is
                    // turned into text by ValueUtil.dataTransformToStringD.
                    JSONArray fieldset = mViewModel.getFieldset();
                    if (methodName.equals("my_task_wf")
                        || methodName.equals("comment")) {
                        // 审批列表和审批评论只显示前三个字段，审批列表另有附加行
                        String str;
                        // An empty value makes a slot INVISIBLE, so it keeps its space. A fieldset
                        // too short to reach the slot makes it GONE instead. For example, a
                        // two-entry fieldset fills title and type and removes date.
                        if (fieldset != null && fieldset.length() > 0) {
                            str = ValueUtil.dataTransformToStringD(json, fieldset
                                .getJSONObject(0));
                            if (ValueUtil.isEmpty(str)) {
                                holder.title
                                    .setVisibility(View.INVISIBLE);
                            }
                            else {
                                holder.title.setVisibility(View.VISIBLE);
                                holder.title.setText(str);
                            }
                        }
                        else {
                            holder.title.setVisibility(View.GONE);
                        }
                        if (fieldset != null && fieldset.length() > 1) {
                            str = ValueUtil.dataTransformToStringD(json, fieldset
                                .getJSONObject(1));
                            if (ValueUtil.isEmpty(str)) {
                                holder.type.setVisibility(View.INVISIBLE);
                            }
                            else {
                                holder.type.setVisibility(View.VISIBLE);
                                holder.type.setText(str);
                            }
                        }
                        else {
                            holder.type.setVisibility(View.GONE);
                        }
                        if (fieldset != null && fieldset.length() > 2) {
                            str = ValueUtil.dataTransformToStringD(json, fieldset
                                .getJSONObject(2));
                            if (ValueUtil.isEmpty(str)) {
                                holder.date.setVisibility(View.INVISIBLE);
                            }
                            else {
                                holder.date.setVisibility(View.VISIBLE);
                                holder.date.setText(str);
                            }
                        }
                        else {
                            holder.date.setVisibility(View.GONE);
                        }
                        // Only the approval list uses the fourth field. Comment rows leave the
                        // extra line and extraType untouched, so they keep the layout default or
                        // the state of the recycled row.
                        if (methodName.equals("my_task_wf")) {
                            if (fieldset != null && fieldset.length() > 3) {
                                // Shown before the value is known, and hidden again just below if
                                // the value turns out to be empty.
                                holder.extraLinear.setVisibility(View.VISIBLE);
                                str = ValueUtil.dataTransformToStringD(json, fieldset
                                    .getJSONObject(3));
                                if (ValueUtil.isEmpty(str)) {
                                    holder.extraDate.setVisibility(View.GONE);
                                    holder.extraLinear
                                        .setVisibility(View.GONE);
                                }
                                else {
                                    holder.extraDate
                                        .setVisibility(View.VISIBLE);
                                    holder.extraLinear
                                        .setVisibility(View.VISIBLE);
                                    // Trimming keeps leading or trailing blank lines from using up
                                    // the two-line limit set below.
                                    str = str.trim();
                                    holder.extraDate.setText(str);
                                    // Full width with weight 1 lets the extra date take the free
                                    // space of its LinearLayout. The params are set on each bind
                                    // because the row may be recycled.
                                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                                    holder.extraDate.setLayoutParams(p);
                                    holder.extraDate.setMaxLines(2);
                                }
                            }
                            else {
                                holder.extraLinear.setVisibility(View.GONE);
                            }
                        }
                    }
                    else {
                        // All other modules use up to five fields. Title, type and date become
                        // INVISIBLE when empty, but extraDate and extraType become GONE, so empty
                        // extras take no space. This branch never changes the visibility of the
                        // extra line itself.
                        String str;
                        if (fieldset != null && fieldset.length() > 0) {
                            str = ValueUtil.dataTransformToStringD(json, fieldset
                                .getJSONObject(0));
                            if (ValueUtil.isEmpty(str)) {
                                holder.title
                                    .setVisibility(View.INVISIBLE);
                            }
                            else {
                                holder.title.setVisibility(View.VISIBLE);
                                holder.title.setText(str);
                            }
                        }
                        else {
                            holder.title.setVisibility(View.GONE);
                        }
                        if (fieldset != null && fieldset.length() > 1) {
                            str = ValueUtil.dataTransformToStringD(json, fieldset
                                .getJSONObject(1));
                            if (ValueUtil.isEmpty(str)) {
                                holder.type.setVisibility(View.INVISIBLE);
                            }
                            else {
                                holder.type.setVisibility(View.VISIBLE);
                                holder.type.setText(str);
                            }
                        }
                        else {
                            holder.type.setVisibility(View.GONE);
                        }
                        if (fieldset != null && fieldset.length() > 2) {
                            str = ValueUtil.dataTransformToStringD(json, fieldset
                                .getJSONObject(2));
                            if (ValueUtil.isEmpty(str)) {
                                holder.date.setVisibility(View.INVISIBLE);
                            }
                            else {
                                holder.date.setVisibility(View.VISIBLE);
                                holder.date.setText(str);
                            }
                        }
                        else {
                            holder.date.setVisibility(View.GONE);
                        }
                        // The fourth and fifth fields go to the extra date and the extra type. An
                        // empty or missing value removes the slot entirely rather than leaving a
                        // gap.
                        if (fieldset != null && fieldset.length() > 3) {
                            str = ValueUtil.dataTransformToStringD(json, fieldset
                                .getJSONObject(3));
                            if (ValueUtil.isEmpty(str)) {
                                holder.extraDate.setVisibility(View.GONE);
                            }
                            else {
                                holder.extraDate.setVisibility(View.VISIBLE);
                                holder.extraDate.setText(str);
                            }
                        }
                        else {
                            holder.extraDate.setVisibility(View.GONE);
                        }
                        if (fieldset != null && fieldset.length() > 4) {
                            str = ValueUtil.dataTransformToStringD(json, fieldset
                                .getJSONObject(4));
                            if (ValueUtil.isEmpty(str)) {
                                holder.extraType.setVisibility(View.GONE);
                            }
                            else {
                                holder.extraType.setVisibility(View.VISIBLE);
                                holder.extraType.setText(str);
                            }
                        }
                        else {
                            holder.extraType.setVisibility(View.GONE);
                        }
                    }

                    // Picks the logo from the normalised module name; each known name has its own
                    // mipmap. This runs inside the try, so a JSONException while reading the
                    // fieldset skips it, and a recycled row keeps its previous logo.
                    if("device_archive".equals(methodName)){
                        //设备归档
                        holder.logo.setBackgroundResource(R.mipmap.order_device_archive);
                    }else if("my_pick".equals(methodName)){
                        //我的领料
                        holder.logo.setBackgroundResource(R.mipmap.order_my_pick);
                    }else if("install_task".equals(methodName)){
                        //安装任务
                        holder.logo.setBackgroundResource(R.mipmap.order_install_task);
                    }else if("repair_task".equals(methodName)){
                        //维修任务
                        holder.logo.setBackgroundResource(R.mipmap.order_repair_task);
                    }else if("maintain_task".equals(methodName)){
                        //保养任务
                        holder.logo.setBackgroundResource(R.mipmap.order_maintain_task);
                    }else if("outsite_record".equals(methodName)){
                        //外勤记录
                        holder.logo.setBackgroundResource(R.mipmap.order_outside_record);
                    }else if("customer_appraise".equals(methodName)){
                        //客户评价
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_appraise);
                    }else if("scan".equals(methodName)){
                        //扫描
                        holder.logo.setBackgroundResource(R.mipmap.order_scan);
                    }else if("customer".equals(methodName)){
                        //客户
                        holder.logo.setBackgroundResource(R.mipmap.order_customer);
                    }else if("customer_follow".equals(methodName)){
                        //客户跟进
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_follow);
                    }else if("contact".equals(methodName)){
                        //联系人
                        holder.logo.setBackgroundResource(R.mipmap.order_contact);
                    }else if("install_order".equals(methodName)){
                        //安装单
                        holder.logo.setBackgroundResource(R.mipmap.order_install_order);
                    }else if("remaintain_order".equals(methodName)){
                        //维修单
                        holder.logo.setBackgroundResource(R.mipmap.order_remaintain_order);
                    }else if("finance_income".equals(methodName)){
                        //收款
                        holder.logo.setBackgroundResource(R.mipmap.order_finance_income);
                    }else if("contract_order".equals(methodName)){
                        //合同
                        holder.logo.setBackgroundResource(R.mipmap.order_contract_order);
                    }else if("sale_chance".equals(methodName)){
                        //销售机会
                        holder.logo.setBackgroundResource(R.mipmap.order_sale_chance);
                    }else if("sale_chance_follow".equals(methodName)){
                        //销售机会跟进
                        holder.logo.setBackgroundResource(R.mipmap.order_sale_chance_follow);
                    }else if("scan_card".equals(methodName)){
                        //扫描名片
                        holder.logo.setBackgroundResource(R.mipmap.order_scan_card);
                    }else if("customer_check".equals(methodName)){
                        //客户查重
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_check);
                    }else if("call".equals(methodName)){
                        //电话
                        holder.logo.setBackgroundResource(R.mipmap.order_call);
                    }else if("my_task_wf".equals(methodName)){
                        //审批任务
                        holder.logo.setBackgroundResource(R.mipmap.order_my_task_wf);
                    }else if("customer_serve".equals(methodName)){
                        //客户服务单
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_serve);
                    }else if("customer_revisit".equals(methodName)){
                        //客户回访
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_revisit);
                    }else if("chance_task".equals(methodName)){
                        //拜访任务
                        holder.logo.setBackgroundResource(R.mipmap.order_chance_task);
                    }else if("chance_task_feedback".equals(methodName)){
                        //拜访反馈
                        holder.logo.setBackgroundResource(R.mipmap.order_chance_task_feedback);
                    }else if("out_storage".equals(methodName)){
                        //出库申请
                        holder.logo.setBackgroundResource(R.mipmap.order_out_storage);
                    }else if("project".equals(methodName)){
                        //项目
                        holder.logo.setBackgroundResource(R.mipmap.order_project);
                    }else if("project_follow".equals(methodName)){
                        //项目跟进
                        holder.logo.setBackgroundResource(R.mipmap.order_project_follow);
                    }else if("project_task".equals(methodName)){
                        //项目任务
                        holder.logo.setBackgroundResource(R.mipmap.order_project_task);
                    }else if("project_task_feedback".equals(methodName)){
                        //项目反馈
                        holder.logo.setBackgroundResource(R.mipmap.order_project_task_feedback);
                    }else if("course_detail".equals(methodName)){
                        //排课明细
                        holder.logo.setBackgroundResource(R.mipmap.order_course_detail);
                    }else if("contract_order_follow".equals(methodName)){
                        //合同跟进
                        holder.logo.setBackgroundResource(R.mipmap.order_contract_order_follow);
                    }else if("sale_chance_share".equals(methodName)){
                        //机会共享
                        holder.logo.setBackgroundResource(R.mipmap.order_sale_chance_share);
                    }else if("customer_share".equals(methodName)){
                        //客户共享
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_share);
                    }else if("product".equals(methodName)){
                        //产品
                        holder.logo.setBackgroundResource(R.mipmap.order_work_product);
                    }else if("customer_complaints".equals(methodName)){
                        //客户投诉
                        holder.logo.setBackgroundResource(R.mipmap.order_customer_complian);
                    }else if("customer_serve_feed_back".equals(methodName)){
                        //服务反馈
                        holder.logo.setBackgroundResource(R.mipmap.order_server_feedback);
                    }else if("knowledge".equals(methodName)){
                        //知识库
                        holder.logo.setBackgroundResource(R.mipmap.support_knowledge);
                    }else if("bulletin".equals(methodName)){
                        //公告
                        holder.logo.setBackgroundResource(R.mipmap.support_bulletin);
                    }else if("employee".equals(methodName)){
                        //人员信息
                        holder.logo.setBackgroundResource(R.mipmap.support_employee);
                    }else if("leave_apply".equals(methodName)){
                        //请假申请
                        holder.logo.setBackgroundResource(R.mipmap.support_leave_apply);
                    }else if("goout_apply".equals(methodName)){
                        //外出申请
                        holder.logo.setBackgroundResource(R.mipmap.support_goout_apply);
                    }else if("business_trip_apply".equals(methodName)){
                        //出差申请
                        holder.logo.setBackgroundResource(R.mipmap.support_business_trip_apply);
                    }else if("overtime_apply".equals(methodName)){
                        //加班申请
                        holder.logo.setBackgroundResource(R.mipmap.support_overtime_apply);
                    }else if("fare_claims".equals(methodName)){
                        //费用报销
                        holder.logo.setBackgroundResource(R.mipmap.support_fare_claims);
                    }else if("attendance_data".equals(methodName)){
                        //考勤数据
                        holder.logo.setBackgroundResource(R.mipmap.support_attendance_data);
                    }else if("plan_summary".equals(methodName)){
                        //计划总结
                        holder.logo.setBackgroundResource(R.mipmap.support_plan_summary);
                    }else if("delivery".equals(methodName)){
                        //送货单
                        holder.logo.setBackgroundResource(R.mipmap.order_delivery);
                    }else if("invoice".equals(methodName)){
                        //发票
                        holder.logo.setBackgroundResource(R.mipmap.order_invoice);
                    }else if("contract_order_income".equals(methodName)){

                        //合同收款
                        holder.logo.setBackgroundResource(R.mipmap.order_contract_order_income);
                    }else if("agree_ment".equals(methodName)){

                        //协议
                        holder.logo.setBackgroundResource(R.mipmap.order_agree_ment);
                    }
                    else{
                        // Fallback for any module name not matched above.
                        holder.logo.setBackgroundResource(R.mipmap.order_default_module);
                    }
                }
                catch (JSONException e) {
                    // A malformed fieldset entry stops binding at that slot. Earlier slots keep
                    // their new values, while later slots and the logo keep the old ones.
                    e.printStackTrace();
                }
            }
        }
        else {
            // Custom mode inflates a new row on every call and ignores convertView, so no holder
            // is used. The checkbox setters have no effect in this mode.
            view = layoutInflater.inflate(listItem, null);
            try {
                // The callback does all the binding. The record is read again here, so a row that
                // is not a JSON object skips both the callback and the tag.
                setListItem.setListItem(context, view, list.getJSONObject(position), mViewModel, mModuleModel);
                // The record object becomes the row's tag, so code holding the view can get it
                // back with getTag.
                view.setTag(list.getJSONObject(position));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return view;
    }

    /**
     * Keeps the caller's list by reference, not a copy, so later edits to it show on the next
     * bind. Index i holds the state of row i.
     */
    public void setCheckBoxData(List<Boolean> checkBoxData) {
        this.checkBoxData = checkBoxData;
    }

    public boolean isHasCustom() {
        return hasCustom;
    }

    public void setHasCustom(boolean hasCustom) {
        this.hasCustom = hasCustom;
    }

    /**
     * Swaps the models used by both binding modes; viewStyle keeps the value read at construction.
     */
    public void setmView(ViewModel mViewModel, ModuleModel mModuleModel) {
        this.mViewModel = mViewModel;
        this.mModuleModel = mModuleModel;
    }

    /**
     * Shows or hides the checkbox container of every default row on the next bind.
     */
    public void setVisisble(boolean isVisisble) {
        this.isVisisble = isVisisble;

    }
}
