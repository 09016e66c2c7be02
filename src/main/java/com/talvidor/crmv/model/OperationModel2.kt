/*
 * Builds a read-only description of one operation from a JSON object, reading every property once
 * in the init block through the shared parse helpers. The raw id is normalized against the owning
 * module id. The optType and optRecords string codes are mapped onto the nested enums.
 * Unrecognized codes fall back to OTHER and ONE, so construction never fails on an unknown code.
 */
package com.talvidor.crmv.model

import com.talvidor.crmv.helper.parseBoolean
import com.talvidor.crmv.helper.parseJSONArray
import com.talvidor.crmv.helper.parseString
import com.talvidor.crmv.helper.toJSONList
import org.json.JSONObject

/**
 * moduleId is kept as a property and also used in parseId, while data is only read during
 * construction and not stored.
 */
class OperationModel2(
        val moduleId: String, data: JSONObject)
{
    //region 属性
    /**
     * 显示名称
     */
    val text: String
    /**
     * 操作ID
     */
    val id: String
    /**
     * 条件表达式
     */
    val userOptConditions: List<JSONObject>
    /**
     * 是否启用移动端
     */
    val enableMobile: Boolean
    /**
     * 操作类型
     */
    val optType: OperationType
    /**
     * 提交URL
     */
    val submitUrl: String
    /**
     * 视图所在模块ID
     */
    val viewModuleId: String
    /**
     * 移动端视图ID
     */
    val viewViewId: String
    /**
     * 确认提示
     */
    val confirmText: String
    /**
     * 更新字段
     */
    val updateField: String
    /**
     * 初始化条件
     */
    val initConditions: String
    /**
     * 是否弹出窗口
     */
    val showWin: Boolean
    /**
     * 是否自动运行
     */
    val auto: Boolean
    /**
     * 是否自定义
     */
    val isCustom: Boolean
    /**
     * 批量操作时的类型
     */
    val optRecordType: OperationRecordType
    /**
     * 自动运行时是否禁用
     */
    val autoDisabled: Boolean
    //endregion

    init
    {
        this.text = parseString(data, "text")
        // parseId must run after moduleId is available, and it yields the normalized id rather
        // than the raw "id" value.
        this.id = this.parseId(moduleId, data)
        this.userOptConditions = parseJSONArray(data, "userOptConditions").toJSONList()
        this.enableMobile = parseBoolean(data, "enableMobile")
        this.optType = this.parseOptType(data)
        this.submitUrl = parseString(data, "submitUrl")
        // This reads the "moduleId" key of the operation data, which can differ from the
        // constructor's moduleId.
        this.viewModuleId = parseString(data, "moduleId")
        this.viewViewId = parseString(data, "mobileVw")
        this.confirmText = parseString(data, "confirmText")
        this.updateField = parseString(data, "updateField")
        this.initConditions = parseString(data, "initConditions")
        this.showWin = parseBoolean(data, "showWin")
        this.auto = parseBoolean(data, "auto")
        this.isCustom = parseBoolean(data, "isCustom")
        this.optRecordType = this.parseOptRecordType(data)
        // The key is all lowercase, "autodisabled", unlike the camel-case keys above.
        this.autoDisabled = parseBoolean(data, "autodisabled")
    }

    /**
     * 解析ID
     */
    private fun parseId(moduleId:String, data:JSONObject): String
    {
        // When the id starts with moduleId, replace removes every occurrence of moduleId, not only
        // the prefix, and underscores are then stripped in both cases. For example, with moduleId
        // "m1", the id "m1_save" gives "save", and "x_m1" gives "xm1".
        val id = parseString(data, "id")
        //以模块ID开头时去掉其中的模块ID，并去掉所有下划线
        return (if (id.startsWith(moduleId)) id.replace(moduleId, "") else id).replace("_", "")
    }

    /**
     * 解析操作类型
     */
    private fun parseOptType(data: JSONObject): OperationType
    {
        val optType = parseString(data, "optType")
        // Matching is exact and case-sensitive, so "Update" or an absent key both give OTHER.
        when (optType)
        {
            "update" -> return OperationType.UPDATE
            "add" -> return OperationType.ADD
            "copy" -> return OperationType.COPY
            "confirm" -> return OperationType.CONFIRM
            else -> return OperationType.OTHER
        }
    }

    /**
     * 解析批量操作类型
     */
    private fun parseOptRecordType(data: JSONObject): OperationRecordType
    {
        val optRecordType = parseString(data, "optRecords")
        // Only "many" yields MANY. Every other value, including "one", an empty string or a
        // missing key, yields ONE.
        when (optRecordType)
        {
            "many" -> return OperationRecordType.MANY
            "one" -> return OperationRecordType.ONE
            else -> return OperationRecordType.ONE
        }
    }

    //region 类型定义
    /**
     * 操作类型
     */
    enum class OperationType
    {
        /**
         * 新增
         */
        ADD,
        /**
         * 修改
         */
        UPDATE,
        /**
         * 确认
         */
        CONFIRM,
        /**
         * 复制
         */
        COPY,
        /**
         * 其他类型
         */
        OTHER
    }

    /**
     * 批量操作类型
     */
    enum class OperationRecordType
    {
        /**
         * 一条记录
         */
        ONE,
        /**
         * 多条记录
         */
        MANY
    }
    //endregion
}
