/*
 * Builds a work-menu screen made of an image slideshow header and menu items grouped into titled
 * sections. xUtils injection supplies the layout and two views. initView starts the header image
 * request and groups the cached Global.MenuData_work into OrderLinear sections. If that cache is
 * empty, the first onResume fetches the menu from "menuWork", stores it back in the global, and
 * groups it the same way. The header shows up to four server images, each opening its url in
 * WebViewActivity, or four bundled images when the response names none.
 */
package com.talvidor.crmv.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.WebViewActivity;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.widget.ImageSlideshow;
import com.talvidor.crmv.widget.WaitDialog;
import com.talvidor.crmv.widget.view.OrderLinear;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * x.view().inject reads this annotation to choose the layout it inflates.
 */
@ContentView(R.layout.fragment_order)
public class OrderFragment extends Fragment {

    @ViewInject(R.id.order_content)
    private LinearLayout content;
    @ViewInject(R.id.is_gallery)
    private ImageSlideshow imageSlideshow;

    /**
     * After initView, or after a successful fetch, this is the same array object as
     * Global.MenuData_work.
     */
    private JSONArray menu = new JSONArray();

    /**
     * Limits the network fetch to the first resume that finds the menu empty. Later resumes never
     * fetch again, even if that first fetch failed.
     */
    private boolean isFirst = true;

