/*
 * Builds a sales-funnel card: a header with a title, a tappable label and arrow that open a
 * drop-down popup, and a FunnelTwoView chart filled from the server. On construction it first
 * fetches the list of numeric fields for the sale_chance module into the second popup grid, then
 * requests funnel statistics grouped by followPhase. The two popup grids pick the scope
 * (meAndLower) and the metric (obj), and these choices only take effect when OK sends a new
 * statistics request. Tapping a funnel segment opens a list screen filtered to that phase, using
 * the beans kept in counts.
 */
package com.talvidor.crmv.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.bean.FunnelBean;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.widget.FunnelTwoView;
import com.talvidor.crmv.widget.MyGridView;
import com.talvidor.crmv.widget.WaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 销售漏斗公用类
 */
public class ManagerFunelRelativeLayout extends RelativeLayout {

    /**
     * Scope sent as meAndLower with each statistics request and as onlySearchOwner on funnel
     * drill-down; it is true while the first entry of grid1 is chosen.
     */
    private boolean meAndLower = true;
    private Button btnCancle;
    private Button btnOk;
    private MyGridView grid1;
    private MyGridView grid2;

    private ManagerGridAdapter adapter;
    private ManagerGridAdapter adapter2;

    private static final String TITTLE="tittle";
    /**
     * Maps each field's display text (shown in grid2) to its server field name; it is filled from
     * the field-list response and read when a grid2 item is chosen.
     */
    private Map<String, String> map = new HashMap<String, String>();

    private Context mContext;

    private FunnelTwoView funnelView;


    private View divider;
    private ImageView ivArrow;
    private TextView tv;

    private View popView;
    private PopupWindow mPopupWindow;

    /**
     * Labels for grid2: the count entry "商机数量" first, then the field display texts. adapter2 holds
     * this same list by reference.
     */
    private List<String> dataset = new ArrayList<String>();
    /**
     * Labels for grid1; position 0 means meAndLower is true, and any other position means false.
     */
    private List<String> data=new ArrayList<String>();

    /**
     * Beans from the latest funnel response in segment order, so a clicked segment position
     * indexes straight into this list.
     */
    ArrayList<FunnelBean> counts = new ArrayList<FunnelBean>();
    
    /**
     * Pending statistics options (statType, statField, groupField) that the next
     * initData(JSONObject) call turns into request parameters; it is replaced on each grid2 choice
     * and by the field-list callbacks.
     */
    private JSONObject obj;

    /**
     * The three framework constructors only call super, so no child views, popup or listeners
     * exist; only the title constructor builds the card.
     */
    public ManagerFunelRelativeLayout(Context context) {
        super(context);
    }
    public ManagerFunelRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ManagerFunelRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ManagerFunelRelativeLayout(Context context,String title) {
        super(context);
        mContext=context;

         // The views must exist before initListener attaches handlers to them.
         initViews(title);
         initListener();
		// dataset is new at this point, so the field list is always requested.
		if (dataset.size() == 0) {
            initData();
        }
        // obj is still null here, so this call sends nothing; the first funnel request comes from
        // the field-list callbacks once they set obj.
        initData(obj);
	}  
    
