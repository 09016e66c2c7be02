/*
 * Reads a list view's id, field set, title, default sort field and display style from JSON when it
 * is constructed. The style is derived by combining the numeric viewStyle with the isFullTitle
 * flag into a single enum value.
 */
package com.talvidor.crmv.model

import com.talvidor.crmv.helper.parseBoolean
import com.talvidor.crmv.helper.parseInt
import com.talvidor.crmv.helper.parseJSONArray
import com.talvidor.crmv.helper.parseString
import com.talvidor.crmv.helper.toJSONList
import org.json.JSONObject

/**
 * 视图模型
 */
class ViewModel2(val moduleId: String, data: JSONObject)
{
    val viewId: String
    val fieldSet: List<JSONObject>
    val title: String
    val defSortField: String
    val viewStyle: ListViewStyle


    init
    {
        this.viewId = parseString(data, "viewId")
        // The key is lowercase "fieldset", and each array element becomes one JSONObject in the
        // list.
        this.fieldSet = parseJSONArray(data, "fieldset").toJSONList()
        this.title = parseString(data, "title")
        this.defSortField = parseString(data, "defSortField")
        this.viewStyle = this.parseViewStyle(data)
    }

    /**
     * 解析视图风格
     */
    private fun parseViewStyle(data:JSONObject): ListViewStyle
    {
        val viewStyle = parseInt(data, "viewStyle")
        val isFullTitle = parseBoolean(data, "isFullTitle")
        // For example, viewStyle 5 with isFullTitle true gives FIVE_ITEM_FULL_TITLE. A value of 4
        // ignores the flag. Any other number, such as 0 or 6, gives THREE_ITEM whether or not the
        // flag is set.
        when (viewStyle)
        {
            3 -> return  if (isFullTitle) ListViewStyle.THREE_ITEM_FULL_TITLE else ListViewStyle.THREE_ITEM
            4 -> return ListViewStyle.FOUR_ITEM
            5 -> return if (isFullTitle) ListViewStyle.FIVE_ITEM_FULL_TITLE else ListViewStyle.FIVE_ITEM
            else -> return ListViewStyle.THREE_ITEM
        }
    }

    /**
     * Values are produced only by parseViewStyle, and FOUR_ITEM has no full-title variant.
     */
    enum class ListViewStyle
    {
        //region 单项模式
        /**
         * 单项显示三项模式
         */
        THREE_ITEM,

        /**
         * 单项显示三项且标题显示更多模式
         */
        THREE_ITEM_FULL_TITLE,
        /**
         * 单项显示四项模式
         */
        FOUR_ITEM,
        /**
         * 单项显示五项模式
         */
        FIVE_ITEM,
        /**
         * 单项显示五项且标题显示更多模式
         */
        FIVE_ITEM_FULL_TITLE
        //endregion
    }
}
