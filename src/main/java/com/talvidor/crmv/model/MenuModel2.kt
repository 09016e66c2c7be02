/*
 * Builds one menu entry of a module from a JSON object, reading every setting once at construction
 * into read-only properties. The module id passed to the constructor is kept and is also used to
 * clean the operation ids, so the same menu data gives different ids under different modules.
 */
package com.talvidor.crmv.model

import com.talvidor.crmv.helper.parseBoolean
import com.talvidor.crmv.helper.parseJSONArray
import com.talvidor.crmv.helper.parseString
import com.talvidor.crmv.helper.toJSONList
import org.json.JSONObject

class MenuModel2(val moduleId: String, data: JSONObject) {
    val id = parseString(data, "id")
    val title = parseString(data, "title")
    val isExcludeEmp = parseBoolean(data, "isExcludeEmp")
    val isViewAllDeptData = parseBoolean(data, "isViewAllDeptData")
    val onlySearchOwner = parseBoolean(data, "onlySearchOwner")
    val empUpperAndLowerFields = parseString(data, "empUpperAndLowerFields")
    val relEmpRangeSearchFieldName = parseString(data, "relEmpRangeSearchFieldName")
    val empRangeFieldName = parseString(data, "empRangeFieldName")
    val fixedParams = parseString(data, "fixedParams")
    val rule = parseString(data, "rule")
    val mobileViewId = parseString(data, "mobileViewId")
    val mobileViewView = parseString(data, "mobileViewView")
    val perigonView = parseString(data, "perigonView")
//字段列表
    val dictFields = parseJSONArray(data, "dictFields").toJSONList()

    //集合中拿出来的操作id带有模块id前缀和下划线,需要去掉
    val operationIds = parseOperationIds(moduleId, data)

    /**
     * Example: moduleId "crm_order" and item "crm_order_add" gives "_add" after the module id is
     * removed, then "add" after the underscores are removed. Every underscore is dropped, not only
     * the separator, so "batch_del" becomes "batchdel".
     */
    private fun parseOperationIds(moduleId: String, data: JSONObject): MutableList<String> {
        val items = parseJSONArray(data, "operationIds").toJSONList()
        val ops = mutableListOf<String>()
        items.forEach { item ->

            var optId = item.toString()
            if (optId.startsWith(moduleId)) {
                // replace removes every occurrence of the module id in the string, not only the
                // leading one.
                optId = optId.replace(moduleId, "")
            }
            while (optId.contains("_")) {
                optId = optId.replace("_", "")
            }
            ops.add(optId)
        }

        return ops
    }


}
