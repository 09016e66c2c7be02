/*
 * Holds the configuration of one list or form view: its id, title, module and field set, and the
 * names of fields used as title, image, date and address. It also holds callbacks for list item
 * binding, item clicks and form submission. The constructor fills only the basic identifiers from
 * JSON, and everything else keeps its default until a setter runs. setViewId is the one setter
 * with logic: it derives hasSearchBar from the id suffix. So setHasSearchBar after it overrides
 * the derived value, and a later setViewId resets it. The other members are plain accessors.
 */
package com.talvidor.crmv.model;

import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.ListActivity;
import com.talvidor.crmv.adapter.ListAdapter;
import com.talvidor.crmv.util.JsonUtil;
import com.talvidor.crmv.widget.BaseField;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewModel extends JsonModel {
    /**
     * Starting value of dividerHeight, kept until setDividerHeight is called.
     */
    public static final int DEFAULT_DIVIDERHEIGHT = -1;
    private String viewId = "";
    private String defSortField;
    private String title;
    private String module = "";
    private JSONArray fieldset;
    /**
     * These role field names, like submitUrl and detailView below, are not read by the constructor
     * and stay null until their setters are called.
     */
    private String nameField;
    private String titleField;
    private String imageField;
    private String imageArrayField;
    private String typeField;
    private String dateField;
    private String viewStyle;
    private String submitUrl;
    private String detailView;
    /**
     * Starts true and changes only through setIsRefresh; no other logic in this class reads it.
     */
    private boolean isRefresh = true;
    /**
     * Stays -1 until setListItemRes stores a layout resource id.
     */
    private int listItemRes = -1;
    private SubmitListener submitListener;
    /**
     * Public and without a setter, so callers put action bar button models straight into this map
     * by string key. It starts empty.
     */
    public Map<String, ActionBarBtnModel> buttons = new HashMap<String, ActionBarBtnModel>();
    private ListActivity.OnListItemClick onListItemClick;
    private ListAdapter.SetListItem setListItem;
    /**
     * Starts true. setViewId recomputes it and setHasSearchBar overrides it.
     */
    private boolean hasSearchBar = true;
    private JSONArray tabItems;
    private String addressField;
    private JSONArray calculateOperations;//计算的操作符集合
    private int dividerHeight = DEFAULT_DIVIDERHEIGHT;
    private boolean hiddenBtn = false;

    /**
     * 自定義表單視圖時的監聽器
     * 需要檢查字段的合法性時應實現validate
     * 當需要做保存成功後的操作時應實現afterSubmit
     */
    public interface SubmitListener {
        /**
         * 用來檢查字段的合法性，返回false終止
         *
         * @param fields
         * @return
         */
        boolean validate(Map<String, BaseField> fields);

        /**
         * 保存成功後的操作
         */
        void afterSubmit(FormActivity act);
    }

    /**
     * Only viewId, title, defSortField, viewStyle, module and fieldset are read here. viewId is stored as
     * given, without the lowercasing and search bar rule of setViewId, so hasSearchBar stays true
     * until setViewId is called.
     */
    public ViewModel(JSONObject js) {
        viewId = JsonUtil.getString(js, "viewId");
        title = JsonUtil.getString(js, "title");
        defSortField = JsonUtil.getString(js, "defSortField");
        viewStyle = JsonUtil.getString(js, "viewStyle");
        module = JsonUtil.getString(js, "module");
        try {
            // org.json throws JSONException when the key is missing or is not an array. fieldset
            // then stays null, so callers of getFieldset must allow for null.
            fieldset = js.getJSONArray("fieldset");
        } catch (JSONException e) {
            // fieldset 可缺省
        }
    }

    public String getDefSortField() {
        return defSortField;
    }

    public void setDefSortField(String defSortField) {
        this.defSortField = defSortField;
    }

    /**
     * 获取列表视图名称字段
     */
    public String getNameField() {
        return nameField;
    }

    /**
     * 设置列表视图名称字段
     */
    public void setNameField(String nameField) {
        this.nameField = nameField;
    }

    /**
     * 獲取视图ID
     */
    public String getViewId() {
        return viewId;
    }

    /**
     * 设置视图ID
     */
    public void setViewId(String viewId) {
        // viewId must not be null. The id is lowercased before the suffix checks, so case does not
        // matter: "customerMList" becomes "customermlist" and turns the search bar on.
        this.viewId = viewId.toLowerCase();
        // "photolist" and "selectlist" do not end in "mlist", so this branch and the final else
        // both give false. Only ids ending in "mlist" get a search bar, so "itemList", which
        // lowercases to "itemlist", also gets one.
        if (viewId.toLowerCase().endsWith("PhotoList".toLowerCase())
                || viewId.toLowerCase().endsWith("SelectList".toLowerCase())) {
            this.hasSearchBar = false;
        } else if (viewId.toLowerCase().endsWith("MList".toLowerCase())) {
            this.hasSearchBar = true;
        } else {
            this.hasSearchBar = false;
        }
    }

    /**
     * 獲取视图标题
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置视图标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 獲取模块
     */
    public String getModule() {
        return module;
    }

    /**
     * 设置模块
     */
    public void setModule(String module) {
        this.module = module;
    }

    /**
     * 獲取字段集合
     */
    public JSONArray getFieldset() {
        return fieldset;
    }

    /**
     * 设置字段集合
     */
    public void setFieldset(JSONArray fieldset) {
        this.fieldset = fieldset;
    }

    /**
     * 獲取标题字段
     */
    public String getTitleField() {
        return titleField;
    }

    /**
     * 设置标题字段
     */
    public void setTitleField(String titleField) {
        this.titleField = titleField;
    }

    /**
     * 獲取图片字段
     */
    public String getImageField() {
        return imageField;
    }

    /**
     * 设置图片字段
     */
    public void setImageField(String imageField) {
        this.imageField = imageField;
    }

    /**
     * 获取图片数组字段
     */
    public String getImageArrayField() {
        return imageArrayField;
    }

    /**
     * 设置图片数组字段
     */
    public void setImageArrayField(String imageArrayField) {
        this.imageArrayField = imageArrayField;
    }

    /**
     * 獲取类型字段
     */
    public String getTypeField() {
        return typeField;
    }

    /**
     * 设置类型字段
     */
    public void setTypeField(String typeField) {
        this.typeField = typeField;
    }

    /**
     * 獲取日期字段
     */
    public String getDateField() {
        return dateField;
    }

    /**
     * 设置日期字段
     */
    public void setDateField(String dateField) {
        this.dateField = dateField;
    }

    /**
     * 獲取自定义Url
     */
    public String getSubmitUrl() {
        return submitUrl;
    }

    /**
     * 设置自定义Url
     */
    public void setSubmitUrl(String submitUrl) {
        this.submitUrl = submitUrl;
    }

    /**
     * 获取List Item的布局id
     */
    public int getListItemRes() {
        return listItemRes;
    }

    /**
     * 设置List Item的布局id
     */
    public void setListItemRes(int listItemRes) {
        this.listItemRes = listItemRes;
    }

    /**
     * 获取绑定 List Item的Listener
     */
    public ListAdapter.SetListItem getSetListItem() {
        return setListItem;
    }

    /**
     * 设置绑定 List Item的Listener
     */
    public void setSetListItem(ListAdapter.SetListItem setListItem) {
        this.setListItem = setListItem;
    }

    /**
     * 获取List 点击事件
     */
    public ListActivity.OnListItemClick getOnListItemClick() {
        return onListItemClick;
    }

    /**
     * 设置List 点击事件
     */
    public void setOnListItemClick(ListActivity.OnListItemClick onListItemClick) {
        this.onListItemClick = onListItemClick;
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    public void setIsRefresh(boolean isRefresh) {
        this.isRefresh = isRefresh;
    }

    public boolean isHasSearchBar() {
        return hasSearchBar;
    }

    /**
     * Sets the flag directly. A later setViewId replaces it with the suffix rule.
     */
    public void setHasSearchBar(boolean hasSearchBar) {
        this.hasSearchBar = hasSearchBar;
    }

    public JSONArray getTabItems() {
        return tabItems;
    }

    /**
     * The array is stored as given and is not copied, as in setFieldset and
     * setCalculateOperations.
     */
    public void setTabItems(JSONArray ts) {
        this.tabItems = ts;
    }

    public String getViewStyle() {
        return viewStyle;
    }

    public void setViewStyle(String viewStyle) {
        this.viewStyle = viewStyle;
    }

    public String getAddressField() {
        return addressField;
    }

    public void setAddressField(String addressField) {
        this.addressField = addressField;
    }

    public JSONArray getCalculateOperations() {
        return calculateOperations;
    }

    public void setCalculateOperations(JSONArray calculateOperations) {
        this.calculateOperations = calculateOperations;
    }

    public boolean isHiddenBtn() {
        return hiddenBtn;
    }

    public void setHiddenBtn(boolean hiddenBtn) {
        this.hiddenBtn = hiddenBtn;
    }

    /**
     * Returns null until setSubmitListener is called, so callers must check for it.
     */
    public SubmitListener getSubmitListener() {
        return submitListener;
    }

    public void setSubmitListener(SubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    public int getDividerHeight() {
        return dividerHeight;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    public String getDetailView() {
        return detailView;
    }

    public void setDetailView(String detailView) {
        this.detailView = detailView;
    }
}
