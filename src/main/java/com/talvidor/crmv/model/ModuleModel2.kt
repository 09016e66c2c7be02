/*
 * Builds a module's client configuration from a JSON object read under "data." keys: fields,
 * operations, views, menus, dictionary fields and flag and string settings. For a few fixed module
 * ids, operations and views defined inline here are merged with the ones from the JSON. Property
 * initialisers run in declaration order, so operationList must stay above operationMap, which is
 * built from it. Views are keyed by lowercased viewId, and a view from the JSON wins over a local
 * view with the same key. Operations work the other way: a local operation replaces a JSON one
 * with the same id in the map.
 */
package com.talvidor.crmv.model

import com.talvidor.crmv.helper.parseBoolean
import com.talvidor.crmv.helper.parseJSONArray
import com.talvidor.crmv.helper.parseString
import com.talvidor.crmv.helper.toJSONList
import com.talvidor.crmv.helper.toStringList
import com.talvidor.crmv.util.JsonUtil
import org.json.JSONObject

class ModuleModel2(val moduleId: String,
                   data: JSONObject) {
    val fieldList = parseJSONArray(data, "data.fields").toJSONList()
    val operationList = parseOperationList(moduleId, data)
    /**
     * Must stay below operationList. If it were declared first, it would receive the list before
     * that list is initialised and fail.
     */
    val operationMap = conversionOperationToMap(operationList)
    val viewMap = parseViewMap(moduleId, data)
    val menuList = parseMenuList(moduleId, data)
    val dictFieldList = parseJSONArray(data, "data.dictFields").toJSONList()
    val mohuStr = parseMohuStr(data)
    val initConditions = parseString(data, "data.initConditions")
    val isExcludeEmp = parseBoolean(data, "data.isExcludeEmp")
    val isViewAllDeptData = parseBoolean(data,"data.isViewAllDeptData")
    val onlySearchOwner = parseBoolean(data, "data.onlySearchOwner")
    val empUpperAndLowerFields = parseString(data, "data.empUpperAndLowerFields")
    val relEmpRangeSearchFieldName = parseString(data, "data.relEmpRangeSearchFieldName")
    val empRangeFieldName = parseString(data, "data.empRangeFieldName")
    val fixedParams = parseString(data, "data.fixedParams")
    val isHistoryVerses = parseBoolean(data, "data.isHistoryVerses")

    private fun parseOperationList(moduleId: String, data: JSONObject): MutableList<OperationModel2> {
        val items = parseJSONArray(data, "data.operation").toJSONList()
        val ops = mutableListOf<OperationModel2>()
        items.forEach { item ->
            OperationModel2(moduleId, item).apply {
                ops.add(this)
            }
        }

        // Local operations go after the JSON ones. operationMap keeps the last entry for each id,
        // so a local operation overrides a JSON operation with the same id.
        getLocalOperationList(moduleId).forEach {
            ops.add(it)
        }
        return ops
    }

    private fun conversionOperationToMap(operationList: MutableList<OperationModel2>): MutableMap<String,OperationModel2> {
        val localMap = mutableMapOf<String,OperationModel2>()
        operationList.forEach { operationModel ->
            localMap[operationModel.id] = operationModel
        }
        return localMap
    }

    /**
     * 转成map
     */
    private fun parseViewMap(moduleId: String, data: JSONObject): Map<String, ViewModel2> {
        val viewMap = mutableMapOf<String, ViewModel2>()

        val viewList = parseJSONArray(data, "data.view").toJSONList()

        // viewId!! throws if a view has no id. Keys are lowercased, so "MyView" and "myview"
        // collide, and the later JSON entry replaces the earlier one.
        viewList.forEach {
            ViewModel2(moduleId, it).let { viewModel ->
                viewMap[viewModel.viewId!!.toLowerCase()] = viewModel
            }
        }

        getLocalViewList(moduleId).forEach { viewModel ->
            if (!viewMap.containsKey(viewModel.viewId!!.toLowerCase())) {
                viewMap[viewModel.viewId!!.toLowerCase()] = viewModel


            }

        }

        return viewMap
    }

    private fun parseMenuList(moduleId: String, data: JSONObject): MutableList<MenuModel2> {
        val menuList = mutableListOf<MenuModel2>()


        // Each menu gets this module's id so its operation ids can be stripped of the module
        // prefix.
        val list = parseJSONArray(data, "data.menu").toJSONList()

        list.forEach {
            MenuModel2(moduleId, it).let { menuModel ->
                menuList.add(menuModel)
            }
        }

        return menuList

    }

    /**
     * Joins the entries of the mohu array with commas between them, for example ["name","code"]
     * becomes "name,code". An empty or missing array gives "".
     */
    private fun parseMohuStr(data: JSONObject): String {
        var mohuStr = ""
        val mohuList = parseJSONArray(data, "data.mohu").toStringList()
        mohuList.forEach { mohu ->
            if (mohuStr.isNotEmpty()) {
                mohuStr += ","
            }
            mohuStr += mohu
        }
        return mohuStr
    }

    //本地补充的默认operation
    private fun getLocalOperationList(moduleId: String):MutableList<OperationModel2>{
        val operationList = mutableListOf<OperationModel2>()
        // Only "my_task_wf" gets an extra operation; every other module gets an empty list. Its
        // mobileVw value "mytaskwfmbatchcompletetask" matches the viewId of the local batch view
        // that getLocalViewList adds for the same module.
        when(moduleId){
            //wf
            "my_task_wf" ->{
                //添加批量审核
                val operationId = JsonUtil.getJson("{\"id\":\"completeTask\",\"text\":\"批量审核\",\"auto\":true,\"isCustom\":true,\"optType\":\"update\",\"optRecords\":\"many\",\"showWin\":true,\"submitUrl\":\"myTaskWF/batchAudit\",\"autodisabled\":true,\"mobileVw\":\"mytaskwfmbatchcompletetask\"}")
                // The module id is written literally here, and it equals the moduleId this branch
                // matched.
                operationList.add(OperationModel2("my_task_wf", operationId))
            }

        }
        return operationList

    }
    //本地补充的默认view,后台已有同名view时不覆盖(在转成map中处理)
    private fun getLocalViewList(moduleId: String):MutableList<ViewModel2>{
        val viewList = mutableListOf<ViewModel2>()
        // Only "outsite_record", "notify" and "my_task_wf" receive local views; any other id
        // returns an empty list. Each view is parsed from inline JSON text on every construction.
        when(moduleId){
            "outsite_record" -> {
                // The sign-on and sign-out views share the same fieldset: remark, location and a
                // photo panel limited to 4 photos. Only their viewId and title differ.
                val sign = JsonUtil.getJson("{\"viewId\":\"outsiterecordsignon\",\"title\":\"签到\",\"fieldset\":[{\"label\":\"备注信息\",\"name\":\"remark\",\"xtype\":\"textareafield\"},{\"label\":\"位置\",\"name\":\"location\",\"xtype\":\"locationField\",\"location\":true},{\"label\":\"photos\",\"name\":\"photos\",\"xtype\":\"photoPanel\",\"maxNum\":4}]}")
                viewList.add(ViewModel2(moduleId, sign))
                val exit = JsonUtil.getJson("{\"viewId\":\"outsiterecordsignout\",\"title\":\"签退\",\"fieldset\":[{\"label\":\"备注信息\",\"name\":\"remark\",\"xtype\":\"textareafield\"},{\"label\":\"位置\",\"name\":\"location\",\"xtype\":\"locationField\",\"location\":true},{\"label\":\"photos\",\"name\":\"photos\",\"xtype\":\"photoPanel\",\"maxNum\":4}]}")
                viewList.add(ViewModel2(moduleId, exit))
                // The photo list adds a dateCreated field with submitValue false and disabled
                // true, so it is shown but not sent.
                val photoList = JsonUtil.getJson("{\"viewId\":\"outsiterecordmcphotolist\",\"title\":\"拍照列表\",\"fieldset\":[{\"label\":\"备注信息\",\"name\":\"remark\",\"xtype\":\"textareafield\"},{\"label\":\"位置\",\"name\":\"location\",\"xtype\":\"locationField\",\"location\":true},{\"label\":\"创建时间\",\"name\":\"dateCreated\",\"xtype\":\"timefield\",\"dateFormat\":\"Y-m-d H:i:s\",\"submitValue\":false,\"disabled\":true},{\"label\":\"photos\",\"name\":\"photos\",\"xtype\":\"photoPanel\",\"maxNum\":4}]}")
                viewList.add(ViewModel2(moduleId, photoList))
            }
            "notify" ->{
                val notifyMcList = JsonUtil.getJson("{\"viewId\":\"notifymclist\",\"title\":\"提醒消息\",\"fieldset\":[{\"label\":\"主题\",\"name\":\"subject\",\"xtype\":\"textfield\",\"submitValue\":true},{\"label\":\"内容\",\"name\":\"content\",\"xtype\":\"textAreaField\",\"submitValue\":true},{\"label\":\"是否已读\",\"name\":\"isRead\",\"xtype\":\"togglefield\",\"submitValue\":true},{\"label\":\"创建时间\",\"name\":\"dateCreated\",\"xtype\":\"timeField\",\"pageType\":\"datetimefield\",\"dateFormat\":\"m-d H:i\",\"submitValue\":true,\"disabled\":true},{\"label\":\"模块名称\",\"name\":\"module.moduleName\",\"xtype\":\"textfield\",\"submitValue\":true}]}")
                viewList.add(ViewModel2(moduleId, notifyMcList))
            }
            "my_task_wf" ->{
                //列表
                val notifyMcList = JsonUtil.getJson("{\"viewId\":\"mytaskwfmlist\",\"title\":\"审核列表\",\"viewStyle\":4,\"isFullTitle\":false,\"fieldset\":[{\"label\":\"单据名称\",\"name\":\"processDefName\",\"xtype\":\"textfield\"},{\"label\":\"申请人\",\"name\":\"applyUserName\",\"xtype\":\"textfield\"},{\"label\":\"创建时间\",\"name\":\"createTime\",\"xtype\":\"timefield\"},{\"label\":\"描述\",\"name\":\"description\",\"xtype\":\"textfield\"}]}")
                viewList.add(ViewModel2(moduleId, notifyMcList))
                //查看
                val notifyMView = JsonUtil.getJson("{\"viewId\":\"mytaskwfmview\",\"title\":\"任务查看\",\"fieldset\":[{\"label\":\"名称\",\"name\":\"name\",\"xtype\":\"textfield\"},{\"label\":\"开始时间\",\"name\":\"startTime\",\"xtype\":\"timefield\"},{\"label\":\"结束时间\",\"name\":\"endTime\",\"xtype\":\"timefield\"},{\"label\":\"持续时长\",\"name\":\"durationInMillis\",\"xtype\":\"timefield\",\"transformTimeStamp\":true},{\"label\":\"所有者\",\"name\":\"owner.name\",\"xtype\":\"textfield\"},{\"label\":\"办理人\",\"name\":\"assigneeName\",\"xtype\":\"textfield\"},{\"label\":\"审批结果\",\"name\":\"auditResult\",\"xtype\":\"textfield\"}]}")
                viewList.add(ViewModel2(moduleId, notifyMView))
                //批量审核
                val batchExamine = JsonUtil.getJson("{\"viewId\":\"mytaskwfmbatchcompletetask\",\"title\":\"批量审核\",\"fieldset\":[{\"label\":\"审批结果\",\"name\":\"isPass\",\"xtype\":\"selectField\",\"required\":true,\"options\":[{\"value\":0,\"text\":\"不通过\"},{\"value\":1,\"text\":\"通过\"}]},{\"label\":\"审批意见\",\"name\":\"comment\",\"xtype\":\"textBigAreaField\"}]}")
                viewList.add(ViewModel2(moduleId, batchExamine))
            }

        }
        return viewList
    }


}