    /**
     * Dialog used by refreshData only. loadHeadImage creates its own local one.
     */
    private WaitDialog dialog;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the @ContentView layout and fills the @ViewInject fields. Both fields are ready
        // by the time onActivityCreated runs initView.
        return x.view().inject(this, inflater, container);
    }

    private void initView() {
        menu = Global.MenuData_work;
        loadHeadImage();
        try {
            // Sections are added only after the whole grouping loop finishes. A parse failure
            // inside the loop therefore leaves the content empty instead of half built.
            initData(menu);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sorts menu items into sections. "group1" must read "order,title", where title names the
     * section and the integer order sets its position. A "group" value serves as both order and
     * title, so it must be numeric text. Anything else goes to an ungrouped list shown last. For
     * example, group1 "2,Sales" and "1,Service" show Service before Sales, while "x,Sales" or
     * "a,b,c" fall into the ungrouped list.
     */
    private void initData(final JSONArray data) throws JSONException {
        final int count = data.length();
        if (count > 0) {
            //按照group1、group分类
            HashMap<String, JSONArray> groups = new HashMap<>();
            HashMap<Integer, String> groupTitles = new HashMap<>();
            JSONArray array = new JSONArray();
            for (int i = 0; i < count; i++) {
                JSONObject o = data.getJSONObject(i);
                if (o.has("group1")) {
                    Object group = o.get("group1");
                    if (group != null) {
                        if (group.toString().contains(",")) {
                            String[] sStr = ((String) group).split(",");
                            // Only an exact two-part split qualifies. "a," splits to one part,
                            // because trailing empty strings are dropped, so that item is
                            // ungrouped.
                            if (sStr != null & sStr.length == 2) {
                                String index = sStr[0];
                                String type = sStr[1];
                                Integer order;
                                try {
                                    order = Integer.valueOf(index);
                                } catch (NumberFormatException e) {
                                    order = null;
                                }

                                // The order is recorded only when a title is first seen. "1,Sales"
                                // followed by "5,Sales" gives one Sales section placed at order 1.
                                if (order == null) {
                                    array.put(o);
                                } else if (groups.containsKey(type)) {
                                    JSONArray group1 = groups.get(type);
                                    group1.put(o);
                                    groups.put(type, group1);
                                } else {
                                    JSONArray group1 = new JSONArray();
                                    group1.put(o);
                                    groups.put(type, group1);
                                    groupTitles.put(order, type);
                                }
                            } else {
                                array.put(o);
                            }
                        } else {
                            array.put(o);
                        }
                    } else {
                        array.put(o);
                    }

                } else if (o.has("group")) {
                    Object group = o.get("group");
                    if (groups.containsKey(group.toString())) {
                        JSONArray group1 = groups.get(group.toString());
                        group1.put(o);
                        groups.put(group.toString(), group1);
                    } else {
                        JSONArray group1 = new JSONArray();
                        group1.put(o);
                        groups.put(group.toString(), group1);
                        groupTitles.put(Integer.valueOf(group.toString()), group.toString());
                    }

                } else {
                    array.put(o);
                }
            }
            // groupTitles is a HashMap with no defined iteration order, so its keys are copied out
            // and sorted ascending to fix the section order.
            Iterator<Integer> iterator = groupTitles.keySet().iterator();
            List<Integer> objects = new ArrayList<>();
            while (iterator.hasNext()) {
                Integer next = iterator.next();
                objects.add(next);
            }
            Collections.sort(objects);
            for (int i = 0; i < objects.size(); i++) {
                final String title1 = groupTitles.get(objects.get(i));
                JSONArray item = groups.get(title1);
                if (item != null && item.length() > 0) {
                    OrderLinear toursLinear = new OrderLinear(getActivity(), item, title1);
                    content.addView(toursLinear);
                }
            }
            // Ungrouped items form one last section with a null title. When there are no groups at
            // all, its rvHead is hidden and the array is handed straight to its adapter.
            if (array.length() > 0) {
                OrderLinear toursLinear = new OrderLinear(getActivity(), array, null);
                if (groups.isEmpty()) {
                    toursLinear.rvHead.setVisibility(View.GONE);
                    toursLinear.adapter.setData(array);
                }
                content.addView(toursLinear);
            }

        }
    }

    private void loadHeadImage() {
        // Requests BASEURL plus "menu/workImage" at BG_TOP priority.
        CommonRequestParams request = new CommonRequestParams(Global.BASEURL + "menu/workImage");
        request.setPriority(Priority.BG_TOP);
        final WaitDialog dialog = new WaitDialog(getContext(), "");
        x.http().post(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String o) {
                dialog.dismiss();
                JSONObject workImage = JsonUtil.getJson(o);
                initHeadImage(workImage);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                dialog.dismiss();
                JSONObject workImage = new JSONObject();
                // A failed request falls back to an empty object, so the bundled images are shown.
                initHeadImage(workImage);
            }

            @Override
            public void onCancelled(CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    private void initHeadImage(final JSONObject workImage) {
        // If any of image1 to image4 is present, each present key adds its filePath in order from
        // 1 to 4. Click positions 0 to 3 are then looked up as image1 to image4.
        if (workImage.has("image1") || workImage.has("image2") || workImage.has("image3") || workImage.has("image4")) {
            if (workImage.has("image1")) {
                try {
                    imageSlideshow.addImageUrl(workImage.getJSONObject("image1").getString("filePath"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (workImage.has("image2")) {
                try {
                    imageSlideshow.addImageUrl(workImage.getJSONObject("image2").getString("filePath"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (workImage.has("image3")) {
                try {
                    imageSlideshow.addImageUrl(workImage.getJSONObject("image3").getString("filePath"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (workImage.has("image4")) {
                try {
                    imageSlideshow.addImageUrl(workImage.getJSONObject("image4").getString("filePath"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            imageSlideshow.setOnItemClickListener(new ImageSlideshow.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    switch (position) {
                        case 0:
                            if (workImage.has("image1")) {
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                try {
                                    intent.putExtra("url", workImage.getJSONObject("image1").getString("url"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent);
                            }
                            break;
                        case 1:
                            if (workImage.has("image2")) {
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                try {
                                    intent.putExtra("url", workImage.getJSONObject("image2").getString("url"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent);
                            }
                            break;
                        case 2:
                            if (workImage.has("image3")) {
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                try {
                                    intent.putExtra("url", workImage.getJSONObject("image3").getString("url"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent);
                            }
                            break;
                        case 3:
                            if (workImage.has("image4")) {
                                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                try {
                                    intent.putExtra("url", workImage.getJSONObject("image4").getString("url"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                startActivity(intent);
                            }
                            break;
                    }
                }
            });
        } else {
            // Fallback of four bundled images, with a click listener that does nothing.
            imageSlideshow.addImageId(R.mipmap.order_temp01);
            imageSlideshow.addImageId(R.mipmap.order_temp02);
            imageSlideshow.addImageId(R.mipmap.order_temp03);
            imageSlideshow.addImageId(R.mipmap.order_temp04);
            imageSlideshow.setOnItemClickListener(new ImageSlideshow.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                }
            });
        }
        // commit() applies the images and settings. It runs after either branch, so both paths
        // share the same dot and delay values.
        imageSlideshow.setDotSpace(12);
        imageSlideshow.setDotSize(12);
        imageSlideshow.setDelay(3000);
        imageSlideshow.commit();

    }

    public static final int RC_SCANCARD = 2;

    @Override
    public void onResume() {
        super.onResume();
        // Fetches only when the cached menu is empty and this is the first resume.
        if (menu.length() <= 0 && isFirst) {
            refreshData();
            isFirst = false;
        }
    }

    private void refreshData() {
        if (getContext() != null) {
            // The wait dialog is created and shown only while a context is attached.
            dialog = new WaitDialog(getContext(), "正在加载...");
            dialog.show();
        }

        CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("menuWork"));
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    dialog.dismiss();
                    // The parsed array replaces the global cache, so later initView calls use it
                    // without fetching.
                    Global.MenuData_work = new JSONArray(result);
                    menu = Global.MenuData_work;
                    // This appends sections to content. initView ran earlier with the empty menu
                    // and added none, so nothing is duplicated.
                    initData(menu);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the slideshow's resources before the fragment's own teardown in
        // super.onDestroy.
        imageSlideshow.releaseResource();
        super.onDestroy();
    }
}
