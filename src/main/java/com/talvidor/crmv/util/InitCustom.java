/*
 * Builds two shared registries that later screens read by key: screen configurations in
 * Global.LOCVIEWSETS, stored under the lower-cased view id, and named toolbar operations in
 * Global.ACTIONBARBTNS. initViewCustom first loads view definitions from the initCustom.json asset
 * and then adds ViewModel entries built in code, some with custom row binders, row-click handlers
 * and toolbar buttons. initOperationCustom registers ActionBarBtnModel callbacks. These open forms
 * or pickers through Global.createIntent, post to endpoints built by UrlUtil or Global.BASEURL, or
 * run customer workflows gated on customerState and deptAllocateState. Two view entries fetch the
 * 'camcard' operation from Global.ACTIONBARBTNS, and only initOperationCustom registers it, so
 * initOperationCustom has to run before initViewCustom. The share operation hands its two popup
 * targets to the private wechatShare helper.
 */
package com.talvidor.crmv.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.zxing.activity.CaptureActivity;
import com.intsig.openapilib.OpenApi;
import com.intsig.openapilib.OpenApiParams;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.activity.RollCallActivity;
import com.talvidor.crmv.activity.SelectListActivity;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.ActionBarBtnCallback;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.ActionBarBtnModel;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.ViewModel;
import com.talvidor.crmv.widget.view.ActionSheetDialog;
import com.talvidor.crmv.widget.view.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.x;

/**
 * Holds only static setup code and keeps no state of its own. Everything it builds is written into
 * Global's shared collections, where other screens look entries up by view id or operation name,
 * so changing a key here changes which configuration those screens find.
 */
public class InitCustom {

