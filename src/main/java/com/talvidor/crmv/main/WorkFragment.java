/*
 * Builds the work page from a list of portal sections supplied by the server. onCreateView
 * inflates the layout through xUtils' @ContentView injection, keeps the content container and the
 * pop-window view, and posts a request for the section list. Each recognised section type becomes
 * a view and is appended to the container in response order. One wait dialog covers the whole
 * page. The first section to report through internetCallBack closes it, or it is closed directly
 * when no section was added.
 */
package com.talvidor.crmv.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.widget.WaitDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.view.annotation.ContentView;
import org.xutils.x;

@ContentView(R.layout.fragment_work)
public class WorkFragment extends Fragment {
    /**
     * Container that receives the section views in the order the response lists them.
     */
    private LinearLayout content;
    /**
     * Handed to the WorkBrief and CustomUserPortal sections; this class does nothing else with it.
     */
    private View popWindowView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // x.view().inject inflates the layout named in @ContentView, so the ids below are looked
        // up in that view.
        View view = x.view().inject(this, inflater, container);
        content = (LinearLayout) view.findViewById(R.id.content);
        popWindowView = (View) view.findViewById(R.id.pop_window_view);
        initData();
        return view;
    }

    private void initData() {
        CommonRequestParams params = new CommonRequestParams(Global.BASEURL + "userPortal/mobileShowPortal");
        params.setPriority(Priority.BG_TOP);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The response can arrive after the fragment has been detached. With no context,
                // section views cannot be created, so the result is dropped.
                if (getContext() == null) {
                    return;
                }
                try {
                    JSONObject jobject = new JSONObject(result);
                    JSONArray jsonArray = jobject.getJSONArray("data");
                    // One dialog is shared by all sections and each section's callback dismisses
                    // it. The isShowing check makes every call after the first do nothing, so the
                    // dialog closes as soon as any one section finishes.
                    final WaitDialog dialog = WaitDialog.showProgressDialog(getActivity(), "加载中...", true, true);
                    dialog.show();
                    // Set to true only after a section view is added. Entries of skipped types
                    // reach continue first and leave it unchanged.
                    boolean flag = false;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final JSONObject object = jsonArray.getJSONObject(i);
                        // Each entry needs string "xtype" and "title" keys. A missing key throws,
                        // the broad catch below prints it, and sections added before it stay on
                        // screen.
                        String xtype = object.getString("xtype");
                        String title = object.getString("title");
                        if (xtype.equals("agency")) {//今日待办
                            TodayTodo todayTodo = new TodayTodo(getContext(), title, new internetCallBack() {
                                @Override
                                public void success() {
                                    if(dialog != null&&dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                            });
                            content.addView(todayTodo);
                        } else if (xtype.equals("workBrief")) {//工作简报
                            WorkBrief workBrief = new WorkBrief(getContext(), popWindowView, title, new internetCallBack() {
                                @Override
                                public void success() {
                                    if(dialog != null&&dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                            });
                            content.addView(workBrief);
                        } else if (xtype.equals("monthStat")) {//本月统计
                            ThisMonthStat thisMonthStat = new ThisMonthStat(getContext(), title, new internetCallBack() {
                                @Override
                                public void success() {
                                    if(dialog != null&&dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                            });
                            content.addView(thisMonthStat);
                        } else if (xtype.equals("aimPerformance")) {//目标绩效
                            // This type and the next two are recognised but not shown, and they do
                            // not set flag.
                            continue;
                        } else if (xtype.equals("saleChanceRankingChart")) {//当月销售机会
                            continue;
                        } else if (xtype.equals("sale_trend_view")) {//销售趋势
                            continue;
                        } else if (xtype.equals("customUserPortalAgency")) {//代办
                            // The boolean separates the two custom portal kinds: false for the
                            // agency variant and true for the stat variant. The whole entry object
                            // is passed on.
                            CustomUserPortal customUserPortal = new CustomUserPortal(getContext(), popWindowView, false, title, object, new internetCallBack() {
                                @Override
                                public void success() {
                                    if(dialog != null&&dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                            });
                            content.addView(customUserPortal);
                        } else if (xtype.equals("customUserPortalStat")) {//自定义统计
                            CustomUserPortal customUserPortal = new CustomUserPortal(getContext(), popWindowView, true, title, object, new internetCallBack() {
                                @Override
                                public void success() {
                                    if(dialog != null&&dialog.isShowing()){
                                        dialog.dismiss();
                                    }
                                }
                            });
                            content.addView(customUserPortal);
                        } else {
                            continue;
                        }
                        flag = true;
                    }

                    // When no section was added, no callback will run, so the dialog has to be
                    // dismissed here.
                    if (! flag) {
                        if (dialog != null&&dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Request failures are ignored. The dialog has not been shown yet, and the container
            // stays empty.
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