    /**
     * Inflates the card into this layout and the popup content separately, then binds both grids
     * to adapters over the data and dataset lists.
     */
    private void initViews(String title) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_funnel, this);

        popView=LayoutInflater.from(mContext).inflate(R.layout.layout_pop,null,false);
        tv= (TextView) view.findViewById(R.id.fl_tv);
        ((TextView) view.findViewById(R.id.before_name)).setText(title);
        divider =view.findViewById(R.id.manager_divider);
        ivArrow= (ImageView) view.findViewById(R.id.iv_arrow_funnel);
        funnelView= (FunnelTwoView) view.findViewById(R.id.funnelview2);



        //初始化popupwindow
        mPopupWindow=new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);//设置点击屏幕以外区域使PopupWindow消失
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        // Restores the collapsed look (down arrow, gray text) however the popup closes, undoing
        // what the open handlers set.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivArrow.setImageResource(R.mipmap.main_arrow_bottom_gray);
                tv.setTextColor(Color.rgb(128, 128, 128));
            }
        });

        grid1 = (MyGridView) popView.findViewById(R.id.pop_gridf);
        grid2 = (MyGridView) popView.findViewById(R.id.pop_grids);
        btnCancle= (Button) popView.findViewById(R.id.manager_cancle);
        btnOk= (Button) popView.findViewById(R.id.manager_ok);

        // This guard keeps the two scope entries from being added twice.
        if (data.size()==0){
            data.add("自己");
            data.add("组内");
        }
        adapter=new ManagerGridAdapter(getContext(),data);
        adapter2=new ManagerGridAdapter(getContext(),dataset);

        grid1.setAdapter(adapter);
        grid2.setAdapter(adapter2);

    }

    /**
     * Fetches the sale_chance fields usable for statistics, fills grid2 and map, then starts the
     * default funnel request. A wait dialog covers the load and is dismissed on both success and
     * error.
     */
    private void initData(){
        String dataUrl= Global.BASEURL+ "userField/moduleDoubleFieldList";
        CommonRequestParams params=new CommonRequestParams(dataUrl);
        params.addQueryStringParameter("moduleId","sale_chance");

        final WaitDialog dialog = WaitDialog.showProgressDialog(mContext, "加载中...", true, true);
        dialog.show();

        //设置最优先加载
        params.setPriority(Priority.BG_TOP);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                    // A parse failure is logged, then grid2 gets the count entry and the default
                    // funnel is requested, as in onError.
                    JSONObject object=new JSONObject(result);
                    JSONArray data=object.getJSONArray("data");
                    // The count entry goes first so that position 0 of grid2 always means count
                    // grouping.
                    dataset.add("商机数量");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject o= data.getJSONObject(i);
                        String fieldName=o.getString("fieldName");
                        String fieldText=o.getString("fieldText");
                        // A repeated fieldText overwrites the earlier field name in map while
                        // still adding a second grid2 label.
                        map.put(fieldText,fieldName);
                        dataset.add(fieldText);
                    }
                    adapter2.notifyDataSetChanged();
                    // Default options group by followPhase with no statType, which gives a plain
                    // count per phase.
                    obj = new JSONObject();
                    try {
                        obj.put("groupField","followPhase");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    initData(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Adds the count entry only if the loop had not already added it before
                    // failing.
                    if (dataset.isEmpty()) {
                        dataset.add("商机数量");
                    }
                    adapter2.notifyDataSetChanged();
                    obj = new JSONObject();
                    try {
                        obj.put("groupField","followPhase");
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                    initData(obj);
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                dataset.add("商机数量");
                adapter2.setList(dataset);
                adapter2.notifyDataSetChanged();
                grid2.invalidate();
                obj = new JSONObject();
                try {
                    obj.put("groupField","followPhase");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                initData(obj);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
	}
	

    /**
     * Sends a statistics request for sale_chance with the current meAndLower and whichever of
     * statType, statField and groupField obj holds; a null obj sends nothing. The response
     * replaces counts and redraws the funnel. Errors are ignored and leave the previous chart in
     * place.
     */
    private void initData(JSONObject obj) {

        String dataUrl = Global.BASEURL + "base/statisticFunnelRanking";
        RequestParams rp = new CommonRequestParams(dataUrl);
        rp.addBodyParameter("moduleId", "sale_chance");
        rp.addBodyParameter("meAndLower", meAndLower + "");

        //设置最优先加载
        rp.setPriority(Priority.BG_TOP);
        // Each option is copied only if present, so count mode (groupField only) omits statType
        // and statField.
        if (obj != null) {
            if (obj.has("statType")){
                try {
                    rp.addBodyParameter("statType",obj.getString("statType"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (obj.has("statField")){
                try {
                    rp.addBodyParameter("statField",obj.getString("statField"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (obj.has("groupField")){
                try {
                    rp.addBodyParameter("groupField",obj.getString("groupField"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            x.http().get(rp, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String s) {

                    try {
                        ArrayList<Integer> values = new ArrayList<Integer>();
                        ArrayList<String> colors = new ArrayList<String>();
                        // Cleared before parsing so that old beans do not remain for funnel clicks
                        // to pick after a new response.
                        counts.clear();
                        JSONObject obj = new JSONObject(s);
                        // Without "data" the funnel is set with empty lists.
                        if (obj.has("data")){
                            JSONObject jsonObject=obj.getJSONObject("data");
                            JSONArray array = jsonObject.getJSONArray("seriesObj");
                            for (int i = 0; i < array.length(); i++) {
                                FunnelBean bean = new FunnelBean();
                                JSONObject object = array.getJSONObject(i);
                                // value goes into the chart values, while the bean also keeps
                                // realValue and itemId; itemId later becomes the followPhase
                                // filter on click.
                                int value = object.getInt("value");
                                int realValue = object.getInt("realValue");
                                int itemId = object.getInt("itemId");
                                String name = object.getString("name");
                                bean.setValue(value);
                                bean.setRealValue(realValue);
                                bean.setItemId(itemId);
                                bean.setName(name);
                                values.add(value);
                                counts.add(bean);
                                // Each segment's colour comes from a fixed palette by index;
                                // indices 0 to 7 get distinct colours.
                                colors.add("#" + getRandColorCode(i));
                            }
                        }

                        // A JSON failure part-way through skips this line, so counts holds only
                        // the segments parsed so far while the chart keeps its earlier data.
                        funnelView.setData(values, colors, counts);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean b) {

                }

                @Override
                public void onCancelled(Callback.CancelledException e) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
	}
	

    /**
     * Wires the header to open the popup, the grids to record choices, OK to apply them, and
     * funnel segments to open a filtered list.
     */
    private void initListener() {
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the label and the arrow open the popup below the divider and show the
                // expanded look that onDismiss reverts.
                mPopupWindow.showAsDropDown(divider);
                ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                tv.setTextColor(Color.rgb(72, 177, 249));
            }
        });

        ivArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopupWindow.showAsDropDown(divider);
                ivArrow.setImageResource(R.mipmap.main_arrow_top_blue);
                tv.setTextColor(Color.rgb(72, 177, 249));
            }
        });
        funnelView.setOnFunnelViewClickListener(new FunnelTwoView.FunnelViewClick() {
            @Override
            public void onViewClicked(int position) {
                // This guard ignores positions beyond the beans of the last response.
                if (counts.size()>position){
                    FunnelBean bean=counts.get(position);
                    int itemid=bean.getItemId();
                    // Builds the search condition: followPhase matched with ilike against the
                    // segment's itemId, typed as java.lang.Integer, and limited to the owner scope
                    // by onlySearchOwner.
                    JSONArray array =new JSONArray();
                    JSONObject object=new JSONObject();
                    JSONObject obj=new JSONObject();
                    try {
                        object.put("searchFieldName","followPhase");
                        object.put("searchFieldOperation","ilike");
                        object.put("searchFieldValue",itemid);
                        object.put("dbType","java.lang.Integer");
                        array.put(object);
                        obj.put("onlySearchOwner",meAndLower);
                        obj.put("searchCondition",array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = Global.createIntent("saleChance", "saleChancemlist", ListActivity.class, mContext);
                    // If no intent is created, nothing is started.
                    if (intent == null) {
                        return;
                    }
                    intent.putExtra("initSearchValues", obj.toString());
                    intent.putExtra("title", bean.getName());
                    mContext.startActivity(intent);

                }
            }
        });
        grid1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only updates the field and the highlight; the funnel is not requested until OK
                // is pressed.
                if (position==0)
                    meAndLower=true;
                else
                    meAndLower=false;
                adapter.setSelection(position);
                adapter.notifyDataSetChanged();
            }
        });

        grid2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter2.setSelection(position);
                adapter2.notifyDataSetChanged();
                // Looks up the label by position in dataset, the same list adapter2 shows.
                String key = dataset.get(position);
                if (key.equals("商机数量")){
                    obj = new JSONObject();
                    try {
                        obj.put("groupField","followPhase");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    // Non-count fields are summed per followPhase, with statField taken from map
                    // by display text.
                    String isPosition = map.get(key);
                    try {
                        obj = new JSONObject();
                        obj.put("statType","sum");
                        obj.put("groupField","followPhase");
                        obj.put("statField",isPosition);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        // Closes the popup without sending a request, but meAndLower and obj keep whatever the
        // grids set, so a later OK still uses them.
        btnCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow.isShowing() && mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
            }
        });

        // Applies both grid choices, since initData reads meAndLower and obj at the time it sends.
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initData(obj);
                if (mPopupWindow.isShowing() && mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
            }
        });
    }
    /**
     * Returns a six-digit uppercase hex colour for indices 0 to 7 from fixed RGB values. Each
     * channel value is at least 16, so Integer.toHexString always yields two digits; any other
     * index returns "000". Example: i = 0 gives 193 → "C1", 35 → "23" and 43 → "2B", so the result
     * is "C1232B", used as "#C1232B".
     */
    public static String getRandColorCode(int i) {
        String r,g,b;
        r="0";
        g="0";
        b="0";
        if (i==0){
            r = Integer.toHexString(193).toUpperCase();
            g = Integer.toHexString(35).toUpperCase();
            b = Integer.toHexString(43).toUpperCase();
        }else if(i==1){
            r= Integer.toHexString(181).toUpperCase();
            g= Integer.toHexString(195).toUpperCase();
            b= Integer.toHexString(52).toUpperCase();
        }else if(i==2){
            r= Integer.toHexString(252).toUpperCase();
            g= Integer.toHexString(206).toUpperCase();
            b= Integer.toHexString(16).toUpperCase();
        }else if(i==3){
            r= Integer.toHexString(232).toUpperCase();
            g= Integer.toHexString(124).toUpperCase();
            b= Integer.toHexString(37).toUpperCase();
        }else if(i==4){
            r= Integer.toHexString(39).toUpperCase();
            g= Integer.toHexString(114).toUpperCase();
            b= Integer.toHexString(123).toUpperCase();
        }else if(i==5){
            r= Integer.toHexString(254).toUpperCase();
            g= Integer.toHexString(132).toUpperCase();
            b= Integer.toHexString(99).toUpperCase();
        }else if (i==6){
            r= Integer.toHexString(155).toUpperCase();
            g= Integer.toHexString(202).toUpperCase();
            b= Integer.toHexString(99).toUpperCase();
        }else if (i==7){
            r= Integer.toHexString(250).toUpperCase();
            g= Integer.toHexString(216).toUpperCase();
            b= Integer.toHexString(96).toUpperCase();
        }
        return r+g+b;
    }


}