    /**
     * Fills Global.LOCVIEWSETS in two stages: entries parsed from the asset first, then the
     * entries built in code below. Every entry is stored under viewId.toLowerCase(), so
     * 'myTaskWfMlist' is stored as 'mytaskwfmlist', and any lookup has to lower-case the id the
     * same way. An entry built in code with the same lower-cased id as an asset entry is put after
     * it. Needs the 'camcard' operation to be registered already, because two blocks near the end
     * use it directly.
     */
    public static void initViewCustom() {
        // Declared outside the try so the finally block can close the stream after a successful
        // read, a parse failure or an I/O failure.
        InputStream is = null;
        try {
            is = x.app().getAssets().open("initCustom.json");
            // Decodes explicitly as UTF-8 so non-ASCII text in the asset reads the same whatever
            // the device's default charset is.
            BufferedReader br = new BufferedReader(new InputStreamReader(is,
                    "UTF-8"));
            String line = "";
            StringBuffer buffer = new StringBuffer();

            // The loop ends through the break when readLine reports end of stream. Lines are
            // joined with no separator, which is harmless for JSON because line breaks are only
            // whitespace between tokens.
            while (br != null) {
                line = br.readLine();
                if (line == null) {
                    break;
                }
                buffer.append(line);
            }
            // The parse failure is caught inside the outer try, so a malformed asset is printed,
            // registers nothing, and still lets the finally block close the stream.
            try {
                JSONObject json = new JSONObject(buffer.toString());
                // getJSONObject throws when 'locViewSet' is missing or is not an object. That
                // lands in the catch below, and no asset views are registered.
                final JSONObject locViewSet = json.getJSONObject("locViewSet");
                // Visits each value of locViewSet. The keys of locViewSet are not used: each
                // entry's registry key comes from the view id inside the ViewModel built from the
                // value.
                JsonUtil.eachJSONObject(locViewSet,
                        new JsonUtil.OnJSONObjectEachListener() {

                            @Override
                            public void onEach(Object obj) {
                                // Values that are not objects, such as strings, numbers or arrays,
                                // are skipped without error, so one odd entry does not stop the
                                // others from loading.
                                if (obj instanceof JSONObject) {
                                    JSONObject obj1 = (JSONObject) obj;
                                    ViewModel viewModel = new ViewModel(obj1);
                                    // Keyed by the lower-cased view id. Each asset entry becomes a
                                    // full ViewModel built from its own JSON, unlike the blocks
                                    // below, which start from an empty object and use setters.
                                    Global.LOCVIEWSETS.put(viewModel.getViewId()
                                            .toLowerCase(), viewModel);

                                }
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed only if open() succeeded. A failure while closing is printed
            // and not rethrown, so the method always goes on to the fixed entries.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        new ViewModel(new JSONObject());

        {
            // Every block below follows one pattern: build a ViewModel from an empty JSONObject,
            // set only the properties the view needs, and put it under its lower-cased view id.
            // Any property not set keeps whatever the ViewModel constructor gives an empty object.
            ViewModel viewModel = new ViewModel(new JSONObject());
            viewModel.setModule("myTaskWF");
            viewModel.setViewId("myTaskWfMlist");
            // Titles are display strings shown to the user as they stand; the module and view id
            // above decide which screen and data source use this entry.
            viewModel.setTitle("审核任务");
            Random random = new Random();
            int i = random.nextInt();
            try {
                // The literal uses unquoted keys and single-quoted strings. The org.json tokenizer
                // accepts both, so each element parses to an ordinary object such as
                // {"label":…,"name":"processDefName"}. Columns with type 'date' or 'string' carry
                // that type to whatever reads the fieldset.
                JSONArray fieldSet = new JSONArray(
                        "[{label:'单据名称',name:'processDefName'},{label:'申请人',name:'applyUserName'},{label:'创建时间',name:'createTime',type:'date'},{label:'描述',name:'description',type:'string'}]");
                viewModel.setFieldset(fieldSet);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // Stored as 'mytaskwfmlist'. Code that looks the view up must lower-case the id the
            // same way or the lookup misses.
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }

        {
            // Review-history list for the 'comment' module. It has five columns: user name, audit
            // result, audit time as a date, priority and the full review message.
            ViewModel viewModel = new ViewModel(new JSONObject());
            viewModel.setModule("comment");
            viewModel.setViewId("commentMlist");
            viewModel.setTitle("查看审核列表");
            JSONArray fieldSet;
            try {
                // fieldSet is assigned inside the try. If parsing throws, setFieldset is never
                // called, and the registration below still runs.
                fieldSet = new JSONArray(
                        "[{label:'名称',name:'userName',type:'string'},{label:'审批结果',name:'auditResult'},{label:'创建时间',name:'auditTime',type:'date'},{label:'优先级',name:'priority',type:'string'},{label:'审批意见',name:'fullMessage'}]");
                viewModel.setFieldset(fieldSet);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }

        {
            // Read-only task detail. Its fields use xtype instead of type, and durationInMillis
            // carries transformTimeStamp as the quoted string 'true' rather than a boolean,
            // because the literal quotes it.
            ViewModel viewModel = new ViewModel(new JSONObject());
            viewModel.setModule("myTaskWF");
            viewModel.setViewId("myTaskWFMView");
            viewModel.setTitle("查看任务");
            JSONArray fieldSet;
            try {
                // Seven text and time fields describe a task: name, start, end, duration, owner,
                // assignee and audit result, each bound by its 'name' to a key in the task record.
                fieldSet = new JSONArray(
                        "[{label:'名称',name:'name',xtype:'textfield'},{label:'开始时间',name:'startTime',xtype:'timefield'},{label:'结束时间',name:'endTime',xtype:'timefield'},{label:'持续时间',name:'durationInMillis',xtype:'timefield',transformTimeStamp:'true'},{label:'所有者',name:'ownerName',xtype:'textfield'},{label:'办理人',name:'assigneeName',xtype:'textfield'},{label:'审批结果',name:'auditResult',xtype:'textfield'}]");
                viewModel.setFieldset(fieldSet);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }

        {
            // Single-task approval form. The audit_result_ select is required and marked linkage
            // with fieldFilters naming 'fieldArray'. The rollBackActivityId select starts hidden
            // through initHidden. Both selects name 'conditionOptionsArray' as their options
            // source, so their option lists are supplied by name rather than written inline.
            ViewModel viewModel = new ViewModel(new JSONObject());
            viewModel.setModule("myTaskWF");
            viewModel.setViewId("myTaskWFMComplete");
            viewModel.setTitle("审核");
            JSONArray fieldSet;
            try {
                // Flags such as required, linkage and initHidden are written as quoted strings, so
                // they reach the form as the text 'true', not as JSON booleans.
                fieldSet = new JSONArray(
                        "[{label:'审批结果',name:'audit_result_',xtype:'selectField',options:'conditionOptionsArray',required:'true',linkage:'true',fieldFilters:'fieldArray'},{label:'回退节点',name:'rollBackActivityId',xtype:'selectField',options:'conditionOptionsArray',initHidden:'true'},{label:'审批意见',name:'comment',xtype:'textBigAreaField'}]");
                viewModel.setFieldset(fieldSet);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }

        {
            // Batch approval form with only a required isPass select and a comment area. Unlike
            // myTaskWFMComplete it has no rollback field and no linkage.
            ViewModel viewModel = new ViewModel(new JSONObject());
            viewModel.setModule("myTaskWF");
            viewModel.setViewId("myTaskWFMCompleteMany");
            viewModel.setTitle("审核");
            JSONArray fieldSet;
            try {
                fieldSet = new JSONArray(
                        "[{label:'审批结果',name:'isPass',xtype:'selectField',options:'conditionOptionsArray',required:'true'},{label:'审批意见',name:'comment',xtype:'textBigAreaField'}]");
                viewModel.setFieldset(fieldSet);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }
        {
            // Missed-call list. It is titled by the calling number, dated by dateCreated, and
            // named through the dotted path 'customer.name', which refers to a nested customer
            // object in the row.
            ViewModel viewModel = new ViewModel(new JSONObject());
            viewModel.setTitle("漏接电话");
            viewModel.setViewId("callmissmlist");
            viewModel.setTitleField("callingNumber");
            viewModel.setDateField("dateCreated");
            viewModel.setNameField("customer.name");
            viewModel.setModule("callMiss");
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }

        {
            // Answered-call list with the same shape as the missed-call list: title from
            // callingNumber, date from dateCreated and name from customer.name.
            ViewModel viewModel = new ViewModel(new JSONObject());
            viewModel.setTitle("已接电话");
            viewModel.setViewId("callinmlist");
            viewModel.setTitleField("callingNumber");
            viewModel.setDateField("dateCreated");
            viewModel.setNameField("customer.name");
            viewModel.setModule("callIn");
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }

        {
            ViewModel viewModel = new ViewModel(new JSONObject());
            // Outgoing calls are titled by calledNumber, the number that was dialled, while the
            // two lists above use callingNumber.
            viewModel.setTitle("已呼电话");
            viewModel.setViewId("calloutmlist");
            viewModel.setTitleField("calledNumber");
            viewModel.setDateField("dateCreated");
            viewModel.setNameField("customer.name");
            viewModel.setModule("callOut");
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }

        {
            ViewModel viewModel = new ViewModel(new JSONObject());
            // Install-task list. Rows take their title from subject, a type badge from taskState,
            // an address line from installAddress and the date from allocateDate.
            viewModel.setViewId("installTaskMList");
            viewModel.setTitle("安装单");
            viewModel.setTitleField("subject");
            viewModel.setTypeField("taskState");
            viewModel.setAddressField("installAddress");
            viewModel.setDateField("allocateDate");
            viewModel.setModule("installTask");
            // An 'add' entry with an empty label and no callback, marked hidden, takes the 'add'
            // key in this view's buttons map. The same pattern recurs for the bulletin, task,
            // appraisal and team-member lists below.
            ActionBarBtnModel actionBarBtnModel = new ActionBarBtnModel("add", "",
                    R.mipmap.addbtn, null);
            actionBarBtnModel.setIsHidden(true);
            viewModel.buttons.put("add", actionBarBtnModel);
            JSONArray tabItems;
            try {
                // Four tabs, each carrying its own searchValues for the list query. The unquoted
                // today in the overdue tab parses as the string "today", so that tab's values
                // become {"overdue":"today"}; the other three send a boolean flag such as
                // {"dcl":true}.
                tabItems = new JSONArray(
                        "[{text:'全部',searchValues:{myAll:true}},{text:'已逾期',searchValues:{overdue:today}},{text:'待处理',searchValues:{dcl:true}},{text:'已处理',searchValues:{ycl:true}}]");
                viewModel.setTabItems(tabItems);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }
        {// 照片
            ViewModel viewModel = new ViewModel(new JSONObject());
            // Photo list for sign-in records, opened by the 'photo' operation registered in
            // initOperationCustom. It supplies a take-photo button, a row binder that draws an
            // image grid, and a row click that opens the photo form read-only.
            viewModel.setViewId("outsiteRecordPhotoList");
            viewModel.setTitle("照片");
            viewModel.setTitleField("remark");
            viewModel.setImageField("photo");
            // Take-photo button. Its callback reads the ListActivity's submitValues, which the
            // 'photo' operation fills with exactly one key: the module the photo list was opened
            // from, mapped to that record's id.
            ActionBarBtnModel actionBarBtnModel = new ActionBarBtnModel("add",
                    x.app().getString(R.string.takephoto),
                    R.mipmap.list_operation_add_photo, new ActionBarBtnCallback() {

                @Override
                public void callback(JSONObject data,
                                     ActionBarBtnModel btn, final Activity activity) {
                    // Acts only inside a ListActivity, because it needs that activity's
                    // submitValues; from any other activity the tap does nothing.
                    if (activity instanceof ListActivity) {
                        ListActivity la = (ListActivity) activity;
                        try {
                            // The form view id is the button's module plus 'Photo'. For module
                            // 'outsiteRecord' that gives 'outsiteRecordPhoto', the entry
                            // registered further down with refresh turned off.
                            Intent i = Global.createIntent(btn.getModule(),
                                    btn.getModule() + "Photo", FormActivity.class,
                                    activity);
                            // Global.createIntent can return null, and in that case nothing is
                            // started.
                            if (i == null)
                                return;
                            // The list's submitValues are forwarded as JSON text so the form can
                            // submit them together with the new photo.
                            i.putExtra("submitValues",
                                    la.submitValues.toString());
                            // The submit URL comes from the first key of submitValues. With
                            // submitValues {"repairTask":7}, set by the photo operation, this
                            // calls UrlUtil.getPhotoSubmitUrl("repairTask"). An empty object would
                            // make next() throw; the catch below prints it and no form opens.
                            i.putExtra(
                                    "submiturl",
                                    UrlUtil.getPhotoSubmitUrl(la.submitValues
                                            .keys().next()));
                            activity.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // SHOW_AS_ACTION_ALWAYS keeps the button in the action bar instead of moving it to the
            // overflow menu; setShowAways keeps it shown as well.
            actionBarBtnModel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            actionBarBtnModel.setShowAways(true);
            viewModel.buttons.put("add", actionBarBtnModel);
            viewModel.setModule("outsiteRecord");
            // Rows inflate photolistitem and are filled by the custom binder set just below.
            viewModel.setListItemRes(R.layout.photolistitem);
            // 'photos' names the array of images drawn in each row's grid. The imageField 'photo'
            // set above is a separate single-image setting that this binder does not read.
            viewModel.setImageArrayField("photos");
            viewModel.setDateField("dateCreated");
            viewModel.setSetListItem(new ListAdapter.SetListItem() {

                // Runs once per row with the inflated photolistitem view. It fills title, type and
                // date and builds an image grid, hiding any part whose field is not configured, is
                // missing from the row, or formats to an empty string.
                @Override
                public void setListItem(Context context, View view,
                                        JSONObject itemData, ViewModel viewModel,
                                        ModuleModel moduleModel) {

                    TextView title = (TextView) view
                            .findViewById(R.id.listitem_title);
                    TextView date = (TextView) view
                            .findViewById(R.id.listitem_date);
                    TextView type = (TextView) view
                            .findViewById(R.id.listitem_type);
                    GridLayout gridlayout = (GridLayout) view
                            .findViewById(R.id.listitem_images);

                    // The title is filled only when a title field is configured and the row has
                    // that key. When either is missing, the title view is left as it is, while
                    // type and date below are hidden in that case.
                    if (viewModel.getTitleField() != null
                            && itemData.has(viewModel.getTitleField())) {
                        // ValueUtil.dataTransformToString formats the row's value with the
                        // module's field definition, which is looked up here by the title field
                        // name as given.
                        String titleValue = ValueUtil
                                .dataTransformToString(
                                        itemData,
                                        moduleModel.getFields().get(
                                                viewModel.getTitleField()));
                        if (ValueUtil.isEmpty(titleValue)) {
                            title.setVisibility(View.GONE);
                        } else {
                            title.setText(titleValue);
                        }
                    }

                    // The type badge is filled from the row when configured and present; otherwise
                    // it is hidden. This view sets no type field, so the badge is always hidden
                    // for it.
                    if (viewModel.getTypeField() != null
                            && itemData.has(viewModel.getTypeField())) {
                        // Field definitions for type and date are looked up by the lower-cased
                        // field name. For example, 'dateCreated' is looked up as 'datecreated' in
                        // the module's field map.
                        String typeValue = ValueUtil.dataTransformToString(
                                itemData, moduleModel.getFields().get(
                                        viewModel.getTypeField().toLowerCase()));
                        if (ValueUtil.isEmpty(typeValue)) {
                            type.setVisibility(View.GONE);
                        } else {
                            type.setText(typeValue);
                        }
                    } else {
                        type.setVisibility(View.GONE);
                    }

                    // The date follows the same rule as the type: shown when configured, present
                    // and non-empty after formatting, and hidden otherwise.
                    if (viewModel.getDateField() != null
                            && itemData.has(viewModel.getDateField())) {
                        String dateValue = ValueUtil.dataTransformToString(
                                itemData, moduleModel.getFields().get(
                                        viewModel.getDateField().toLowerCase()));
                        if (ValueUtil.isEmpty(dateValue)) {
                            date.setVisibility(View.GONE);
                        } else {
                            date.setText(dateValue);
                        }
                    } else {
                        date.setVisibility(View.GONE);
                    }
                    // With no image array field configured, or when the row lacks it, the whole
                    // grid is hidden.
                    if (viewModel.getImageArrayField() == null || !itemData.has(viewModel.getImageArrayField())) {
                        gridlayout.setVisibility(View.GONE);
                    } else {

                        try {
                            // The array may arrive as a real JSONArray or, as the else branch
                            // handles, as text holding one. Both paths build identical thumbnails.
                            if (itemData.get(viewModel.getImageArrayField()) instanceof JSONArray) {
                                JSONArray array = itemData
                                        .getJSONArray(viewModel.getImageArrayField());
                                // One thumbnail per array element. An empty array adds nothing and
                                // leaves the grid visible but empty.
                                for (int i = 0; i < array.length(); i++) {

                                    ImageView img_view = new ImageView(context);
                                    // Each thumbnail is a 70dp square converted to pixels with
                                    // Global.dip2px, so it has the same physical size on every
                                    // screen density.
                                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(Global
                                            .dip2px(context, 70),
                                            Global.dip2px(context,
                                                    70));
                                    img_view.setLayoutParams(rl);
                                    // Padding is in raw pixels (5 on each side), not dp, so the
                                    // gap between thumbnails scales differently from their 70dp
                                    // size.
                                    img_view.setPadding(5, 5, 5, 5);
                                    // ValueUtil.getWebPath turns each element object into a
                                    // loadable URL. An element that is not an object makes
                                    // getJSONObject throw, which ends the loop through the catch
                                    // below.
                                    String url = ValueUtil
                                            .getWebPath(array.getJSONObject(i));
                                    // Glide loads the image as a bitmap, center-crops it to fill
                                    // the square, and shows the holder drawable while loading and
                                    // on error.
                                    Glide.with(context)
                                            .load(url)
                                            .asBitmap()
                                            .centerCrop()
                                            .placeholder(R.mipmap.bga_pp_ic_holder_light)
                                            .error(R.mipmap.bga_pp_ic_holder_light)
                                            .into(img_view);
                                    // Thumbnails are appended to the GridLayout in array order.
                                    gridlayout.addView(img_view);
                                }
                            } else {
                                // the photo array may also arrive as a JSON string
                                String uploads = itemData.getString(viewModel.getImageArrayField());
                                // Parses the text form. Text that is not a JSON array throws
                                // JSONException, which the catch below prints; in that case no
                                // thumbnails are added.
                                JSONArray array = new JSONArray(uploads);
                                for (int i = 0; i < array.length(); i++) {

                                    ImageView img_view = new ImageView(context);
                                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(Global
                                            .dip2px(context, 70),
                                            Global.dip2px(context,
                                                    70));
                                    img_view.setLayoutParams(rl);
                                    img_view.setPadding(5, 5, 5, 5);
                                    String url = ValueUtil
                                            .getWebPath(array.getJSONObject(i));
                                    Glide.with(context)
                                            .load(url)
                                            .asBitmap()
                                            .centerCrop()
                                            .placeholder(R.mipmap.bga_pp_ic_holder_light)
                                            .error(R.mipmap.bga_pp_ic_holder_light)
                                            .into(img_view);
                                    gridlayout.addView(img_view);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }
            });
            viewModel
                    .setOnListItemClick(new ListActivity.OnListItemClick() {

                        // Tapping a row opens the module's 'Photo' form read-only, passing the
                        // tapped row as data and the list's initial search values along.
                        @Override
                        public void onItemClick(View v,
                                                JSONObject itemObj, ListActivity activity) {

                            try {
                                // The view id is built from the list activity's own module, for
                                // example 'outsiteRecord' gives 'outsiteRecordPhoto', the same
                                // form the take-photo button opens for editing.
                                Intent intent = Global.createIntent(
                                        activity.getModule(), activity.getModule()
                                                + "Photo", FormActivity.class,
                                        activity);
                                if (intent == null)
                                    return;
                                intent.putExtra("readOnly", true);
                                intent.putExtra("data", itemObj.toString());
                                // getInitSearchValues must be non-null, since toString is called
                                // on it at once. Any exception here is caught by the broad catch
                                // and nothing opens.
                                intent.putExtra("initSearchValues",
                                        activity.getInitSearchValues()
                                                .toString());
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }
        {// 添加照片
            // Photo entry form for outsiteRecord. isRefresh is turned off for this view, and it
            // has no fieldset of its own in this block.
            ViewModel viewModel = new ViewModel(new JSONObject());
            viewModel.setViewId("outsiteRecordPhoto");
            viewModel.setModule("outsiteRecord");
            viewModel.setIsRefresh(false);
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }
        {// 详情
            // Read-only detail for sign-in records, opened from the outsiteRecordMList rows below.
            // It shows a location field, a remark text field and a photo panel bound to 'photos'.
            ViewModel viewModel = new ViewModel(new JSONObject());
            viewModel.setViewId("outsiteRecordMView");
            viewModel.setTitle("查看");
            viewModel.setModule("outsiteRecord");
            JSONArray fieldSet;
            try {
                fieldSet = new JSONArray(
                        "[{xtype:'locationField',label:'当前位置',name:'location'},{xtype:'textfield',label:'备注',name:'remark'},{xtype:'photoPanel',name:'photos',label:'照片'}]");
                viewModel.setFieldset(fieldSet);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }
        {// 所有签到
            // List of all sign-in records. Rows use listitem_outsiterecord and the custom binder
            // below, with a type badge from actionKind and a title from remark.
            ViewModel viewModel = new ViewModel(new JSONObject());
            viewModel.setViewId("outsiteRecordMList");
            viewModel.setTitle("照片");
            viewModel.setTypeField("actionKind");
            viewModel.setTitleField("remark");

            // Here the single-image field is 'photos', which feeds the row's one thumbnail, unlike
            // the grid used by outsiteRecordPhotoList.
            viewModel.setImageField("photos");
            viewModel.setModule("outsiteRecord");
            viewModel.setDateField("dateCreated");
            viewModel.setListItemRes(R.layout.listitem_outsiterecord);

            viewModel.setSetListItem(new ListAdapter.SetListItem() {

                // Title and date prefer the view's fieldset: element 0 names the title field and
                // element 1 the date field; without those elements they fall back to titleField
                // and dateField. Example: a one-element fieldset supplies the title, while the
                // date still comes from dateField 'dateCreated'.
                @Override
                public void setListItem(Context context, View view,
                                        JSONObject itemData, ViewModel viewModel,
                                        ModuleModel moduleModel) {

                    TextView title = (TextView) view
                            .findViewById(R.id.listitem_title);
                    TextView type = (TextView) view
                            .findViewById(R.id.listitem_type);
                    TextView date = (TextView) view
                            .findViewById(R.id.listitem_date);
                    ImageView image = (ImageView) view
                            .findViewById(R.id.listitem_image);

                    try {
                        // The row data is stored on the view's tag so other code holding the view
                        // can get back to the record.
                        view.setTag(itemData);
                        JSONArray fieldSet = viewModel.getFieldset();
                        // The length check guards getJSONObject(0). A fieldset element without
                        // 'name' throws, and the outer catch then skips the rest of this row's
                        // binding.
                        if (fieldSet != null && fieldSet.length() > 0) {
                            JSONObject fieldObj = fieldSet.getJSONObject(0);
                            String titleValue = ValueUtil
                                    .dataTransformToString(
                                            itemData,
                                            moduleModel.getFields().get(
                                                    fieldObj.getString("name")
                                                            .toLowerCase()));
                            if (ValueUtil.isEmpty(titleValue)) {
                                // INVISIBLE keeps the title's space in the layout, so rows with
                                // and without a title line up. GONE is used only when no title
                                // field is configured at all.
                                title.setVisibility(View.INVISIBLE);
                            } else {
                                title.setText(titleValue);
                            }
                        } else {
                            if (viewModel.getTitleField() != null) {
                                String titleValue = ValueUtil
                                        .dataTransformToString(
                                                itemData,
                                                moduleModel
                                                        .getFields().get(
                                                                viewModel
                                                                        .getTitleField()
                                                                        .toLowerCase()));
                                if (ValueUtil.isEmpty(titleValue)) {
                                    title.setVisibility(View.INVISIBLE);
                                } else {
                                    title.setText(titleValue);
                                }
                            } else {
                                title.setVisibility(View.GONE);
                            }
                        }

                        // The second fieldset element, when present, names the date field,
                        // overriding dateField.
                        if (fieldSet != null && fieldSet.length() > 1) {
                            JSONObject fieldObj = fieldSet.getJSONObject(1);
                            String dateValue = ValueUtil
                                    .dataTransformToString(
                                            itemData,
                                            moduleModel.getFields().get(
                                                    fieldObj.getString("name")
                                                            .toLowerCase()));

                            if (ValueUtil.isEmpty(dateValue)) {
                                date.setVisibility(View.GONE);
                            } else {
                                date.setText(dateValue);
                            }
                        } else {
                            // Fallback to dateField. An empty formatted date hides the view
                            // instead of leaving a blank line.
                            if (viewModel.getDateField() != null) {
                                String dateValue = ValueUtil
                                        .dataTransformToString(
                                                itemData,
                                                moduleModel
                                                        .getFields().get(
                                                                viewModel
                                                                        .getDateField()
                                                                        .toLowerCase()));

                                if (ValueUtil.isEmpty(dateValue)) {
                                    date.setVisibility(View.GONE);
                                } else {
                                    date.setText(dateValue);
                                }
                            } else {
                                date.setVisibility(View.GONE);
                            }
                        }
                        // The type badge is shown only when a type field is configured; its text
                        // combines the record's objectType with the type value.
                        if (viewModel.getTypeField() != null) {
                            String typeValue = ValueUtil.dataTransformToString(
                                    itemData, moduleModel.getFields()
                                            .get(viewModel.getTypeField()
                                                    .toLowerCase()));
                            // objectType is looked up by its lower-cased name 'objecttype' in the
                            // module's fields and formatted like any other field.
                            String objectTypeValue = ValueUtil.dataTransformToString(
                                    itemData, moduleModel.getFields()
                                            .get("objectType".toLowerCase()));
                            // The two values are joined with ' - '; for example, values that
                            // format as "A" and "B" give "A - B".
                            typeValue = objectTypeValue + " - " + typeValue;
                            if (ValueUtil.isEmpty(typeValue)) {
                                type.setVisibility(View.GONE);
                            } else {
                                type.setText(typeValue);
                                try {
                                    // The badge background depends on the raw integer stored under
                                    // the type field: 1, 2 and 3 each have their own drawable, and
                                    // every other value gets listitem_type_bg_5. A non-numeric
                                    // value throws here, is printed, and leaves the text set with
                                    // the background unchanged.
                                    int typeface = itemData.getInt(viewModel
                                            .getTypeField());
                                    switch (typeface) {
                                        case 1:
                                            type.setBackgroundResource(R.drawable.listitem_type_bg_1);
                                            break;
                                        case 2:
                                            type.setBackgroundResource(R.drawable.listitem_type_bg_2);
                                            break;
                                        case 3:
                                            type.setBackgroundResource(R.drawable.listitem_type_bg_3);
                                            break;
                                        default:
                                            type.setBackgroundResource(R.drawable.listitem_type_bg_5);
                                            break;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            type.setVisibility(View.GONE);
                        }

                        // With no image field, the thumbnail is hidden. Otherwise Glide loads the
                        // URL built from the row and the field, without cropping, and shows the
                        // holder drawable while loading and on error.
                        if (viewModel.getImageField() == null) {
                            image.setVisibility(View.GONE);

                        } else {
                            String url = ValueUtil
                                    .getWebPath(itemData,
                                            viewModel.getImageField());
                            Glide.with(context)
                                    .load(url)
                                    .asBitmap()
                                    .placeholder(R.mipmap.bga_pp_ic_holder_light)
                                    .error(R.mipmap.bga_pp_ic_holder_light)
                                    .into(image);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            viewModel
                    .setOnListItemClick(new ListActivity.OnListItemClick() {

                        // Tapping a row opens the outsiteRecordMView detail registered above,
                        // under the list's module, read-only, with the tapped row and the list's
                        // initial search values.
                        @Override
                        public void onItemClick(View v,
                                                JSONObject itemObj, ListActivity activity) {

                            try {
                                Intent intent = Global.createIntent(
                                        activity.getModule(),
                                        "outsiteRecordMView", FormActivity.class,
                                        activity);
                                // createIntent returning null means the row tap does nothing.
                                if (intent == null)
                                    return;
                                intent.putExtra("readOnly", true);
                                intent.putExtra("data", itemObj.toString());
                                intent.putExtra("initSearchValues",
                                        activity.getInitSearchValues()
                                                .toString());
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }
        {// 公告
            ViewModel viewModel = new ViewModel(new JSONObject());
            // Bulletin list: subject as title, kind as the type badge, dateCreated as the date,
            // and the hidden 'add' entry.
            viewModel.setModule("bulletin");
            viewModel.setViewId("bulletinMList");
            viewModel.setTitle("公告");
            viewModel.setTitleField("subject");
            viewModel.setTypeField("kind");
            viewModel.setDateField("dateCreated");
            ActionBarBtnModel actionBarBtnModel = new ActionBarBtnModel("add", "",
                    R.mipmap.addbtn, null);
            actionBarBtnModel.setIsHidden(true);
            viewModel.buttons.put("add", actionBarBtnModel);
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);

        }

        {
            ViewModel viewModel = new ViewModel(new JSONObject());
            // Repair-task list. It reuses the four task tabs and adds a scan button. The view id
            // is already lower case, so it is stored exactly as written.
            viewModel.setModule("repairTask");
            viewModel.setViewId("repairtaskmlist");
            viewModel.setTitleField("subject");
            viewModel.setTypeField("taskState");
            ActionBarBtnModel actionBarBtnModel = new ActionBarBtnModel("add", "",
                    R.mipmap.addbtn, null);
            actionBarBtnModel.setIsHidden(true);
            viewModel.buttons.put("add", actionBarBtnModel);
            JSONArray tabItems;
            try {
                tabItems = new JSONArray(
                        "[{text:'全部',searchValues:{myAll:true}},{text:'已逾期',searchValues:{overdue:today}},{text:'待处理',searchValues:{dcl:true}},{text:'已处理',searchValues:{ycl:true}}]");
                viewModel.setTabItems(tabItems);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Scan button that opens the barcode CaptureActivity for a result. The result is
            // delivered to the calling activity's onActivityResult under ListActivity.RC_SCAN,
            // which is where scanned codes have to be handled.
            ActionBarBtnModel scanModel = new ActionBarBtnModel(
                    "scan",
                    x.app().getString(
                            R.string.scan),
                    R.mipmap.list_operation_scan,
                    new ActionBarBtnCallback() {

                        @Override
                        public void callback(JSONObject data,
                                             ActionBarBtnModel btn, final Activity activity) {
                            Intent intent = new Intent(activity,
                                    CaptureActivity.class);
                            activity.startActivityForResult(intent, ListActivity.RC_SCAN);
                        }
                    });
            // setShowAways together with SHOW_AS_ACTION_ALWAYS keeps the scan icon visible in the
            // action bar.
            scanModel.setShowAways(true);
            scanModel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Each list gets its own scan model instance, so changing one list's scan button does
            // not affect the others.
            viewModel.buttons.put("scan", scanModel);
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }

        {
            ViewModel viewModel = new ViewModel(new JSONObject());
            // Maintenance-task list with the same tabs, hidden add entry and scan button as the
            // repair-task list, but rows are titled through the dotted path customer.name.
            viewModel.setModule("maintainTask");
            viewModel.setViewId("maintaintaskmlist");
            viewModel.setTitleField("customer.name");
            viewModel.setTypeField("taskState");
            ActionBarBtnModel actionBarBtnModel = new ActionBarBtnModel("add", "",
                    R.mipmap.addbtn, null);
            actionBarBtnModel.setIsHidden(true);
            viewModel.buttons.put("add", actionBarBtnModel);
            JSONArray tabItems;
            try {
                tabItems = new JSONArray(
                        "[{text:'全部',searchValues:{myAll:true}},{text:'已逾期',searchValues:{overdue:today}},{text:'待处理',searchValues:{dcl:true}},{text:'已处理',searchValues:{ycl:true}}]");
                viewModel.setTabItems(tabItems);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ActionBarBtnModel scanModel = new ActionBarBtnModel(
                    "scan",
                    x.app().getString(
                            R.string.scan),
                    R.mipmap.list_operation_scan,
                    new ActionBarBtnCallback() {

                        @Override
                        public void callback(JSONObject data,
                                             ActionBarBtnModel btn, final Activity activity) {
                            Intent intent = new Intent(activity,
                                    CaptureActivity.class);
                            activity.startActivityForResult(intent, ListActivity.RC_SCAN);
                        }
                    });
            scanModel.setShowAways(true);
            scanModel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            viewModel.buttons.put("scan", scanModel);
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }
        {
            ViewModel viewModel = new ViewModel(new JSONObject());
            // Device-archive list: title from deviceBrand, the type badge from deviceNo, three
            // tabs and the same scan button. It registers no 'add' entry.
            viewModel.setModule("deviceArchive");
            viewModel.setViewId("devicearchivemlist");
            viewModel.setTypeField("deviceNo");
            viewModel.setTitleField("deviceBrand");
            JSONArray tabItems;
            try {
                // myAll, dnj and expireComing are boolean flags sent with the list query, one per
                // tab.
                tabItems = new JSONArray(
                        "[{text:'全部',searchValues:{myAll:true}},{text:'待年检',searchValues:{dnj:true}},{text:'已到期',searchValues:{expireComing:true}}]");
                viewModel.setTabItems(tabItems);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ActionBarBtnModel scanModel = new ActionBarBtnModel(
                    "scan",
                    x.app().getString(
                            R.string.scan),
                    R.mipmap.list_operation_scan,
                    new ActionBarBtnCallback() {

                        @Override
                        public void callback(JSONObject data,
                                             ActionBarBtnModel btn, final Activity activity) {
                            Intent intent = new Intent(activity,
                                    CaptureActivity.class);
                            activity.startActivityForResult(intent, ListActivity.RC_SCAN);
                        }
                    });
            scanModel.setShowAways(true);
            scanModel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            viewModel.buttons.put("scan", scanModel);
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }

        {
            ViewModel viewModel = new ViewModel(new JSONObject());
            // Category picker for the knowledge base. Rows use listitem_knowledgekind, and the
            // binder below adds an expand button for categories that are not leaves.
            viewModel.setTitle("服务知识库分类选取");
            viewModel.setModule("knowledgeKind");
            viewModel.setViewId("knowledgekindselectlist");
            viewModel.setTitleField("text");
            viewModel.setTypeField("kindType");
            viewModel.setDateField("lastUpdated");
            viewModel.setListItemRes(R.layout.listitem_knowledgekind);
            viewModel.setSetListItem(new ListAdapter.SetListItem() {

                // Binds one category row: title, type, date, an optional image and the expand
                // button. Each part is hidden when its field is not configured or its value is
                // empty.
                @Override
                public void setListItem(Context context, View view,
                                        JSONObject itemData, ViewModel viewModel,
                                        ModuleModel moduleModel) {

                    TextView title = (TextView) view
                            .findViewById(R.id.listitem_title);
                    TextView type = (TextView) view
                            .findViewById(R.id.listitem_type);
                    TextView date = (TextView) view
                            .findViewById(R.id.listitem_date);
                    ImageView image = (ImageView) view
                            .findViewById(R.id.listitem_image);
                    ImageButton expanded = (ImageButton) view
                            .findViewById(R.id.listitem_expanded);

                    // The row is stored on the view's tag so the picker can recover the chosen
                    // record from the view.
                    view.setTag(itemData);
                    if (viewModel.getTitleField() != null) {
                        try {
                            // The title is read as the raw string under titleField, not through
                            // the field formatter. A missing key throws, is printed, and leaves
                            // the title view as it was.
                            String titleValue = itemData.getString(viewModel
                                    .getTitleField());
                            if (ValueUtil.isEmpty(titleValue)) {
                                title.setVisibility(View.INVISIBLE);
                            } else {
                                title.setText(titleValue);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        title.setVisibility(View.GONE);
                    }
                    if (viewModel.getTypeField() != null) {
                        // The type and date go through the module's field definitions, looked up
                        // by lower-cased name, such as 'kindtype' and 'lastupdated'.
                        String typeValue = ValueUtil.dataTransformToString(
                                itemData, moduleModel.getFields()
                                        .get(viewModel.getTypeField()
                                                .toLowerCase()));
                        if (ValueUtil.isEmpty(typeValue)) {
                            type.setVisibility(View.GONE);
                        } else {
                            type.setText(typeValue);
                        }
                    } else {
                        type.setVisibility(View.GONE);
                    }
                    if (viewModel.getDateField() != null) {
                        String dateValue = ValueUtil.dataTransformToString(
                                itemData, moduleModel.getFields()
                                        .get(viewModel.getDateField()
                                                .toLowerCase()));

                        if (ValueUtil.isEmpty(dateValue)) {
                            date.setVisibility(View.GONE);
                        } else {
                            date.setText(dateValue);
                        }
                    } else {
                        date.setVisibility(View.GONE);
                    }
                    if (viewModel.getImageField() == null) {
                        image.setVisibility(View.GONE);

                    } else {
                        // The image loads through the xUtils image binder, and only when
                        // getWebPath returns a non-empty URL; otherwise the ImageView is left
                        // untouched. This view sets no image field, so the image is hidden.
                        String url = ValueUtil.getWebPath(itemData,
                                viewModel.getImageField());
                        if (!ValueUtil.isEmpty(url)) {
                            x.image().bind(image, url);
                        }
                    }
                    // The expand button shows only when the row has 'leaf' and it is false. Its
                    // tag holds the row so a click handler can tell which category to open. Rows
                    // without 'leaf', or with leaf true, hide the button.
                    if (itemData.has("leaf")) {
                        try {
                            // getBoolean also accepts the strings "true" and "false"; any other
                            // value throws, and the button's visibility is then left unchanged.
                            boolean leaf = itemData.getBoolean("leaf");
                            expanded.setTag(itemData);
                            if (!leaf) {
                                expanded.setVisibility(View.VISIBLE);
                            } else {
                                expanded.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        expanded.setVisibility(View.GONE);
                    }

                }
            });
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }

        {
            ViewModel viewModel = new ViewModel(new JSONObject());
            // Customer appraisal list: content as title, kind as the type badge, lastUpdated as
            // the date, and the hidden 'add' entry.
            viewModel.setTitle("客户点评");
            viewModel.setModule("customerAppraise");
            viewModel.setViewId("customerAppraiseMList");
            viewModel.setTitleField("content");
            viewModel.setTypeField("kind");
            viewModel.setDateField("lastUpdated");
            ActionBarBtnModel actionBarBtnModel = new ActionBarBtnModel("add", "",
                    R.mipmap.addbtn, null);
            actionBarBtnModel.setIsHidden(true);
            viewModel.buttons.put("add", actionBarBtnModel);
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }

        {
            ViewModel viewModel = new ViewModel(new JSONObject());
            // Customer list. It gets the shared camcard operation pinned to the action bar.
            viewModel.setTitle("客户管理");
            viewModel.setModule("customer");
            viewModel.setViewId("customerMList");
            // The lookup must find an entry, because the result is used with no null check; only
            // initOperationCustom puts 'camcard', so it has to have run first.
            ActionBarBtnModel actionBarBtnModel = Global.ACTIONBARBTNS
                    .get("camcard");
            // This changes the shared model object, so the same setting applies wherever 'camcard'
            // is used, including contactMList below, which receives the same instance.
            actionBarBtnModel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            viewModel.buttons.put("camcard", actionBarBtnModel);
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);

        }

        {
            ViewModel viewModel = new ViewModel(new JSONObject());
            // Customer transfer form, opened by the transfer operation for the 'customer' module
            // with only the record id as data.
            viewModel.setTitle("客户转移");
            viewModel.setModule("customer");
            viewModel.setViewId("customerMTransfer");
            JSONObject ownerObj;
            try {
                // Built with put calls instead of a string literal, so required is stored as a
                // real boolean true rather than the string 'true' used in the literals above.
                JSONArray fieldSet = new JSONArray();
                ownerObj = new JSONObject();
                ownerObj.put("label", "员工");
                ownerObj.put("name", "owner.name");
                ownerObj.put("xtype", "selectListField");
                ownerObj.put("required", true);
                // The owner picker lists the employee module through view 'EmployeeMlist'. The
                // chosen owner fills owner.name, the dotted name the form binds.
                ownerObj.put("viewId", "EmployeeMlist");
                ownerObj.put("moduleId", "employee");
                fieldSet.put(ownerObj);
                ownerObj = new JSONObject();
                ownerObj.put("label", "转移附加对象");
                ownerObj.put("name", "transferModules");
                // transferModules is a multi-select with no options given here, so its choices
                // have to come from elsewhere at run time.
                ownerObj.put("xtype", "multiselectfield");
                fieldSet.put(ownerObj);
                viewModel.setFieldset(fieldSet);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);

        }
        {
            ViewModel viewModel = new ViewModel(new JSONObject());
            // Contact list. It receives the same camcard model instance as the customer list, so a
            // scan started here comes back with the contact request code chosen by the operation.
            viewModel.setTitle("联系人管理");
            viewModel.setModule("contact");
            viewModel.setViewId("contactMList");
            ActionBarBtnModel actionBarBtnModel = Global.ACTIONBARBTNS
                    .get("camcard");
            actionBarBtnModel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            viewModel.buttons.put("camcard", actionBarBtnModel);
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);

        }
        {
            ViewModel viewModel = new ViewModel(new JSONObject());
            // Team-member picker, opened by the transfer operation when a record has
            // remaintainTeam. Rows show the member's name, the team name as the badge, and the
            // member's photo.
            viewModel.setTitle("团队成员选取");
            viewModel.setModule("remaintainTeamMember");
            viewModel.setViewId("remaintainTeamMemberSelectList");
            viewModel.setTitleField("member.name");
            viewModel.setTypeField("team.name");
            viewModel.setImageField("member.photo");
            ActionBarBtnModel actionBarBtnModel = new ActionBarBtnModel("add", "",
                    R.mipmap.addbtn, null);
            actionBarBtnModel.setIsHidden(true);
            viewModel.buttons.put("add", actionBarBtnModel);
            Global.LOCVIEWSETS.put(viewModel.getViewId().toLowerCase(),
                    viewModel);
        }

    }

    /**
     * Fills Global.ACTIONBARBTNS with named operations. Each ActionBarBtnModel pairs a label
     * string resource, an icon and a callback that receives the current record as JSON, the model
     * itself, and the hosting Activity. getModule on the model supplies the module name used to
     * build view ids, URLs and submit values. Needs to run before initViewCustom, which reads
     * 'camcard'.
     */
    public static void initOperationCustom() {

        ActionBarBtnModel deleteBtn = new ActionBarBtnModel("delete",
                x.app().getString(R.string.delete),
                R.mipmap.form_operation_delete, new ActionBarBtnCallback() {
            @Override
            public void callback(final JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                // Deletion happens only from the dialog's positive button. The negative button's
                // listener is empty, so cancelling just closes the dialog.
                new AlertDialog(activity)
                        .builder()
                        .setMsg(activity.getString(R.string.delete_pop_content))
                        .setNegativeButton("取消", new OnClickListener() {

                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .setPositiveButton("确定", new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The delete endpoint is chosen per module by UrlUtil.
                                String deleteurl = UrlUtil.getDeleteSubmitUrl(btn.getModule());

                                CommonRequestParams params = new CommonRequestParams(deleteurl);

                                try {

                                    // ids is sent as a one-element JSON-style array, so id 42
                                    // becomes "[42]". If the record has no id, the exception is
                                    // printed and the request is still posted, without ids or
                                    // moduleId.
                                    params.addQueryStringParameter("ids", "[" + data.getString("id") + "]");

                                    // The module name is converted with Global.transformModule
                                    // before sending, because the server's module id can differ
                                    // from the screen's module name.
                                    params.addQueryStringParameter("moduleId", Global.transformModule(btn.getModule()));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                x.http().post(
                                        params,
                                        new CommonHttpCallback(
                                                new HttpCallbackListener() {

                                                    @Override
                                                    public void onCancelled(
                                                            Callback.CancelledException cex) {
                                                    }

                                                    @Override
                                                    public void onError(
                                                            int errorCode,
                                                            String message) {
                                                    }

                                                    @Override
                                                    public void onFinished() {
                                                    }

                                                    @Override
                                                    public void onSuccess(
                                                            JSONObject result,
                                                            int errorCode,
                                                            String message) {
                                                        // Success closes the current screen. Error, cancel
                                                        // and finish handlers are empty, so on failure the
                                                        // screen simply stays open.
                                                        activity.finish();
                                                    }

                                                }, 0));
                            }
                        }).show();
            }
        });
        Global.ACTIONBARBTNS.put("delete", deleteBtn);

        ActionBarBtnModel updateBtn = new ActionBarBtnModel("update",
                x.app().getString(R.string.edit),
                R.mipmap.form_operation_update, new ActionBarBtnCallback() {
            @Override
            public void callback(JSONObject data, ActionBarBtnModel btn,
                                 final Activity activity) {
                // Opens the module's edit form, for example module 'customer' gives view
                // 'customerMEdit', with isEdit set and the whole record passed as JSON text.
                Intent i = Global.createIntent(btn.getModule(),
                        btn.getModule() + "MEdit", FormActivity.class,
                        activity);
                if (i == null)
                    return;
                i.putExtra("isEdit", true);
                i.putExtra("data", data.toString());
                activity.startActivity(i);

            }
        });
        Global.ACTIONBARBTNS.put("update", updateBtn);

        // Sign-on, sign-out, depart and reach all open an outsiteRecord form and pass submitValues
        // that map the current module to the record id, for example module 'installTask' and id 42
        // give {"installTask":42}. They differ only in the form view and in the UrlUtil submit URL
        // they pass.
        ActionBarBtnModel signOnBtn = new ActionBarBtnModel("sign",
                x.app().getString(R.string.signon),
                R.mipmap.form_operation_sign, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                Intent i = Global
                        .createIntent("outsiteRecord",
                                "outsiteRecordSignOn", FormActivity.class,
                                activity);
                if (i == null)
                    return;
                try {
                    JSONObject jo = new JSONObject();
                    // getLong throws if the record has no numeric id; the catch prints it and no
                    // form opens.
                    jo.put(btn.getModule(), data.getLong("id"));
                    i.putExtra("submitValues", jo.toString());
                    // The submit URL is built from the current module, so the outsiteRecord form
                    // posts back to an endpoint of the module that was showing the record.
                    i.putExtra("submiturl",
                            UrlUtil.getSignOnSubmitUrl(btn.getModule()));
                    activity.startActivity(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        Global.ACTIONBARBTNS.put("sign", signOnBtn);

        ActionBarBtnModel signOutBtn = new ActionBarBtnModel("signout",
                x.app().getString(R.string.signout),
                R.mipmap.form_operation_signout, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                // Sign-out form. Same payload as sign-on, but it posts to the module's sign-out
                // URL.
                Intent i = Global.createIntent("outsiteRecord",
                        "outsiteRecordSignOut", FormActivity.class, activity);
                if (i == null)
                    return;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put(btn.getModule(), data.getLong("id"));
                    i.putExtra("submitValues", jo.toString());
                    i.putExtra("submiturl",
                            UrlUtil.getSignOutSubmitUrl(btn.getModule()));
                    activity.startActivity(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        Global.ACTIONBARBTNS.put("signout", signOutBtn);

        // Depart reuses the sign-out label and icon, but opens outsiteRecordDepart and posts to
        // the depart URL.
        ActionBarBtnModel departBtn = new ActionBarBtnModel("depart",
                x.app().getString(R.string.signout),
                R.mipmap.form_operation_signout, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                Intent i = Global.createIntent("outsiteRecord",
                        "outsiteRecordDepart", FormActivity.class,
                        activity);
                if (i == null)
                    return;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put(btn.getModule(), data.getLong("id"));
                    i.putExtra("submitValues", jo.toString());
                    i.putExtra("submiturl",
                            UrlUtil.getDepartSubmitUrl(btn.getModule()));
                    activity.startActivity(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        Global.ACTIONBARBTNS.put("depart", departBtn);

        // Reach reuses the sign-on label and icon, but opens outsiteRecordReach and posts to the
        // reach URL.
        ActionBarBtnModel reachBtn = new ActionBarBtnModel("reach",
                x.app().getString(R.string.signon),
                R.mipmap.form_operation_sign, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                Intent i = Global
                        .createIntent("outsiteRecord",
                                "outsiteRecordReach", FormActivity.class,
                                activity);
                if (i == null)
                    return;
                try {
                    JSONObject jo = new JSONObject();
                    jo.put(btn.getModule(), data.getLong("id"));
                    i.putExtra("submitValues", jo.toString());
                    i.putExtra("submiturl",
                            UrlUtil.getReachSubmitUrl(btn.getModule()));
                    activity.startActivity(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        Global.ACTIONBARBTNS.put("reach", reachBtn);
        {
            // Opens the photo list instead of a form. initSearchValues filters it to {"id":id},
            // store names module + 'Photo', and submitValues {module:id} is what that list's
            // take-photo button later reads to pick its submit URL.
            ActionBarBtnModel photoBtn = new ActionBarBtnModel("photo",
                    x.app().getString(R.string.takephoto),
                    R.mipmap.form_operation_photo,
                    new ActionBarBtnCallback() {

                        @Override
                        public void callback(JSONObject data,
                                             final ActionBarBtnModel btn,
                                             final Activity activity) {

                            Intent i = Global.createIntent("outsiteRecord",
                                    "outsiteRecordPhotoList",
                                    ListActivity.class, activity);
                            if (i == null)
                                return;
                            try {
                                JSONObject jo = new JSONObject();
                                // The same getLong is called twice for the two payloads. A missing
                                // id fails on the first call and no list opens.
                                jo.put("id", data.getLong("id"));
                                i.putExtra("initSearchValues", jo.toString());
                                i.putExtra("store", btn.getModule() + "Photo");
                                jo = new JSONObject();
                                jo.put(btn.getModule(), data.getLong("id"));
                                i.putExtra("submitValues", jo.toString());
                                // The full record goes along as operationwithdata, and isPhoto
                                // marks the list as a photo list for the activity.
                                i.putExtra("operationwithdata", data.toString());
                                i.putExtra("isPhoto", true);
                                activity.startActivity(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            photoBtn.setShowAways(true);
            // One model under two keys, so a change made through either key reaches the same
            // object.
            Global.ACTIONBARBTNS.put("photolist", photoBtn);
            Global.ACTIONBARBTNS.put("photo", photoBtn);
        }

        // Picks one of four transfer paths in this order: a deptCustomer module, a record with
        // remaintainTeam, the customer module, and otherwise an employee picker. The order
        // matters: a deptCustomer record that also has remaintainTeam takes the first path.
        ActionBarBtnModel transferBtn = new ActionBarBtnModel("transfer",
                x.app().getString(R.string.transfer),
                R.mipmap.form_operation_transfer, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                if (btn.getModule().equals("deptCustomer")) {
                    try {
                        // getInt throws when customerState is missing; the broad catch below then
                        // prints it and nothing opens.
                        int customerState = data.getInt("customerState");
                        // 'null' stands both for a missing deptAllocateState and for a JSON null,
                        // because String.valueOf of the org.json null object yields "null".
                        String s = "null";
                        if (data.has("deptAllocateState")) {
                            Object dat = data.get("deptAllocateState");
                            s = String.valueOf(dat);
                        }
                        int deptAllocateState = -1;
                        // deptAllocateState stays -1 unless ValueUtil.isEmpty rejects s. A
                        // non-numeric s makes parseInt throw, which the catch for Exception below
                        // absorbs.
                        if (!ValueUtil.isEmpty(s))
                            deptAllocateState = Integer.parseInt(s);
                        // Allowed only when customerState is 1 or 4 and deptAllocateState is 3.
                        // For example, state 4 with dept 3 opens the department picker, while
                        // state 2 with dept 3, or state 1 with dept 1, shows the refusal message.
                        if (((customerState == 1 || customerState == 4) && deptAllocateState == 3)) {
                            Intent i = Global.createIntent("dept",
                                    "deptMList", SelectListActivity.class,
                                    activity);
                            if (i == null)
                                return;
                            // The picked department comes back to the activity's onActivityResult
                            // under this request code, where the actual transfer has to happen.
                            activity.startActivityForResult(i, FormActivity.RC_SELECTLIST_ALLOCATION_DEPT_TRANSFER);
                        } else {
                            Global.showMessage("不符合转移条件,无法转移");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (data.has("remaintainTeam")) {
                    Intent i = Global.createIntent("remaintainTeamMember",
                            "remaintainTeamMemberSelectList",
                            SelectListActivity.class, activity);
                    if (i == null)
                        return;
                    try {
                        JSONObject json = new JSONObject();
                        // The member picker is filtered to the record's team. A team with id 5
                        // gives initSearchValues {"team":"5"}, because getString returns the id as
                        // text.
                        json.put("team", data.getJSONObject("remaintainTeam")
                                .getString("id"));
                        i.putExtra("initSearchValues", json.toString());
                        activity.startActivityForResult(i, FormActivity.RC_SELECTLIST_TRANSFER_TEAMMEMBER);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (btn.getModule().equals("customer")) {
                    // Built directly instead of through Global.createIntent, so there is no null
                    // case. It opens the customerMTransfer form from initViewCustom in edit mode,
                    // with customer_transfer set.
                    Intent i = new Intent(activity, FormActivity.class);
                    i.putExtra("module", "customer");
                    i.putExtra("viewId", "customerMTransfer");
                    i.putExtra("readOnly", false);
                    i.putExtra("customer_transfer", true);


                    // Only the id is passed as data, for example {"id":42}. Without an id the form
                    // opens with no data at all.
                    if (data.has("id")) {
                        JSONObject jsdata = new JSONObject();
                        try {
                            jsdata.put("id", data.get("id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        i.putExtra("data", jsdata.toString());
                    }
                    // The form posts to BASEURL + 'customer/transfer' instead of a URL from
                    // UrlUtil.
                    i.putExtra("submiturl", Global.BASEURL
                            + "customer/transfer");
                    activity.startActivity(i);
                } else {
                    // Default path: choose a new owner from employeeSelectList. The choice returns
                    // under RC_SELECTLIST_TRANSFER_OWNER.
                    Intent i = Global.createIntent("employee",
                            "employeeSelectList", SelectListActivity.class,
                            activity);
                    if (i == null)
                        return;

                    activity.startActivityForResult(i, FormActivity.RC_SELECTLIST_TRANSFER_OWNER);
                }
            }
        });
        Global.ACTIONBARBTNS.put("transfer", transferBtn);

        // Always opens the employee picker with no state check, returning under
        // RC_SELECTLIST_ALLOCATE. The 'allocation' operation further down is the one that checks
        // customer state first.
        ActionBarBtnModel allocateBtn = new ActionBarBtnModel("allocate",
                x.app().getString(R.string.allocate),
                R.mipmap.form_operation_allocate, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                Intent i = Global.createIntent("employee",
                        "employeeSelectList", SelectListActivity.class,
                        activity);
                if (i == null)
                    return;

                activity.startActivityForResult(i, FormActivity.RC_SELECTLIST_ALLOCATE);
            }
        });
        Global.ACTIONBARBTNS.put("allocate", allocateBtn);

        // Opens the module's 'MComplete' form; for example myTaskWF gives the myTaskWFMComplete
        // approval form from initViewCustom. It passes the record and the module's complete URL.
        ActionBarBtnModel completeBtn = new ActionBarBtnModel("complete",
                x.app().getString(R.string.complete),
                R.mipmap.form_operation_complete, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                Intent i = Global.createIntent(btn.getModule(),
                        btn.getModule() + "MComplete", FormActivity.class,
                        activity);
                if (i == null)
                    return;
                i.putExtra("data", data.toString());
                i.putExtra("submiturl",
                        UrlUtil.getCompleteSubmitUrl(btn.getModule()));
                activity.startActivity(i);
            }
        });
        // Marked always shown, so the complete action stays visible on the toolbar.
        completeBtn.setShowAways(true);
        Global.ACTIONBARBTNS.put("complete", completeBtn);

        // The follow-up form lives in a derived module: module 'customer' opens module
        // 'customerFollow' with view 'customerFollowMAdd'. The record is nested under the module
        // name, so the form receives {"customer":{…record…}} with isadd set.
        ActionBarBtnModel followBtn = new ActionBarBtnModel("follow",
                x.app().getString(R.string.follow),
                R.mipmap.form_operation_follow, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                Intent i = Global.createIntent(btn.getModule() + "Follow",
                        btn.getModule() + "FollowMAdd", FormActivity.class,
                        activity);
                if (i == null)
                    return;
                JSONObject submitData = new JSONObject();
                try {
                    // Nesting keeps the whole parent record under its module key, so the new
                    // follow-up can link back to it by that key.
                    submitData.put(btn.getModule(), data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                i.putExtra("isadd", true);
                i.putExtra("data", submitData.toString());
                activity.startActivity(i);
            }
        });

        Global.ACTIONBARBTNS.put("follow", followBtn);


        // Accept-task posts id and moduleId to the module's receive URL while a progress dialog is
        // showing.
        ActionBarBtnModel receiveBtn = new ActionBarBtnModel("receivetask",
                x.app().getString(R.string.getorder),
                R.mipmap.form_operation_receive_task, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                // The progress dialog is dismissed in both onError and onFinished. The isShowing
                // check turns the second dismiss into a no-op.
                final ProgressDialog progressDialog = Global.showProgress(
                        activity);
                CommonRequestParams params = new CommonRequestParams(UrlUtil.getReceiveSubmitUrl(btn.getModule()));
                try {
                    params.addQueryStringParameter("id", data.getString("id"));
                    // moduleId is converted with ModuleUtil.transformModule here, while delete and
                    // the customer operations use Global.transformModule.
                    params.addQueryStringParameter("moduleId", ModuleUtil.transformModule(btn.getModule()));
                    x.http().post(
                            params,
                            new CommonHttpCallback(new HttpCallbackListener() {
                                @Override
                                public void onCancelled(
                                        Callback.CancelledException cex) {

                                }

                                @Override
                                public void onError(int errorCode,
                                                    String message) {
                                    if (progressDialog != null
                                            && progressDialog.isShowing())
                                        progressDialog.dismiss();
                                }

                                @Override
                                public void onFinished() {
                                    if (progressDialog != null
                                            && progressDialog.isShowing())
                                        progressDialog.dismiss();
                                }

                                @Override
                                public void onSuccess(JSONObject result,
                                                      int errorCode, String message) {
                                    // On success a message is shown and the screen closes, so the
                                    // caller sees the refreshed list it returns to.
                                    Global.showMessage("接单成功");
                                    activity.finish();
                                }
                            }, 0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        Global.ACTIONBARBTNS.put("receivetask", receiveBtn);

        // Refuse-task has the same shape as accept-task: a progress dialog, a post of id and
        // moduleId to the module's refuse URL, then a message and closing the screen on success.
        ActionBarBtnModel refuseBtn = new ActionBarBtnModel("refusetask",
                x.app().getString(R.string.refuse),
                R.mipmap.form_operation_refuse_task, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                final ProgressDialog progressDialog = Global.showProgress(
                        activity);
                CommonRequestParams params = new CommonRequestParams(UrlUtil.getRefuseSubmitUrl(btn.getModule()));

                try {
                    // If the record has no id, getString throws before the request is sent, and
                    // the catch below prints it.
                    params.addQueryStringParameter("id", data.getString("id"));
                    params.addQueryStringParameter("moduleId", ModuleUtil.transformModule(btn.getModule()));
                    x.http().post(
                            params,
                            new CommonHttpCallback(new HttpCallbackListener() {
                                @Override
                                public void onCancelled(
                                        Callback.CancelledException cex) {

                                }

                                @Override
                                public void onError(int errorCode,
                                                    String message) {
                                    if (progressDialog != null
                                            && progressDialog.isShowing())
                                        progressDialog.dismiss();
                                }

                                @Override
                                public void onFinished() {
                                    if (progressDialog != null
                                            && progressDialog.isShowing())
                                        progressDialog.dismiss();
                                }

                                @Override
                                public void onSuccess(JSONObject result,
                                                      int errorCode, String message) {
                                    Global.showMessage("拒单成功");
                                    activity.finish();
                                }
                            }, 0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Global.ACTIONBARBTNS.put("refusetask", refuseBtn);

        // Scans a business card through the card-scanner app's open API. The request code is
        // chosen by module so the result can be told apart: customer gives RC_SCANCARD_CUSTOMER,
        // contact gives RC_SCANCARD_CONTACT, and any other module leaves 0.
        ActionBarBtnModel scanBtn = new ActionBarBtnModel("camcard",
                x.app().getString(R.string.camcard),
                R.mipmap.list_operation_scan, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                String module = btn.getModule();
                int type = 0;
                if ("customer".equals(module)) {
                    type = ListActivity.RC_SCANCARD_CUSTOMER;
                } else if ("contact".equals(module)) {
                    type = ListActivity.RC_SCANCARD_CONTACT;
                }
                // The open API instance is created with the key held in Global.CAMCARDAPIKEY.
                OpenApi openApi = OpenApi.instance(Global.CAMCARDAPIKEY);
                // Both checks must pass: the scanner app has to be installed and be a version that
                // supports the open API. Otherwise the user is offered a download.
                if (openApi.isCamCardInstalled(activity)
                        && openApi.isExistAppSupportOpenApi(activity)) {
                    // Double-brace initialization: an anonymous OpenApiParams subclass whose
                    // instance initializer sets the options, here including a request to return
                    // the cropped card image. The result comes back to the activity under the
                    // chosen request code.
                    openApi.recognizeCardByCapture(activity, type, new OpenApiParams() {
                        {
                            setRecognizeLanguage("");
                            setReturnCropImage(true);
                        }
                    });

                } else {
                    // Fallback when the scanner app is absent or too old. Only the positive button
                    // downloads; the negative button just closes the dialog.
                    new AlertDialog(activity)
                            .builder()
                            .setMsg(activity.getString(R.string.nocamcard))
                            .setNegativeButton("取消", new OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                }
                            })
                            .setPositiveButton("确定", new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    OpenApi api = OpenApi
                                            .instance(Global.CAMCARDAPIKEY);
                                    // Downloads the installer from the link the open API provides,
                                    // to ROOTDIRETORY/crmv/DOWNLOADS/camcard.apk. Errors and
                                    // cancellation during the download are ignored.
                                    String linkString = api.getDownloadLink();
                                    CommonRequestParams params = new CommonRequestParams(
                                            linkString);
                                    params.setSaveFilePath(Global.ROOTDIRETORY
                                            + "/crmv/DOWNLOADS/camcard.apk");
                                    x.http().get(params,
                                            new CommonCallback<File>() {

                                                @Override
                                                public void onCancelled(
                                                        CancelledException cex) {

                                                }

                                                @Override
                                                public void onError(
                                                        Throwable ex,
                                                        boolean isOnCallback) {

                                                }

                                                @Override
                                                public void onFinished() {

                                                }

                                                @Override
                                                public void onSuccess(
                                                        File result) {
                                                    // On success the saved file is opened with
                                                    // ACTION_VIEW and the MIME type from AppUtil, so the
                                                    // system can offer to install it.
                                                    // FLAG_ACTIVITY_NEW_TASK lets it start as a separate
                                                    // task.
                                                    Intent installIntent = new Intent();
                                                    installIntent
                                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    installIntent.setAction(Intent.ACTION_VIEW);
                                                    installIntent
                                                            .setDataAndType(
                                                                    Uri.fromFile(result),
                                                                    AppUtil.getMIMEType(result));
                                                    activity.startActivity(installIntent);
                                                }
                                            });
                                }
                            }).show();

                }
            }
        });

        // Marked always shown; the customer and contact lists also pin this same object to the
        // action bar.
        scanBtn.setShowAways(true);
        Global.ACTIONBARBTNS.put("camcard", scanBtn);


        // Always opens customerRevisitMAdd in module customerRevisit, whatever the current module
        // is, with the record nested under the current module's name.
        ActionBarBtnModel revisitBtn = new ActionBarBtnModel("revisit",
                x.app().getString(R.string.revisit),
                R.mipmap.form_operation_revisit, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                Intent i = Global.createIntent("customerRevisit",
                        "customerRevisitMAdd", FormActivity.class,
                        activity);
                if (i == null)
                    return;
                JSONObject submitData = new JSONObject();
                try {
                    submitData.put(btn.getModule(), data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                i.putExtra("data", submitData.toString());
                activity.startActivity(i);
            }
        });
        Global.ACTIONBARBTNS.put("revisit", revisitBtn);

        // The feedback form is derived from the module: 'customer' opens module 'customerFeedBack'
        // with view 'customerFeedBackMAdd', and the record is nested under 'customer'.
        ActionBarBtnModel feedBackBtn = new ActionBarBtnModel("feedback",
                x.app().getString(R.string.feedback),
                R.mipmap.form_operation_feedback, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                Intent i = Global.createIntent(btn.getModule() + "FeedBack",
                        btn.getModule()
                                + "FeedBackMAdd", FormActivity.class,
                        activity);
                if (i == null)
                    return;
                JSONObject submitData = new JSONObject();
                try {
                    submitData.put(btn.getModule(), data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                i.putExtra("data", submitData.toString());
                activity.startActivity(i);
            }
        });
        Global.ACTIONBARBTNS.put("feedback", feedBackBtn);

        // Roll call opens RollCallActivity rather than a form, for courseDetailTrainee's edit
        // view, with the record nested under the current module's name.
        ActionBarBtnModel rollCallBtn = new ActionBarBtnModel("call",
                x.app().getString(R.string.rollcall),
                R.mipmap.form_operation_call, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                Intent i = Global.createIntent("courseDetailTrainee",
                        "courseDetailTraineeMEdit", RollCallActivity.class,
                        activity);
                if (i == null)
                    return;
                JSONObject submitData = new JSONObject();
                try {
                    submitData.put(btn.getModule(), data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                i.putExtra("data", submitData.toString());
                activity.startActivity(i);
            }
        });
        Global.ACTIONBARBTNS.put("call", rollCallBtn);

        // The income form is derived from the module: for example 'contract' opens module
        // 'contractIncome' with view 'contractIncomeMAdd', and the record is nested under the
        // module name.
        ActionBarBtnModel financeIncomeBtn = new ActionBarBtnModel("financeincome",
                x.app().getString(R.string.income),
                R.mipmap.form_operation_financeincome, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                Intent i = Global.createIntent(btn.getModule() + "Income",
                        btn.getModule()
                                + "IncomeMAdd", FormActivity.class,
                        activity);
                if (i == null)
                    return;
                JSONObject submitData = new JSONObject();
                try {
                    submitData.put(btn.getModule(), data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                i.putExtra("data", submitData.toString());
                activity.startActivity(i);
            }
        });
        Global.ACTIONBARBTNS.put("financeincome", financeIncomeBtn);
        // Applies for a customer. It checks customerState and deptAllocateState, may first ask the
        // server for an owner-limit check, asks for confirmation when that check returns data, and
        // finally sends the apply request for the single record id.
        ActionBarBtnModel applyBtn = new ActionBarBtnModel("apply",
                x.app().getString(R.string.apply),
                R.mipmap.form_operation_apply, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                final String module = btn.getModule();
                try {
                    // customerState and id are required. If either is missing or not numeric,
                    // getInt throws, the catch at the end prints it, and nothing else happens.
                    int customerState = data.getInt("customerState");
                    String s = "null";
                    if (data.has("deptAllocateState")) {
                        Object dat = data.get("deptAllocateState");
                        s = String.valueOf(dat);
                    }
                    // The record id is later sent as a one-element array text, so 42 becomes
                    // "[42]".
                    final int customers = data.getInt("id");


                    int deptAllocateState = -1;
                    // s is 'null' when deptAllocateState is absent or JSON null; whether that
                    // reaches parseInt depends on ValueUtil.isEmpty. A parse failure here is a
                    // NumberFormatException, which the JSONException catch below does not cover.
                    if (!ValueUtil.isEmpty(s))
                        deptAllocateState = Integer.parseInt(s);

                    // whether the work menu contains the department customer module
                    JSONArray menudata = Global.MenuData_work;
                    boolean hasDeptCustomerMenu = false;
                    // Scans every menu entry, even after a match. An entry without moduleId throws
                    // and aborts the whole callback. The flag switches between the
                    // department-aware rules and the simpler rule further down.
                    for (int i = 0; i < menudata.length(); i++) {
                        JSONObject menu = menudata.getJSONObject(i);
                        String menuModuleId = menu.getString("moduleId");
                        if (menuModuleId.equals("dept_customer")) {
                            hasDeptCustomerMenu = true;
                        }
                    }
                    Log.e("审核的条件", customerState + ";;;" + deptAllocateState);
                    // Two endpoints are used in sequence: the owner-limit check first, then the
                    // apply request. The check's response carries 'data' and 'recoverDays'.
                    final String validateOwner = Global.BASEURL + "publicCustomer/validateAllocateOrApplyLimit";
                    final String submitURL = Global.BASEURL + "publicCustomer/apply";
                    if (hasDeptCustomerMenu) {
                        // With the department menu, applying is refused unless customerState is 1
                        // or 4 and, when deptAllocateState is present, it is 1 or 3. Examples:
                        // state 1 with no dept value passes; state 4 with dept 3 passes; state 4
                        // with dept 2, or state 2 with any dept value, is refused.
                        if ((customerState != 1 && customerState != 4)
                                || (!s.equals("null") && deptAllocateState != 1 && deptAllocateState != 3)) {
                            Global.showMessage("不符合申请条件");
                        } else if (module.equals("deptCustomer")) {
                            CommonRequestParams params = new CommonRequestParams(validateOwner);
                            params.addBodyParameter("ownerId", Global.EMPLOYEE_ID + "");
                            params.addBodyParameter("customers", "[" + customers + "]");

                            // Plain string callback: the body is parsed here. A body without
                            // 'data' or 'recoverDays' throws, is printed, and nothing is applied.
                            x.http().get(params, new Callback.CommonCallback<String>() {

                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        final String customerdata = json.getString("data");
                                        int recoverDays = json.getInt("recoverDays");
                                        // A non-empty 'data' value is shown in a confirmation
                                        // dialog together with recoverDays, and only the dialog's
                                        // positive button sends the apply request. Empty data
                                        // applies at once.
                                        if (!ValueUtil.isEmpty(customerdata)) {
                                            String content = customerdata + "距离上次回收时间不超过" + recoverDays + "天，确认继续申请吗？";
                                            new AlertDialog(activity).builder().setTitle("确认申请？").setMsg(content).setPositiveButton("确认", new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The apply request repeats the same customer array
                                                    // and adds the converted module id; the dialog's
                                                    // negative button sends nothing.
                                                    CommonRequestParams params1 = new CommonRequestParams(
                                                            submitURL);
                                                    params1.addBodyParameter("customers",
                                                            "[" + customers + "]");
                                                    params1.addBodyParameter("moduleId",
                                                            Global.transformModule(module));

                                                    x.http().get(params1, new CommonHttpCallback(
                                                            new HttpCallbackListener() {

                                                                @Override
                                                                public void onSuccess(JSONObject result,
                                                                                      int errorCode, String message) {
                                                                    // After success, a FormActivity reloads its record
                                                                    // through refresh. Other activities only show the
                                                                    // message.
                                                                    Global.showMessage("申请成功");
                                                                    if (activity instanceof FormActivity)
                                                                        ((FormActivity) activity)
                                                                                .refresh();
                                                                }

                                                                @Override
                                                                public void onFinished() {

                                                                }

                                                                @Override
                                                                public void onError(int errorCode,
                                                                                    String message) {

                                                                }

                                                                @Override
                                                                public void onCancelled(
                                                                        CancelledException cex) {

                                                                }
                                                            }, 0));
                                                }
                                            }).setNegativeButton("取消", new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                }
                                            }).show();
                                        } else {
                                            // The no-confirmation path sends exactly the same
                                            // apply request as the dialog's positive button.
                                            CommonRequestParams params1 = new CommonRequestParams(
                                                    submitURL);
                                            params1.addBodyParameter("customers",
                                                    "[" + customers + "]");
                                            params1.addBodyParameter("moduleId",
                                                    Global.transformModule(module));
                                            x.http().get(params1, new CommonHttpCallback(
                                                    new HttpCallbackListener() {

                                                        @Override
                                                        public void onSuccess(JSONObject result,
                                                                              int errorCode, String message) {
                                                            Global.showMessage("申请成功");
                                                            if (activity instanceof FormActivity)
                                                                ((FormActivity) activity)
                                                                        .refresh();
                                                        }

                                                        @Override
                                                        public void onFinished() {

                                                        }

                                                        @Override
                                                        public void onError(int errorCode,
                                                                            String message) {

                                                        }

                                                        @Override
                                                        public void onCancelled(
                                                                CancelledException cex) {

                                                        }
                                                    }, 0));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onFinished() {

                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {

                                }

                                @Override
                                public void onCancelled(CancelledException cex) {

                                }
                            });
                        } else {
                            // Modules other than deptCustomer under the department menu apply
                            // directly. Here the string callback shows the success message without
                            // reading the response body.
                            CommonRequestParams params = new CommonRequestParams(
                                    submitURL);
                            params.addBodyParameter("customers",
                                    "[" + customers + "]");
                            params.addBodyParameter("moduleId",
                                    Global.transformModule(module));

                            x.http().get(params, new Callback.CommonCallback<String>() {

                                @Override
                                public void onSuccess(String result) {
                                    Global.showMessage("申请成功");
                                    if (activity instanceof FormActivity)
                                        ((FormActivity) activity).refresh();
                                }

                                @Override
                                public void onFinished() {

                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {

                                }

                                @Override
                                public void onCancelled(CancelledException cex) {

                                }
                            });
                        }
                    } else {
                        // Without the department menu, only customerState 1 or 4 may apply. Every
                        // module then goes through the owner-limit check for the logged-in
                        // employee first.
                        if (customerState == 1 || customerState == 4) {
                            CommonRequestParams params = new CommonRequestParams(validateOwner);
                            params.addBodyParameter("ownerId", Global.EMPLOYEE_ID + "");
                            params.addBodyParameter("customers", "[" + customers + "]");

                            x.http().get(params, new Callback.CommonCallback<String>() {

                                @Override
                                public void onSuccess(String result) {
                                    try {
                                        JSONObject json = new JSONObject(result);
                                        final String customerdata = json.getString("data");
                                        int recoverDays = json.getInt("recoverDays");
                                        // Same confirmation rule as above: non-empty data asks
                                        // first, empty data applies at once.
                                        if (!ValueUtil.isEmpty(customerdata)) {
                                            String content = customerdata + "距离上次回收时间不超过" + recoverDays + "天，确认继续申请吗？";
                                            new AlertDialog(activity).builder().setTitle("确认申请？").setMsg(content).setPositiveButton("确认", new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    CommonRequestParams params1 = new CommonRequestParams(
                                                            submitURL);
                                                    params1.addBodyParameter("customers",
                                                            "[" + customers + "]");
                                                    params1.addBodyParameter("moduleId",
                                                            Global.transformModule(module));

                                                    x.http().get(params1, new CommonHttpCallback(
                                                            new HttpCallbackListener() {

                                                                @Override
                                                                public void onSuccess(JSONObject result,
                                                                                      int errorCode, String message) {
                                                                    Global.showMessage("申请成功");
                                                                    if (activity instanceof FormActivity)
                                                                        ((FormActivity) activity)
                                                                                .refresh();
                                                                }

                                                                @Override
                                                                public void onFinished() {

                                                                }

                                                                @Override
                                                                public void onError(int errorCode,
                                                                                    String message) {

                                                                }

                                                                @Override
                                                                public void onCancelled(
                                                                        CancelledException cex) {

                                                                }
                                                            }, 0));
                                                }
                                            }).setNegativeButton("取消", new OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                }
                                            }).show();
                                        } else {
                                            CommonRequestParams params1 = new CommonRequestParams(
                                                    submitURL);
                                            params1.addBodyParameter("customers",
                                                    "[" + customers + "]");
                                            params1.addBodyParameter("moduleId",
                                                    Global.transformModule(module));
                                            x.http().get(params1, new CommonHttpCallback(
                                                    new HttpCallbackListener() {

                                                        @Override
                                                        public void onSuccess(JSONObject result,
                                                                              int errorCode, String message) {
                                                            Global.showMessage("申请成功");
                                                            if (activity instanceof FormActivity)
                                                                ((FormActivity) activity)
                                                                        .refresh();
                                                        }

                                                        @Override
                                                        public void onFinished() {

                                                        }

                                                        @Override
                                                        public void onError(int errorCode,
                                                                            String message) {

                                                        }

                                                        @Override
                                                        public void onCancelled(
                                                                CancelledException cex) {

                                                        }
                                                    }, 0));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onFinished() {

                                }

                                @Override
                                public void onError(Throwable ex, boolean isOnCallback) {

                                }

                                @Override
                                public void onCancelled(CancelledException cex) {

                                }
                            });

                        } else {
                            // Any other customerState is refused with a message and no request is
                            // sent.
                            Global.showMessage("不符合申请条件");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Global.ACTIONBARBTNS.put("apply", applyBtn);
        // Audits an application with a yes/no sheet. The first sheet item sends isPass "1" and the
        // second sends isPass "2" to publicCustomer/applyAudit, with the record id as a
        // one-element array and the converted module id.
        ActionBarBtnModel applyAuditBtn = new ActionBarBtnModel("applyaudit",
                x.app().getString(R.string.applyaudit),
                R.mipmap.form_operation_applyaudit, new ActionBarBtnCallback() {

            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {


                final String module = btn.getModule();
                Log.e("module", module);
                Log.e("data", data.toString());
                try {
                    // As in apply, customerState and id are required, and the same 'null'
                    // convention marks an absent or JSON-null deptAllocateState.
                    int customerState = data.getInt("customerState");
                    String s = "null";
                    if (data.has("deptAllocateState")) {
                        Object dat = data.get("deptAllocateState");
                        s = String.valueOf(dat);
                    }

                    final int customers = data.getInt("id");

                    int deptAllocateState = -1;
                    if (!ValueUtil.isEmpty(s))
                        deptAllocateState = Integer.parseInt(s);
                    Log.e("申请审核的条件", customerState + ";;;" + deptAllocateState);

                    // Same menu scan as in apply: a work menu entry whose moduleId is
                    // 'dept_customer' selects the department-aware rules.
                    JSONArray menudata = Global.MenuData_work;
                    boolean hasDeptCustomerMenu = false;
                    for (int i = 0; i < menudata.length(); i++) {
                        JSONObject menu = menudata.getJSONObject(i);
                        String menuModuleId = menu.getString("moduleId");
                        if (menuModuleId.equals("dept_customer")) {
                            hasDeptCustomerMenu = true;
                        }
                    }

                    final String validateOwner = Global.BASEURL + "publicCustomer/validateAllocateOrApplyLimit";
                    final String applyAudit = Global.BASEURL + "publicCustomer/applyAudit";

                    if (hasDeptCustomerMenu) {
                        // With the department menu, deptCustomer needs customerState 2 and
                        // deptAllocateState 3, while publicCustomer needs customerState 2 or
                        // deptAllocateState 2. Any other module matches neither branch and nothing
                        // happens.
                        if (module.equals("deptCustomer")) {
                            if (customerState == 2 && deptAllocateState == 3) {
                                CommonRequestParams params = new CommonRequestParams(validateOwner);
                                // The owner-limit check runs only when the record has owner.id.
                                // ownerId is sent bracketed, so owner 9 gives "[9]", unlike apply,
                                // which sends the bare employee id. Without an owner id the yes/no
                                // sheet opens directly.
                                if (data.has("owner")) {
                                    JSONObject ownerJson = data.getJSONObject("owner");
                                    if (ownerJson.has("id")) {
                                        int ownerid = ownerJson.getInt("id");
                                        params.addBodyParameter("ownerId", "[" + ownerid + "]");
                                        params.addBodyParameter("customers", "[" + customers + "]");

                                        x.http().get(params, new Callback.CommonCallback<String>() {

                                            @Override
                                            public void onSuccess(String result) {
                                                try {
                                                    JSONObject json = new JSONObject(result);
                                                    final String customerdata = json.getString("data");
                                                    int recoverDays = json.getInt("recoverDays");
                                                    // Non-empty data asks for confirmation first;
                                                    // confirming then opens the yes/no sheet, so two
                                                    // choices stand between the tap and the request.
                                                    // Empty data opens the sheet directly.
                                                    if (!ValueUtil.isEmpty(customerdata)) {
                                                        String content = customerdata + "距离上次回收时间不超过" + recoverDays + "天，确认继续审核申请吗？";
                                                        new AlertDialog(activity).builder().setTitle("确认审核申请？").setMsg(content).setPositiveButton("确认", new OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                new ActionSheetDialog(activity).builder().setTitle("是否通过").addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                                    @Override
                                                                    public void onClick(int which) {
                                                                        // The 'yes' item: isPass "1". The request and
                                                                        // success handling are the same as the 'no' item
                                                                        // except for this one value.
                                                                        CommonRequestParams params1 = new CommonRequestParams(
                                                                                applyAudit);
                                                                        params1.addBodyParameter("customers",
                                                                                "[" + customers + "]");
                                                                        params1.addBodyParameter("moduleId",
                                                                                Global.transformModule(module));
                                                                        params1.addBodyParameter("isPass",
                                                                                "1");
                                                                        x.http().get(params1, new CommonHttpCallback(
                                                                                new HttpCallbackListener() {

                                                                                    @Override
                                                                                    public void onSuccess(JSONObject result,
                                                                                                          int errorCode, String message) {
                                                                                        Global.showMessage("审核申请成功");
                                                                                        if (activity instanceof FormActivity)
                                                                                            ((FormActivity) activity)
                                                                                                    .refresh();
                                                                                    }

                                                                                    @Override
                                                                                    public void onFinished() {

                                                                                    }

                                                                                    @Override
                                                                                    public void onError(int errorCode,
                                                                                                        String message) {

                                                                                    }

                                                                                    @Override
                                                                                    public void onCancelled(
                                                                                            CancelledException cex) {

                                                                                    }
                                                                                }, 0));
                                                                    }
                                                                }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                                    @Override
                                                                    public void onClick(int which) {
                                                                        // The 'no' item: isPass "2". A successful rejection
                                                                        // shows the same success message as an approval.
                                                                        CommonRequestParams params1 = new CommonRequestParams(
                                                                                applyAudit);
                                                                        params1.addBodyParameter("customers",
                                                                                "[" + customers + "]");
                                                                        params1.addBodyParameter("moduleId",
                                                                                Global.transformModule(module));
                                                                        params1.addBodyParameter("isPass",
                                                                                "2");
                                                                        x.http().get(params1, new CommonHttpCallback(
                                                                                new HttpCallbackListener() {

                                                                                    @Override
                                                                                    public void onSuccess(JSONObject result,
                                                                                                          int errorCode, String message) {
                                                                                        Global.showMessage("审核申请成功");
                                                                                        if (activity instanceof FormActivity)
                                                                                            ((FormActivity) activity)
                                                                                                    .refresh();
                                                                                    }

                                                                                    @Override
                                                                                    public void onFinished() {

                                                                                    }

                                                                                    @Override
                                                                                    public void onError(int errorCode,
                                                                                                        String message) {

                                                                                    }

                                                                                    @Override
                                                                                    public void onCancelled(
                                                                                            CancelledException cex) {

                                                                                    }
                                                                                }, 0));
                                                                    }
                                                                }).show();

                                                            }
                                                        }).setNegativeButton("取消", new OnClickListener() {

                                                            @Override
                                                            public void onClick(View v) {
                                                            }
                                                        }).show();
                                                    } else {
                                                        // The no-confirmation sheet for deptCustomer when
                                                        // the owner check returns empty data.
                                                        new ActionSheetDialog(activity).builder().setTitle("是否通过").addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                            @Override
                                                            public void onClick(int which) {
                                                                CommonRequestParams params1 = new CommonRequestParams(
                                                                        applyAudit);
                                                                params1.addBodyParameter("customers",
                                                                        "[" + customers + "]");
                                                                params1.addBodyParameter("moduleId",
                                                                        Global.transformModule(module));
                                                                params1.addBodyParameter("isPass",
                                                                        "1");
                                                                // This path uses a plain string callback, so the
                                                                // success message shows without reading the response
                                                                // body, while the other sheets use
                                                                // CommonHttpCallback.
                                                                x.http().get(params1, new Callback.CommonCallback<String>() {

                                                                    @Override
                                                                    public void onSuccess(String result) {
                                                                        Global.showMessage("审核申请成功");
                                                                        if (activity instanceof FormActivity)
                                                                            ((FormActivity) activity)
                                                                                    .refresh();
                                                                    }

                                                                    @Override
                                                                    public void onFinished() {

                                                                    }

                                                                    @Override
                                                                    public void onError(Throwable ex, boolean isOnCallback) {

                                                                    }

                                                                    @Override
                                                                    public void onCancelled(CancelledException cex) {

                                                                    }
                                                                });
                                                            }
                                                        }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                            @Override
                                                            public void onClick(int which) {
                                                                CommonRequestParams params1 = new CommonRequestParams(
                                                                        applyAudit);
                                                                params1.addBodyParameter("customers",
                                                                        "[" + customers + "]");
                                                                params1.addBodyParameter("moduleId",
                                                                        Global.transformModule(module));
                                                                params1.addBodyParameter("isPass",
                                                                        "2");
                                                                x.http().get(params1, new Callback.CommonCallback<String>() {

                                                                    @Override
                                                                    public void onSuccess(String result) {
                                                                        Global.showMessage("审核申请成功");
                                                                        if (activity instanceof FormActivity)
                                                                            ((FormActivity) activity)
                                                                                    .refresh();
                                                                    }

                                                                    @Override
                                                                    public void onFinished() {

                                                                    }

                                                                    @Override
                                                                    public void onError(Throwable ex, boolean isOnCallback) {

                                                                    }

                                                                    @Override
                                                                    public void onCancelled(CancelledException cex) {

                                                                    }
                                                                });
                                                            }
                                                        }).show();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }

                                            @Override
                                            public void onFinished() {

                                            }

                                            @Override
                                            public void onError(Throwable ex, boolean isOnCallback) {

                                            }

                                            @Override
                                            public void onCancelled(CancelledException cex) {

                                            }
                                        });
                                    } else {
                                        // The owner object exists but has no id: the sheet opens
                                        // without the limit check, with the same two requests.
                                        new ActionSheetDialog(activity).builder().setTitle("是否通过").addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                            @Override
                                            public void onClick(int which) {
                                                CommonRequestParams params1 = new CommonRequestParams(
                                                        applyAudit);
                                                params1.addBodyParameter("customers",
                                                        "[" + customers + "]");
                                                params1.addBodyParameter("moduleId",
                                                        Global.transformModule(module));
                                                params1.addBodyParameter("isPass",
                                                        "1");
                                                x.http().get(params1, new CommonHttpCallback(
                                                        new HttpCallbackListener() {

                                                            @Override
                                                            public void onSuccess(JSONObject result,
                                                                                  int errorCode, String message) {
                                                                Global.showMessage("审核申请成功");
                                                                if (activity instanceof FormActivity)
                                                                    ((FormActivity) activity)
                                                                            .refresh();
                                                            }

                                                            @Override
                                                            public void onFinished() {

                                                            }

                                                            @Override
                                                            public void onError(int errorCode,
                                                                                String message) {

                                                            }

                                                            @Override
                                                            public void onCancelled(
                                                                    CancelledException cex) {

                                                            }
                                                        }, 0));
                                            }
                                        }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                            @Override
                                            public void onClick(int which) {
                                                CommonRequestParams params1 = new CommonRequestParams(
                                                        applyAudit);
                                                params1.addBodyParameter("customers",
                                                        "[" + customers + "]");
                                                params1.addBodyParameter("moduleId",
                                                        Global.transformModule(module));
                                                params1.addBodyParameter("isPass",
                                                        "2");
                                                x.http().get(params1, new CommonHttpCallback(
                                                        new HttpCallbackListener() {

                                                            @Override
                                                            public void onSuccess(JSONObject result,
                                                                                  int errorCode, String message) {
                                                                Global.showMessage("审核申请成功");
                                                                if (activity instanceof FormActivity)
                                                                    ((FormActivity) activity)
                                                                            .refresh();
                                                            }

                                                            @Override
                                                            public void onFinished() {

                                                            }

                                                            @Override
                                                            public void onError(int errorCode,
                                                                                String message) {

                                                            }

                                                            @Override
                                                            public void onCancelled(
                                                                    CancelledException cex) {

                                                            }
                                                        }, 0));
                                            }
                                        }).show();
                                    }
                                } else {
                                    // The record has no owner at all: the sheet opens without the
                                    // limit check.
                                    new ActionSheetDialog(activity).builder().setTitle("是否通过").addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            CommonRequestParams params1 = new CommonRequestParams(
                                                    applyAudit);
                                            params1.addBodyParameter("customers",
                                                    "[" + customers + "]");
                                            params1.addBodyParameter("moduleId",
                                                    Global.transformModule(module));
                                            params1.addBodyParameter("isPass",
                                                    "1");
                                            x.http().get(params1, new CommonHttpCallback(
                                                    new HttpCallbackListener() {

                                                        @Override
                                                        public void onSuccess(JSONObject result,
                                                                              int errorCode, String message) {
                                                            Global.showMessage("审核申请成功");
                                                            if (activity instanceof FormActivity)
                                                                ((FormActivity) activity)
                                                                        .refresh();
                                                        }

                                                        @Override
                                                        public void onFinished() {

                                                        }

                                                        @Override
                                                        public void onError(int errorCode,
                                                                            String message) {

                                                        }

                                                        @Override
                                                        public void onCancelled(
                                                                CancelledException cex) {

                                                        }
                                                    }, 0));
                                        }
                                    }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                        @Override
                                        public void onClick(int which) {
                                            CommonRequestParams params1 = new CommonRequestParams(
                                                    applyAudit);
                                            params1.addBodyParameter("customers",
                                                    "[" + customers + "]");
                                            params1.addBodyParameter("moduleId",
                                                    Global.transformModule(module));
                                            params1.addBodyParameter("isPass",
                                                    "2");
                                            x.http().get(params1, new CommonHttpCallback(
                                                    new HttpCallbackListener() {

                                                        @Override
                                                        public void onSuccess(JSONObject result,
                                                                              int errorCode, String message) {
                                                            Global.showMessage("审核申请成功");
                                                            if (activity instanceof FormActivity)
                                                                ((FormActivity) activity)
                                                                        .refresh();
                                                        }

                                                        @Override
                                                        public void onFinished() {

                                                        }

                                                        @Override
                                                        public void onError(int errorCode,
                                                                            String message) {

                                                        }

                                                        @Override
                                                        public void onCancelled(
                                                                CancelledException cex) {

                                                        }
                                                    }, 0));
                                        }
                                    }).show();
                                }

                            } else {
                                // deptCustomer records outside state 2 with dept 3 are refused
                                // without any request.
                                Global.showMessage("不符合审核申请条件");
                            }

                        } else if (module.equals("publicCustomer")) {
                            // Note the OR: customerState 2 alone, or deptAllocateState 2 alone, is
                            // enough. For example, state 3 with dept 2 opens the sheet, and no
                            // owner check is made for publicCustomer.
                            if (customerState == 2 || deptAllocateState == 2) {
                                new ActionSheetDialog(activity)
                                        .builder()
                                        .setTitle("是否通过")
                                        .addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue,
                                                new ActionSheetDialog.OnSheetItemClickListener() {
                                                    @Override
                                                    public void onClick(int which) {
                                                        CommonRequestParams params1 = new CommonRequestParams(
                                                                applyAudit);
                                                        params1.addBodyParameter("customers",
                                                                "[" + customers + "]");
                                                        params1.addBodyParameter("moduleId",
                                                                Global.transformModule(module));
                                                        params1.addBodyParameter("isPass",
                                                                "1");
                                                        x.http().get(
                                                                params1,
                                                                new CommonHttpCallback(
                                                                        new HttpCallbackListener() {

                                                                            @Override
                                                                            public void onSuccess(
                                                                                    JSONObject result,
                                                                                    int errorCode,
                                                                                    String message) {
                                                                                Global.showMessage("审核申请成功");
                                                                                if (activity instanceof FormActivity)
                                                                                    ((FormActivity) activity)
                                                                                            .refresh();
                                                                            }

                                                                            @Override
                                                                            public void onFinished() {

                                                                            }

                                                                            @Override
                                                                            public void onError(
                                                                                    int errorCode,
                                                                                    String message) {

                                                                            }

                                                                            @Override
                                                                            public void onCancelled(
                                                                                    CancelledException cex) {

                                                                            }
                                                                        }, 0));
                                                    }
                                                })
                                        .addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue,
                                                new ActionSheetDialog.OnSheetItemClickListener() {
                                                    @Override
                                                    public void onClick(int which) {
                                                        CommonRequestParams params1 = new CommonRequestParams(
                                                                applyAudit);
                                                        params1.addBodyParameter("customers",
                                                                "[" + customers + "]");
                                                        params1.addBodyParameter("moduleId",
                                                                Global.transformModule(module));
                                                        params1.addBodyParameter("isPass",
                                                                "2");
                                                        x.http().get(
                                                                params1,
                                                                new CommonHttpCallback(
                                                                        new HttpCallbackListener() {

                                                                            @Override
                                                                            public void onSuccess(
                                                                                    JSONObject result,
                                                                                    int errorCode,
                                                                                    String message) {
                                                                                Global.showMessage("审核申请成功");
                                                                                if (activity instanceof FormActivity)
                                                                                    ((FormActivity) activity)
                                                                                            .refresh();
                                                                            }

                                                                            @Override
                                                                            public void onFinished() {

                                                                            }

                                                                            @Override
                                                                            public void onError(
                                                                                    int errorCode,
                                                                                    String message) {

                                                                            }

                                                                            @Override
                                                                            public void onCancelled(
                                                                                    CancelledException cex) {

                                                                            }
                                                                        }, 0));
                                                    }
                                                }).show();
                            } else {
                                Global.showMessage("不符合审核申请条件");
                            }
                        }

                    } else if (customerState == 2) {
                        CommonRequestParams params = new CommonRequestParams(validateOwner);
                        if (data.has("owner")) {
                            JSONObject ownerJson = data.getJSONObject("owner");
                            if (ownerJson.has("id")) {
                                int ownerid = ownerJson.getInt("id");
                                params.addBodyParameter("ownerId", "[" + ownerid + "]");
                                params.addBodyParameter("customers", "[" + customers + "]");

                                x.http().get(params, new Callback.CommonCallback<String>() {

                                    @Override
                                    public void onSuccess(String result) {
                                        try {
                                            // The response is parsed the same way as in the
                                            // department branch; missing keys throw and are
                                            // printed, and no dialog appears.
                                            JSONObject json = new JSONObject(result);
                                            final String customerdata = json.getString("data");
                                            int recoverDays = json.getInt("recoverDays");
                                            if (!ValueUtil.isEmpty(customerdata)) {
                                                String content = customerdata + "距离上次回收时间不超过" + recoverDays + "天，确认继续审核申请吗？";
                                                new AlertDialog(activity).builder().setTitle("确认审核申请？").setMsg(content).setPositiveButton("确认", new OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        new ActionSheetDialog(activity).builder().setTitle("是否通过").addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                            @Override
                                                            public void onClick(int which) {
                                                                CommonRequestParams params1 = new CommonRequestParams(
                                                                        applyAudit);
                                                                params1.addBodyParameter("customers",
                                                                        "[" + customers + "]");
                                                                params1.addBodyParameter("moduleId",
                                                                        Global.transformModule(module));
                                                                params1.addBodyParameter("isPass",
                                                                        "1");
                                                                x.http().get(params1, new CommonHttpCallback(
                                                                        new HttpCallbackListener() {

                                                                            @Override
                                                                            public void onSuccess(JSONObject result,
                                                                                                  int errorCode, String message) {
                                                                                Global.showMessage("审核申请成功");
                                                                                if (activity instanceof FormActivity)
                                                                                    ((FormActivity) activity)
                                                                                            .refresh();
                                                                            }

                                                                            @Override
                                                                            public void onFinished() {

                                                                            }

                                                                            @Override
                                                                            public void onError(int errorCode,
                                                                                                String message) {

                                                                            }

                                                                            @Override
                                                                            public void onCancelled(
                                                                                    CancelledException cex) {

                                                                            }
                                                                        }, 0));
                                                            }
                                                        }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                            @Override
                                                            public void onClick(int which) {
                                                                CommonRequestParams params1 = new CommonRequestParams(
                                                                        applyAudit);
                                                                params1.addBodyParameter("customers",
                                                                        "[" + customers + "]");
                                                                params1.addBodyParameter("moduleId",
                                                                        Global.transformModule(module));
                                                                params1.addBodyParameter("isPass",
                                                                        "2");
                                                                x.http().get(params1, new CommonHttpCallback(
                                                                        new HttpCallbackListener() {

                                                                            @Override
                                                                            public void onSuccess(JSONObject result,
                                                                                                  int errorCode, String message) {
                                                                                Global.showMessage("审核申请成功");
                                                                                if (activity instanceof FormActivity)
                                                                                    ((FormActivity) activity)
                                                                                            .refresh();
                                                                            }

                                                                            @Override
                                                                            public void onFinished() {

                                                                            }

                                                                            @Override
                                                                            public void onError(int errorCode,
                                                                                                String message) {

                                                                            }

                                                                            @Override
                                                                            public void onCancelled(
                                                                                    CancelledException cex) {

                                                                            }
                                                                        }, 0));
                                                            }
                                                        }).show();

                                                    }
                                                }).setNegativeButton("取消", new OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                    }
                                                }).show();
                                            } else {
                                                // Empty data from the check opens the yes/no sheet
                                                // straight away.
                                                new ActionSheetDialog(activity).builder().setTitle("是否通过").addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                    @Override
                                                    public void onClick(int which) {
                                                        CommonRequestParams params1 = new CommonRequestParams(
                                                                applyAudit);
                                                        params1.addBodyParameter("customers", "[" + customers + "]");
                                                        params1.addBodyParameter("moduleId",
                                                                Global.transformModule(module));
                                                        params1.addBodyParameter("isPass", "1");
                                                        x.http().get(params1, new CommonHttpCallback(
                                                                new HttpCallbackListener() {

                                                                    @Override
                                                                    public void onSuccess(JSONObject result,
                                                                                          int errorCode, String message) {
                                                                        Global.showMessage("审核申请成功");
                                                                        if (activity instanceof FormActivity)
                                                                            ((FormActivity) activity).refresh();
                                                                    }

                                                                    @Override
                                                                    public void onFinished() {

                                                                    }

                                                                    @Override
                                                                    public void onError(int errorCode,
                                                                                        String message) {

                                                                    }

                                                                    @Override
                                                                    public void onCancelled(
                                                                            CancelledException cex) {

                                                                    }
                                                                }, 0));
                                                    }
                                                }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                                    @Override
                                                    public void onClick(int which) {
                                                        CommonRequestParams params1 = new CommonRequestParams(
                                                                applyAudit);
                                                        params1.addBodyParameter("customers", "[" + customers + "]");
                                                        params1.addBodyParameter("moduleId",
                                                                Global.transformModule(module));
                                                        params1.addBodyParameter("isPass", "2");
                                                        x.http().get(params1, new CommonHttpCallback(
                                                                new HttpCallbackListener() {

                                                                    @Override
                                                                    public void onSuccess(JSONObject result,
                                                                                          int errorCode, String message) {
                                                                        Global.showMessage("审核申请成功");
                                                                        if (activity instanceof FormActivity)
                                                                            ((FormActivity) activity).refresh();
                                                                    }

                                                                    @Override
                                                                    public void onFinished() {

                                                                    }

                                                                    @Override
                                                                    public void onError(int errorCode,
                                                                                        String message) {

                                                                    }

                                                                    @Override
                                                                    public void onCancelled(
                                                                            CancelledException cex) {

                                                                    }
                                                                }, 0));
                                                    }
                                                }).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    @Override
                                    public void onFinished() {

                                    }

                                    @Override
                                    public void onError(Throwable ex, boolean isOnCallback) {

                                    }

                                    @Override
                                    public void onCancelled(CancelledException cex) {

                                    }
                                });
                            } else {
                                // The owner has no id: the sheet opens without the limit check.
                                new ActionSheetDialog(activity).builder().setTitle("是否通过").addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        CommonRequestParams params1 = new CommonRequestParams(
                                                applyAudit);
                                        params1.addBodyParameter("customers",
                                                "[" + customers + "]");
                                        params1.addBodyParameter("moduleId",
                                                Global.transformModule(module));
                                        params1.addBodyParameter("isPass",
                                                "1");
                                        x.http().get(params1, new CommonHttpCallback(
                                                new HttpCallbackListener() {

                                                    @Override
                                                    public void onSuccess(JSONObject result,
                                                                          int errorCode, String message) {
                                                        Global.showMessage("审核申请成功");
                                                        if (activity instanceof FormActivity)
                                                            ((FormActivity) activity)
                                                                    .refresh();
                                                    }

                                                    @Override
                                                    public void onFinished() {

                                                    }

                                                    @Override
                                                    public void onError(int errorCode,
                                                                        String message) {

                                                    }

                                                    @Override
                                                    public void onCancelled(
                                                            CancelledException cex) {

                                                    }
                                                }, 0));
                                    }
                                }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        CommonRequestParams params1 = new CommonRequestParams(
                                                applyAudit);
                                        params1.addBodyParameter("customers",
                                                "[" + customers + "]");
                                        params1.addBodyParameter("moduleId",
                                                Global.transformModule(module));
                                        params1.addBodyParameter("isPass",
                                                "2");
                                        x.http().get(params1, new CommonHttpCallback(
                                                new HttpCallbackListener() {

                                                    @Override
                                                    public void onSuccess(JSONObject result,
                                                                          int errorCode, String message) {
                                                        Global.showMessage("审核申请成功");
                                                        if (activity instanceof FormActivity)
                                                            ((FormActivity) activity)
                                                                    .refresh();
                                                    }

                                                    @Override
                                                    public void onFinished() {

                                                    }

                                                    @Override
                                                    public void onError(int errorCode,
                                                                        String message) {

                                                    }

                                                    @Override
                                                    public void onCancelled(
                                                            CancelledException cex) {

                                                    }
                                                }, 0));
                                    }
                                }).show();
                            }
                        } else {
                            // The record has no owner: the sheet opens without the limit check.
                            new ActionSheetDialog(activity).builder().setTitle("是否通过").addSheetItem("是", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    CommonRequestParams params1 = new CommonRequestParams(
                                            applyAudit);
                                    params1.addBodyParameter("customers",
                                            "[" + customers + "]");
                                    params1.addBodyParameter("moduleId",
                                            Global.transformModule(module));
                                    params1.addBodyParameter("isPass",
                                            "1");
                                    x.http().get(params1, new CommonHttpCallback(
                                            new HttpCallbackListener() {

                                                @Override
                                                public void onSuccess(JSONObject result,
                                                                      int errorCode, String message) {
                                                    Global.showMessage("审核申请成功");
                                                    if (activity instanceof FormActivity)
                                                        ((FormActivity) activity)
                                                                .refresh();
                                                }

                                                @Override
                                                public void onFinished() {

                                                }

                                                @Override
                                                public void onError(int errorCode,
                                                                    String message) {

                                                }

                                                @Override
                                                public void onCancelled(
                                                        CancelledException cex) {

                                                }
                                            }, 0));
                                }
                            }).addSheetItem("否", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    CommonRequestParams params1 = new CommonRequestParams(
                                            applyAudit);
                                    params1.addBodyParameter("customers",
                                            "[" + customers + "]");
                                    params1.addBodyParameter("moduleId",
                                            Global.transformModule(module));
                                    params1.addBodyParameter("isPass",
                                            "2");
                                    x.http().get(params1, new CommonHttpCallback(
                                            new HttpCallbackListener() {

                                                @Override
                                                public void onSuccess(JSONObject result,
                                                                      int errorCode, String message) {
                                                    Global.showMessage("审核申请成功");
                                                    if (activity instanceof FormActivity)
                                                        ((FormActivity) activity)
                                                                .refresh();
                                                }

                                                @Override
                                                public void onFinished() {

                                                }

                                                @Override
                                                public void onError(int errorCode,
                                                                    String message) {

                                                }

                                                @Override
                                                public void onCancelled(
                                                        CancelledException cex) {

                                                }
                                            }, 0));
                                }
                            }).show();
                        }
                    } else {
                        // States other than 2 are refused with a message and no request is sent.
                        Global.showMessage("不符合审核申请条件");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        Global.ACTIONBARBTNS.put("applyaudit", applyAuditBtn);
        // 分配
        ActionBarBtnModel allocationBtn = new ActionBarBtnModel("allocation",
                x.app().getString(R.string.allocation),
                R.mipmap.form_operation_allocation, new ActionBarBtnCallback() {

            // Allocation chooses a picker by menu, module and state. The actual assignment is
            // finished by the activity's onActivityResult for the request code used, since this
            // callback only opens the picker.
            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                final String module = btn.getModule();
                Log.e("module", module);
                Log.e("data", data.toString());
                try {
                    int customerState = data.getInt("customerState");
                    String s = "null";
                    if (data.has("deptAllocateState")) {
                        Object dat = data.get("deptAllocateState");
                        s = String.valueOf(dat);
                    }

                    int deptAllocateState = -1;
                    if (!ValueUtil.isEmpty(s))
                        deptAllocateState = Integer.parseInt(s);
                    Log.e("分配的条件", customerState + ";;;" + deptAllocateState);

                    JSONArray menudata = Global.MenuData_work;
                    boolean hasDeptCustomerMenu = false;
                    for (int i = 0; i < menudata.length(); i++) {
                        JSONObject menu = menudata.getJSONObject(i);
                        String menuModuleId = menu.getString("moduleId");
                        if (menuModuleId.equals("dept_customer")) {
                            hasDeptCustomerMenu = true;
                        }
                    }
                    // With the department menu, deptCustomer allocates to an employee and
                    // publicCustomer allocates to a department. Any other module matches neither
                    // branch and does nothing.
                    if (hasDeptCustomerMenu) {
                        if (module.equals("deptCustomer")) {
                            // deptCustomer needs customerState 1 or 4 and deptAllocateState 3. For
                            // example, state 1 with dept 3 opens the employee picker, and state 1
                            // with dept 1 is refused.
                            if ((customerState == 1 || customerState == 4) && deptAllocateState == 3) {
                                Intent i = Global.createIntent("employee",
                                        "employeeMList", SelectListActivity.class,
                                        activity);
                                if (i == null)
                                    return;

                                activity.startActivityForResult(i, FormActivity.RC_SELECTLIST_ALLOCATION_DEPT);
                            } else {
                                Global.showMessage("不符合分配条件");
                            }
                        } else if (module.equals("publicCustomer")) {
                            // publicCustomer also accepts a missing or JSON-null
                            // deptAllocateState. State 1 with no dept value, or with dept 1, opens
                            // the department picker; dept 3 is refused.
                            if ((customerState == 1 || customerState == 4) && (deptAllocateState == 1 || s.equals("null"))) {
                                Intent i = Global.createIntent("dept",
                                        "deptMList", SelectListActivity.class,
                                        activity);
                                if (i == null)
                                    return;
                                activity.startActivityForResult(i, FormActivity.RC_SELECTLIST_ALLOCATION_PUBLIC);
                            } else {
                                Global.showMessage("不符合分配条件");
                            }
                        }
                    } else {
                        // Without the department menu, state 1 or 4 opens the employee picker and
                        // returns under RC_SELECTLIST_ALLOCATION_DEPT, the same code the
                        // deptCustomer path uses.
                        if (customerState == 1 || customerState == 4) {
                            Intent i = Global.createIntent("employee",
                                    "employeeMList", SelectListActivity.class,
                                    activity);
                            if (i == null)
                                return;

                            activity.startActivityForResult(i, FormActivity.RC_SELECTLIST_ALLOCATION_DEPT);
                        } else {
                            Global.showMessage("不符合分配条件");
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        Global.ACTIONBARBTNS.put("allocation", allocationBtn);

        // 回收
        ActionBarBtnModel recoverBtn = new ActionBarBtnModel("recover",
                x.app().getString(R.string.recover),
                R.mipmap.form_operation_recover, new ActionBarBtnCallback() {

            // Recovery sends the single record id to publicCustomer/recover when the state rules
            // allow it, and refreshes a FormActivity on success.
            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {

                final String module = btn.getModule();
                Log.e("module", module);
                Log.e("data", data.toString());
                try {
                    int customerState = data.getInt("customerState");
                    String s = "null";
                    if (data.has("deptAllocateState")) {
                        Object dat = data.get("deptAllocateState");
                        s = String.valueOf(dat);
                    }
                    int deptAllocateState = -1;
                    if (!ValueUtil.isEmpty(s))
                        deptAllocateState = Integer.parseInt(s);
                    Log.e("分配的条件", customerState + ";;;" + deptAllocateState);

                    JSONArray menudata = Global.MenuData_work;
                    boolean hasDeptCustomerMenu = false;
                    for (int i = 0; i < menudata.length(); i++) {
                        JSONObject menu = menudata.getJSONObject(i);
                        String menuModuleId = menu.getString("moduleId");
                        if (menuModuleId.equals("dept_customer")) {
                            hasDeptCustomerMenu = true;
                        }
                    }
                    // The id is read only after the state and menu checks, so a record without an
                    // id fails here, before any request is sent.
                    int customers = data.getInt("id");
                    // With the department menu and any module other than publicCustomer, only
                    // customerState 3 can be recovered.
                    if (hasDeptCustomerMenu && !module.equals("publicCustomer")) {

                        if ((customerState == 3)) {
                            CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "publicCustomer/recover");
                            params.addBodyParameter("customers", "[" + customers + "]");
                            params.addBodyParameter("moduleId", Global.transformModule(module));

                            x.http().get(params, new CommonHttpCallback(
                                    new HttpCallbackListener() {

                                        @Override
                                        public void onSuccess(JSONObject result,
                                                              int errorCode, String message) {
                                            Global.showMessage("回收成功");
                                            if (activity instanceof FormActivity)
                                                ((FormActivity) activity)
                                                        .refresh();
                                        }

                                        @Override
                                        public void onFinished() {

                                        }

                                        @Override
                                        public void onError(int errorCode,
                                                            String message) {

                                        }

                                        @Override
                                        public void onCancelled(
                                                CancelledException cex) {

                                        }
                                    }, 0));
                        } else {
                            Global.showMessage("不符合回收条件,无法回收");
                        }
                    } else {

                        // Otherwise, state 3 qualifies, or state 1 or 4 with deptAllocateState 3.
                        // For example, state 4 with dept 3 is recovered and state 4 with dept 1 is
                        // refused.
                        if (customerState == 3 || ((customerState == 1 || customerState == 4) && deptAllocateState == 3)) {
                            CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "publicCustomer/recover");
                            params.addBodyParameter("customers", "[" + customers + "]");
                            params.addBodyParameter("moduleId", Global.transformModule(module));

                            x.http().get(params, new CommonHttpCallback(
                                    new HttpCallbackListener() {

                                        @Override
                                        public void onSuccess(JSONObject result,
                                                              int errorCode, String message) {
                                            Global.showMessage("回收成功");
                                            if (activity instanceof FormActivity)
                                                ((FormActivity) activity)
                                                        .refresh();
                                        }

                                        @Override
                                        public void onFinished() {

                                        }

                                        @Override
                                        public void onError(int errorCode,
                                                            String message) {

                                        }

                                        @Override
                                        public void onCancelled(
                                                CancelledException cex) {

                                        }
                                    }, 0));
                        } else {
                            Global.showMessage("不符合回收条件,无法回收");
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        Global.ACTIONBARBTNS.put("recover", recoverBtn);

        // 分享
        ActionBarBtnModel shareBtn = new ActionBarBtnModel("share",
                x.app().getString(R.string.share),
                R.mipmap.form_operation_share, new ActionBarBtnCallback() {

            // Shows a bottom popup with two share targets and dims the activity window while the
            // popup is open.
            @Override
            public void callback(final JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {

                // The share layout is inflated with no parent, so the PopupWindow owns it and
                // sizes it to full width and content height.
                final View shareView = activity.getLayoutInflater().inflate(R.layout.layout_share, null);
                // Focusable, with outside touches enabled, so tapping outside or pressing back
                // dismisses the popup.
                final PopupWindow mPopupWindow = new PopupWindow(shareView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                mPopupWindow.setTouchable(true);
                mPopupWindow.setFocusable(true);
                mPopupWindow.setOutsideTouchable(true);
                // Dismissal restores window alpha to 1, undoing the 0.7 dim that is set right
                // after the popup is shown.
                mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                        params.alpha = 1f;
                        activity.getWindow().setAttributes(params);
                    }
                });
                // Anchors to FormActivity.fieldset, so this operation works only from a
                // FormActivity; from any other activity the cast throws.
                mPopupWindow.showAtLocation(((FormActivity) activity).fieldset, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 0.7f;
                activity.getWindow().setAttributes(params);
                LinearLayout sharewechat = (LinearLayout) shareView.findViewById(R.id.share_friend);
                sharewechat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flag 0 sends the share to a chat; the other target passes 1 for the
                        // timeline. The popup is then dismissed once the request has been handed
                        // to the SDK.
                        InitCustom.wechatShare(activity, 0, data);
                        if (mPopupWindow != null && mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }

                    }
                });
                LinearLayout sharewechatqq = (LinearLayout) shareView.findViewById(R.id.share_momemts);
                sharewechatqq.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InitCustom.wechatShare(activity, 1, data);
                        if (mPopupWindow != null && mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }
                    }
                });

            }
        });
        Global.ACTIONBARBTNS.put("share", shareBtn);
        // 回复
        ActionBarBtnModel reviewBtn = new ActionBarBtnModel("review",
                x.app().getString(R.string.comment),
                R.mipmap.form_operation_default, new ActionBarBtnCallback() {

            // Uses the button's mobileVw and mobileModuleId when both are set, converting the
            // module id with Global.transformModule. Otherwise it falls back to the review
            // module's reviewMadd form. In both cases the form posts to
            // UrlUtil.getUrl('review/insert'), with review set and the whole record as data.
            @Override
            public void callback(JSONObject data,
                                 final ActionBarBtnModel btn, final Activity activity) {
                String mobileVw = btn.getMobileVw();
                String mobileModuleId = btn.getMobileModuleId();
                Intent i;
                if (ValueUtil.isEmpty(mobileVw) || ValueUtil.isEmpty(mobileModuleId)) {
                    i = Global.createIntent("review", "reviewMadd", FormActivity.class,
                            activity);
                } else {
                    i = Global.createIntent(Global.transformModule(mobileModuleId), mobileVw, FormActivity.class,
                            activity);
                }
                if (i == null)
                    return;

                i.putExtra("data", data.toString());
                i.putExtra("review", true);
                i.putExtra("submiturl", UrlUtil.getUrl("review/insert"));
                activity.startActivity(i);
            }
        });

        Global.ACTIONBARBTNS.put("review", reviewBtn);

    }

    /**
     * 微信分享
     *
     * @param activity
     * @param flag 0 shares to a chat, anything else to the timeline
     * @param data
     */

    private static void wechatShare(final Activity activity, final int flag, JSONObject data) {
        // Defaults keep the share usable for sparse records: description and title start empty,
        // and the id stays 0 when missing or not an integer.
        String description = "";
        String title = "";
        if (data.has("remark")) {
            try {
                description = data.getString("remark");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        if (data.has("name")) {
            try {
                title = data.getString("name");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        int id = 0;
        if (data.has("id")) {
            try {
                id = data.getInt("id");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        String appid = "YOUR_WECHAT_APP_ID";
        // The same app id both creates the API object and registers the app before the request is
        // sent.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appid);
        api.registerApp(appid);
        WXWebpageObject webpage = new WXWebpageObject();
        // The shared page's query string carries the logged-in employee id and the record id, so a
        // record without an id shares course=0.
        webpage.webpageUrl = "http://share.example/hswx/page/index.html?paramUrl=main&paramEmp=" + Global.EMPLOYEE_ID + "&course=" + id;
        Log.e("webpageUrl", webpage.webpageUrl + ":::" + data.toString());
        WXMediaMessage msg = new WXMediaMessage(webpage);
        Log.e("title", title);
        Log.e("description", description);
        Log.e("data", data.toString());
        String empname = null;
        try {
            // Global.EMPLOYEE has to be non-null here. A missing name is printed and the title
            // then stays plain.
            empname = Global.EMPLOYEE.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With an employee name, the bracketed suffix containing that name is appended to the
        // title; for title 'X' and name 'Y' the message title is X followed by the suffix
        // containing Y.
        if (!ValueUtil.isEmpty(empname)) {
            msg.title = title + "【教官：" + empname + "】";
        } else {
            msg.title = title;
        }
        // An empty remark falls back to the title, so the description is never blank while the
        // record has a name.
        if (ValueUtil.isEmpty(description)) {
            msg.description = title;
        } else {
            msg.description = description;
        }

        // The app's logo resource becomes the message thumbnail, so every share shows the same
        // image.
        Bitmap thumb = BitmapFactory.decodeResource(activity.getResources(),
                R.mipmap.logo);
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction only tags this request, and the current time in milliseconds is used for
        // it.
        req.transaction = String.valueOf(System
                .currentTimeMillis());
        req.message = msg;
        // 0 selects WXSceneSession, a single chat; any other value selects WXSceneTimeline.
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
                : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);

    }
}
