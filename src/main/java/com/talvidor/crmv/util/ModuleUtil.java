/*
 * Fetches configuration from the server and caches it in memory and in preferences: the data
 * dictionary, express companies and per-module settings. initModules sends three independent async
 * GETs. For modules, the online version list is compared with the saved list, and changed or
 * uncached modules are fetched through getModuleSet. Those responses are turned into ModuleModel
 * objects by initModuleSet on one shared single-thread executor, then written to
 * SharedPreferences. The static counters moduleTotal and modulesDone track that batch, and the
 * last finished module applies the edits and shuts the executor down. transformModule converts
 * between service (underscore) and local (camel-case) module names, using the Global lists that
 * getModulesVersion fills.
 */
package com.talvidor.crmv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.model.MenuModel;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.model.OperationModel;
import com.talvidor.crmv.model.SelectionModel;
import com.talvidor.crmv.model.ViewModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.Priority;
import org.xutils.x;

/**
 * @Description: 模块工具类
 */
public class ModuleUtil {
    
    /**
     * Prefix of the cached module JSON keys. getModuleSet appends the local module name and
     * upper-cases the whole key, so "saleOrder" is stored as "WCB_MODULE_SALEORDER".
     */
    public static final String MODULEKEY = "WCB_MODULE_";
    /**
     * Key for the raw moduleVersion JSON array of the last refresh. getModulesVersion parses it
     * back for the comparison.
     */
    private static final String MODULEVERSIONKEY = "WCB_MODULE_VERSION";
    /**
     * Key for the saved dictionary version. Only downloadOptions writes it, after the dictionary
     * itself is stored.
     */
    private static final String OPTIONSVERSIONKEY = "WCB_OPTIONS_VERSION";
    private static final String OPTIONSDATA = "OPTIONS_DATA";
    /**
     * Version from the latest getDataDictVersion response. downloadOptions saves this value, so it
     * must be assigned before the download starts.
     */
    private static int optionsVersion;
    /**
     * Maps local module names to parsed models. initModules replaces it with a new map at each
     * refresh, and initModuleSet and hadModuleSet fill it.
     */
    public static HashMap<String, ModuleModel> moduleMap = new HashMap<>();

    /**
     * Number of service modules when the refresh began, including any that getModulesVersion has
     * just appended.
     */
    private static int moduleTotal;
    /**
     * Modules finished in the current refresh. Skipped modules are counted at once in initModules;
     * downloaded ones are counted by their executor task.
     */
    private static int modulesDone;
    
    public static void initModuleCache(Context context) {
        ExecutorService executor = Executors.newCachedThreadPool();
        executor.execute(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    
    /**
     * 初始化模块缓存
     */
    public static void initModules() {
        // 缓存字典
        CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("base/getDataDictVersion"));
        // First request: the dictionary version check. Its answer decides whether the cached
        // dictionary can be reused or must be downloaded again.
        params.setPriority(Priority.BG_TOP);
        CommonHttpCallback callbackVersion = new CommonHttpCallback(new HttpCallbackListener() {
            
            @Override
            public void onFinished() {
            
            }
            
            @Override
            public void onError(int CODE, String errMsg) {
            
            }
            
            @Override
            public void onSuccess(JSONObject result, int CODE, String msg) {
                // A response without "version" is ignored, and Global.OPTIONS keeps whatever it
                // held.
                if (result.has("version")) {
                    try {
                        final int onlineVersion = result.getInt("version");
                        // Assigned before downloadOptions runs, so its callback saves the version
                        // that belongs to the data it fetched.
                        optionsVersion = onlineVersion;
                        int localSetsVersion = Global.getSettingInt(OPTIONSVERSIONKEY);
                        // When ValueUtil.isEmpty judges the saved version empty, the dictionary is
                        // downloaded without comparing versions.
                        if (ValueUtil.isEmpty(localSetsVersion)) {
                            downloadOptions();
                        } else {
                            if (onlineVersion != localSetsVersion) {
                                downloadOptions();
                            } else {
                                // Versions match, so Global.OPTIONS is rebuilt from the cached
                                // JSON text. If parsing fails, the exception goes to the catch
                                // below and OPTIONS stays unchanged.
                                String STR = Global.getSettingString(OPTIONSDATA);
                                Global.OPTIONS = new JSONArray(STR);
                            }
                        }
                        // The online version is saved only once the downloaded dictionary has
                        // been stored in OPTIONS_DATA.
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                }
            }
            
            @Override
            public void onCancelled(Callback.CancelledException e) {
            
            }
        }, 0);
        // These calls are asynchronous: initModules returns before any callback runs, and the
        // three responses can arrive in any order.
        x.http().get(params, callbackVersion);
        // 缓存快递公司
        
        CommonRequestParams params0 = new CommonRequestParams(UrlUtil.getUrl("userExpressCompany/listForUser"));
        params0.setPriority(Priority.BG_TOP);
        CommonHttpCallback callbackVersion0 = new CommonHttpCallback(new HttpCallbackListener() {
            
            @Override
            public void onFinished() {
            
            }
            
            @Override
            public void onError(int CODE, String errMsg) {
            
            }
            
            @Override
            public void onSuccess(JSONObject result, int CODE, String msg) {
                try {
                    JSONArray jsonArray = result.getJSONArray("data");
                    // Clearing first stops repeated refreshes from duplicating entries. A JSON
                    // error partway through leaves only the companies added before it.
                    Global.ExpressCompany.clear();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject item = new JSONObject();
                        // Each company is reshaped into a text/value pair for SelectionModel. For
                        // example, companyName "A" with companyCode "a1" becomes text "A" and
                        // value "a1".
                        JsonUtil.putObject(item, "text", jsonArray.getJSONObject(k).getString("companyName"));
                        JsonUtil.putObject(item, "value", jsonArray.getJSONObject(k).getString("companyCode"));
                        SelectionModel model = new SelectionModel(item);
                        Global.ExpressCompany.add(model);
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onCancelled(Callback.CancelledException e) {
            
            }
        }, 0);
        x.http().get(params0, callbackVersion0);
        // 缓存模块场景控件
        CommonRequestParams paramsVersion = new CommonRequestParams(UrlUtil.getUrl("moduleVersion"));
        CommonHttpCallback callbackModuleVersion = new CommonHttpCallback(new HttpCallbackListener() {
            @Override
            public void onSuccess(JSONObject result, int CODE, String msg) {
                try {
                    // Besides returning the version map, this parse appends unseen module ids to
                    // Global.MODULESSERVICE and their camel-case names to Global.MODULESLOCAL.
                    Map<String, Integer> onlineVersions = getModulesVersion(result.getString("data"));
                    // 获取本地存的所有版本
                    Map<String, Integer> localVersions;
                    String localSetsVersion = Global.getSettingString(MODULEVERSIONKEY);
                    // With no saved list, the local map stays empty, so every module that has an
                    // online version is treated as changed.
                    if (!ValueUtil.isEmpty(localSetsVersion)) {
                        localVersions = getModulesVersion(localSetsVersion);
                    } else {
                        localVersions = new HashMap<String, Integer>();
                    }
                    
                    // One thread runs the follow-up work of every download in arrival order. This
                    // keeps initModuleSet, the editor writes and the counter updates from those
                    // tasks from overlapping each other.
                    final ExecutorService executor = Executors.newSingleThreadExecutor();
                    // A new map for this refresh. Modules that are not downloaded again are absent
                    // from it until hadModuleSet loads them from the cache.
                    moduleMap = new HashMap<String, ModuleModel>();
                    modulesDone = 0;
                    // Read after both getModulesVersion calls above, so the total counts modules
                    // those calls have just added.
                    moduleTotal = Global.MODULESSERVICE.size();
                    SharedPreferences sp = x.app().getSharedPreferences("WBWY", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sp.edit();
                    // Modules that need a download are counted later by getModuleSet's executor
                    // task. The rest are counted in this loop.
                    for (int k = 0; k < Global.MODULESSERVICE.size(); k++) {
                        String moduleinservice = Global.MODULESSERVICE.get(k);
                        Log.e("版本号","本地版本号："+localVersions.get(moduleinservice)+"服务器版本号："+onlineVersions.get(moduleinservice));
                        if (!ValueUtil.isEmpty(onlineVersions.get(moduleinservice))) {
                            try {
                                if (!localVersions.containsKey(moduleinservice)
                                        || onlineVersions.get(moduleinservice).intValue() - localVersions.get(moduleinservice).intValue() != 0) {
                                    getModuleSet(moduleinservice, executor, editor);
                                } else {
                                    // 模块版本一致，但是本地没有
                                    String moduleSet = Global.getSettingString(MODULEKEY + transformModule(moduleinservice));
                                    if (ValueUtil.isEmpty(moduleSet)) {
                                        Log.e("11","111");
                                        getModuleSet(moduleinservice, executor, editor);
                                    } else {
                                        modulesDone++;
                                    }
                                }
                                
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The server lists no version for this module, so there is nothing to
                            // fetch and it counts as done.
                            modulesDone++;
                        }
                    }
                    // 保存版本
                    Global.setSettingString(MODULEVERSIONKEY, result.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onFinished() {
            
            }
            
            @Override
            public void onError(int CODE, String errMsg) {}
            
            @Override
            public void onCancelled(Callback.CancelledException e) {}
            
        }, 0);
        x.http().get(paramsVersion, callbackModuleVersion);
    }
    
    public static void getModuleSet(final String moduleinservice, final ExecutorService executor,
            final SharedPreferences.Editor editor) {
        // Requests one module's configuration by moduleId. The response is parsed on the callback
        // thread, and only the model build and the preference write run on the shared executor.
        String URL = UrlUtil.getUrl("initModule");
        Map<String, String> param = new HashMap<>();
        param.put("moduleId", moduleinservice);
        Xutils.getInstance().get(URL, param, new Xutils.XCallBack() {
            
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    final JSONObject data = jsonObject.getJSONObject("data");
                    // Running on the shared executor keeps this module's work in order with the
                    // other modules' tasks.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            initModuleSet(data, transformModule(moduleinservice));
                            
                            // The raw data object is stored as JSON text under the upper-cased
                            // key. hadModuleSet can later rebuild the model from it.
                            editor.putString((MODULEKEY + transformModule(moduleinservice)).toUpperCase(),
                                    data.toString());

                            modulesDone++;
                            // The final task of the batch calls apply once for all queued module
                            // entries, then stops the executor.
                            if (moduleTotal == modulesDone) {
                                editor.apply();
                                executor.shutdown();
                            }
                        }
                    });
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response without a parseable data object takes the same path as a failed
                    // request.
                    onError();
                }
            }
            
            @Override
            public void onError() {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A failed module is stored as an empty string but still counted, so the
                        // batch can still reach moduleTotal.
                        editor.putString((MODULEKEY + transformModule(moduleinservice)).toUpperCase(), "");
                        modulesDone++;
                        if (moduleTotal == modulesDone) {
                            editor.apply();
                            executor.shutdown();
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Builds a ModuleModel from one module's configuration JSON and stores it in moduleMap under
     * the given name. The fields, dictFields, operation and view arrays are required: if one is
     * missing, getJSONArray throws, the catch logs it, and nothing is stored. Every other key is
     * optional and is checked with has() first.
     */
    public static void initModuleSet(JSONObject result, String module) {
        ModuleModel moduleModel = new ModuleModel();
        HashMap<String, JSONObject> field_map = new HashMap<>();
        HashMap<String, ViewModel> views_map = new HashMap<>();// 模块下所有视图
        HashMap<String, JSONObject> dict_fields_map = new HashMap<>();
        HashMap<String, OperationModel> operations_map = new HashMap<>();// 模块operation
        HashMap<String, MenuModel> menu_map = new HashMap<>();// 模块中menu
        HashMap<String, JSONArray> mohu_map = new HashMap<>();
        moduleModel.setId(module);
        moduleModel.setParams(result);
        try {
            // 初始化模块系统字段map
            JSONArray fields = result.getJSONArray("fields");
            for (int j = 0; j < fields.length(); j++) {
                // Field keys are lower-cased here, while dict-field keys below keep the name as
                // the server sends it.
                field_map.put(fields.getJSONObject(j).getString("name").toLowerCase(), fields.getJSONObject(j));
            }
            moduleModel.setFields(field_map);
            // 初始化模块字典字段map
            JSONArray dict_fields = result.getJSONArray("dictFields");
            for (int j = 0; j < dict_fields.length(); j++) {
                dict_fields_map.put(dict_fields.getJSONObject(j).getString("name"), dict_fields.getJSONObject(j));
            }
            moduleModel.setDictFields(dict_fields_map);
            
            // 初始化模块的操作
            JSONArray jsonArray_operations = result.getJSONArray("operation");
            for (int i = 0; i < jsonArray_operations.length(); i++) {
                // The operation key removes the module's service name and every underscore, then
                // lower-cases the rest. For example, if transformModule gives "sale_order", the id
                // "sale_order_Add" becomes "_Add", then "Add", then "add".
                operations_map.put(
                        jsonArray_operations.getJSONObject(i).getString("id")
                                .replace(transformModule(module), "").replace("_", "").toLowerCase(),
                        new OperationModel(jsonArray_operations.getJSONObject(i)));
            }
            moduleModel.setOperation(operations_map);

            // （优先）根据服务器模块中视图设置，初始化模块的视图（含自定义）
            JSONArray jsonArray_views = result.getJSONArray("view");
            // Working on a copy lets views be removed here without changing Global.LOCVIEWSETS.
            Map<String, ViewModel> tempMap = new HashMap<String, ViewModel>(Global.LOCVIEWSETS);
            for (int j = 0; j < jsonArray_views.length(); j++) {
                String view_id = jsonArray_views.getJSONObject(j).getString("viewId").toLowerCase();
                // Both branches store the server's view. A match also removes the local default,
                // so the loop below does not add it again.
                if (tempMap.containsKey(view_id)) {
                    views_map.put(view_id, new ViewModel(jsonArray_views.getJSONObject(j)));
                    tempMap.remove(view_id);
                } else {
                    views_map.put(view_id, new ViewModel(jsonArray_views.getJSONObject(j)));
                }
            }
            Set<String> keySet = tempMap.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Leftover local views are added only when their module equals this one, ignoring
                // case.
                if (module.toLowerCase().equals(tempMap.get(key).getModule().toLowerCase())) {
                    views_map.put(key, tempMap.get(key));
                }
            }
            moduleModel.setView(views_map);

            // 模块模糊查询字段
            if (result.has("mohu")) {
                // The whole array is kept under the fixed key "mohu".
                mohu_map.put("mohu", result.getJSONArray("mohu"));
                moduleModel.setMohu(mohu_map);
            }
            if (result.has("menu")) {
                JSONArray menu = result.getJSONArray("menu");
                for (int i = 0; i < menu.length(); i++) {
                    menu_map.put(menu.getJSONObject(i).getString("title").toLowerCase(),
                            new MenuModel(menu.getJSONObject(i)));
                }
                moduleModel.setMenu(menu_map);
            }
            if (result.has("initConditions")) {
                moduleModel.setInitConditions(result.getString("initConditions"));
            }
            if (result.has("isExcludeEmp")) {
                Object isExcludeEmp = result.get("isExcludeEmp");
                // This flag and the ones below are set only when ValueUtil.isEmpty rejects the
                // value; otherwise the model keeps its own default.
                if (!ValueUtil.isEmpty(isExcludeEmp)) {
                    moduleModel.setIsExcludeEmp(isExcludeEmp);
                }
            }
            if (result.has("isViewAllDeptData")) {
                Object isViewAllDeptData = result.get("isViewAllDeptData");
                if (!ValueUtil.isEmpty(isViewAllDeptData)) {
                    moduleModel.setIsViewAllDeptData(isViewAllDeptData);
                }
            }
            if (result.has("onlySearchOwner")) {
                Object onlySearchOwner = result.get("onlySearchOwner");
                if (!ValueUtil.isEmpty(onlySearchOwner)) {
                    moduleModel.setOnlySearchOwner(onlySearchOwner);
                }
            }
            if (result.has("empUpperAndLowerFields")) {
                Object empUpperAndLowerFields = result.get("empUpperAndLowerFields");
                if (!ValueUtil.isEmpty(empUpperAndLowerFields)) {
                    moduleModel.setEmpUpperAndLowerFields(empUpperAndLowerFields);
                }
            }
            if (result.has("relEmpRangeSearchFieldName")) {
                moduleModel.setRelEmpRangeSearchFieldName(
                        JsonUtil.getString(result, "relEmpRangeSearchFieldName"));
            }
            if (result.has("empRangeFieldName")) {
                moduleModel
                        .setEmpRangeFieldName(JsonUtil.getString(result, "empRangeFieldName"));
            }
            if (result.has("isHistoryVerses")) { // 模块是否需要开启历史版本功能
                moduleModel.setIsHistoryVerses(JsonUtil.getBoolean(result, "isHistoryVerses"));
            }
            
            // Guards against moduleMap having been set to null through setModuleMap.
            if (moduleMap != null) {
                moduleMap.put(module, moduleModel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Downloads the full dictionary. Callers must assign optionsVersion first, because the success
     * callback saves that value as the new local version.
     */
    private static void downloadOptions() {
        CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("dataDict/cacheDataDict"));
        CommonHttpCallback callback00 = new CommonHttpCallback(new HttpCallbackListener() {
            
            @Override
            public void onFinished() {
            
            }
            
            @Override
            public void onError(int CODE, String errMsg) {
            
            }
            
            @Override
            public void onSuccess(JSONObject result, int CODE, String msg) {
                if (result.has("data")) {
                    try {
                        // 字典本地缓存
                        Global.OPTIONS = result.getJSONArray("data");
                        // The JSON text stored here is what initModules reads back when the
                        // versions match.
                        Global.setSettingString(OPTIONSDATA, Global.OPTIONS.toString());
                        Global.setSettingInt(OPTIONSVERSIONKEY, optionsVersion);
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            @Override
            public void onCancelled(Callback.CancelledException e) {
            
            }
        }, 0);
        x.http().get(params, callback00);
    }

    /**
     * 转换模块名称：驼峰式与 _ 分割式互转
     */
    public static String transformModule(String data) {
        // Lookup is by position: a name at index i in one list maps to index i in the other. Local
        // names are searched first, and the size checks skip entries that have no partner.
        List<String> module_local = Global.MODULESLOCAL;
        List<String> module_service = Global.MODULESSERVICE;
        for (int i = 0; i < module_local.size(); i++) {
            if (module_local.get(i).equals(data) && i < module_service.size()) {
                return module_service.get(i);
            }
        }
        for (int i = 0; i < module_service.size(); i++) {
            if (module_service.get(i).equals(data) && i < module_local.size()) {
                return module_local.get(i);
            }
        }
        // Fallback for underscore names: the first word is kept and each later word gets a capital
        // first letter, so "sale_order_item" becomes "saleOrderItem".
        if (data.contains("_")) {
            String[] words = data.split("_");
            StringBuilder catchPhrase = new StringBuilder();
            for (int m = 0; m < words.length; m++) {
                String s = words[m];
                if (m > 0) {
                    StringBuilder builder = new StringBuilder(s);
                    builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
                    s = builder.toString();
                    catchPhrase.append(s);
                } else {
                    catchPhrase.append(s);
                }
            }
            // These four names have camel forms that the rule above would not give, for example
            // "goout_apply" would become "gooutApply". The built string is discarded for them.
            if ("my_task_wf".equals(data)) {
                return "myTaskWF";
            } else if ("goout_apply".equals(data)) {
                return "goOutApply";
            } else if ("chance_task_feedback".equals(data)) {
                return "chanceTaskFeedBack";
            } else if ("project_task_feedback".equals(data)) {
                return "projectTaskFeedBack";
            }
            
            return catchPhrase.toString();
        } else {
            StringBuilder chars = new StringBuilder();
            if (data != null) {
                if ("myTaskWF".equals(data)) {
                    return "my_task_wf";
                } else if ("goOutApply".equals(data)) {
                    return "goout_apply";
                } else if ("chanceTaskFeedBack".equals(data)) {
                    return "chance_task_feedback";
                } else if ("projectTaskFeedBack".equals(data)) {
                    return "project_task_feedback";
                } else {
                    // Camel to underscore: each upper-case letter becomes "_" plus its lower-case
                    // form, so "saleOrder" becomes "sale_order". "myTaskWF" is special-cased above
                    // because this rule would give "my_task_w_f".
                    for (int i = 0; i < data.length(); i++) {
                        char c = data.charAt(i);
                        if (Character.isUpperCase(c)) {
                            chars.append("_" + Character.toLowerCase(c));
                        } else {
                            chars.append(c);
                        }
                    }
                    return chars.toString();
                }
            }
            return data;
        }
    }
    
    /**
     * Loads a module from its cached JSON into moduleMap. The key is MODULEKEY plus the name
     * exactly as passed, without upper-casing. Returns true once the cached text parses as an
     * object, even if initModuleSet then fails to build the model.
     */
    public static boolean hadModuleSet(String module) {
        boolean result = false;
        String moduleSetStr = Global.getSettingString(MODULEKEY + module);
        if (!ValueUtil.isEmpty(moduleSetStr)) { // 本地缓存初始化
            try {
                JSONObject moduleSetObj = new JSONObject(moduleSetStr);
                initModuleSet(moduleSetObj, module);
                result = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * Parses a JSON array of objects with moduleId, version and optionally ctrlName into a map
     * from id to version. It also registers new ids in the Global module lists.
     */
    private static Map<String, Integer> getModulesVersion(String jsonStr) {
        Map<String, Integer> moduleVersionMap = new HashMap<>();
        try {
            JSONArray moduleVersions = new JSONArray(jsonStr);
            Map<String, String> ctrlNames = new HashMap<>();
            for (int i = 0; i < moduleVersions.length(); i++) {
                JSONObject moduleVersion = moduleVersions.getJSONObject(i);
                // If a moduleId appears twice, the later version overwrites the earlier one.
                moduleVersionMap.put(moduleVersion.getString("moduleId"), moduleVersion.getInt("version"));
                if (!Global.MODULESSERVICE.contains(moduleVersion.getString("moduleId"))) {
                    Global.MODULESSERVICE.add(moduleVersion.getString("moduleId"));
                    // ctrlName is recorded only for ids that this call newly adds to
                    // MODULESSERVICE.
                    if (moduleVersion.has("ctrlName")) {
                        ctrlNames.put(moduleVersion.getString("moduleId"), moduleVersion.getString("ctrlName"));
                    }
                }
            }

            // Walks the whole service list, not just the new ids. The local name of each is added
            // to MODULESLOCAL if absent, using the same conversion and special cases as
            // transformModule's fallback.
            for (int j = 0; j < Global.MODULESSERVICE.size(); j++) {
                String data = Global.MODULESSERVICE.get(j);
                String ctrlName = null;
                if (ctrlNames.containsKey(data)) {
                    ctrlName = ctrlNames.get(data);
                }
                if (data.contains("_")) {
                    String[] words = data.split("_");
                    StringBuilder catchPhrase = new StringBuilder();
                    for (int k = 0; k < words.length; k++) {
                        String s = words[k];
                        if (k > 0) {
                            StringBuilder builder = new StringBuilder(s);
                            builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
                            s = builder.toString();
                            catchPhrase.append(s);
                        } else {
                            catchPhrase.append(s);
                        }
                    }
                    
                    if ("my_task_wf".equals(data)) {
                        if (!Global.MODULESLOCAL.contains("myTaskWF")) {
                            Global.MODULESLOCAL.add("myTaskWF");
                            if (!ValueUtil.isEmpty(ctrlName)) {
                                Global.MODULESCONTRAL.put("myTaskWF", ctrlName);
                            }
                        }
                    } else if ("goout_apply".equals(data)) {
                        if (!Global.MODULESLOCAL.contains("goOutApply")) {
                            Global.MODULESLOCAL.add("goOutApply");
                            if (!ValueUtil.isEmpty(ctrlName)) {
                                Global.MODULESCONTRAL.put("goOutApply", ctrlName);
                            }
                        }
                    } else if ("chance_task_feedback".equals(data)) {
                        if (!Global.MODULESLOCAL.contains("chanceTaskFeedBack")) {
                            Global.MODULESLOCAL.add("chanceTaskFeedBack");
                            if (!ValueUtil.isEmpty(ctrlName)) {
                                Global.MODULESCONTRAL.put("chanceTaskFeedBack", ctrlName);
                            }
                        }
                    } else if ("project_task_feedback".equals(data)) {
                        if (!Global.MODULESLOCAL.contains("projectTaskFeedBack")) {
                            Global.MODULESLOCAL.add("projectTaskFeedBack");
                            if (!ValueUtil.isEmpty(ctrlName)) {
                                Global.MODULESCONTRAL.put("projectTaskFeedBack", ctrlName);
                            }
                        }
                    } else {
                        if (!Global.MODULESLOCAL.contains(catchPhrase.toString())) {
                            Global.MODULESLOCAL.add(catchPhrase.toString());
                            if (!ValueUtil.isEmpty(ctrlName)) {
                                Global.MODULESCONTRAL.put(catchPhrase.toString(), ctrlName);
                            }
                        }
                    }
                    
                } else {
                    if (!Global.MODULESLOCAL.contains(data)) {
                        Global.MODULESLOCAL.add(data);
                        if (!ValueUtil.isEmpty(ctrlName)) {
                            Global.MODULESCONTRAL.put(data, ctrlName);
                        }
                    }
                }
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // After a parse error, the map holds only the entries read before the failure, and may be
        // empty.
        return moduleVersionMap;
        
    }
    
    public static HashMap<String, ModuleModel> getModuleMap() {
        return moduleMap;
    }

    public static void setModuleMap(HashMap<String, ModuleModel> moduleMapNew) {
        // Replaces the shared map that initModules and initModuleSet read and fill.
        moduleMap = moduleMapNew;
    }



    /**
     * Exact, case-sensitive match against the local module names.
     */
    public static boolean hasModule(String module) {
        for (int i = 0; i < Global.MODULESLOCAL.size(); i++) {
            if (module.equals(Global.MODULESLOCAL.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the work menu array for an entry whose moduleId matches. Entries that fail to parse
     * are logged and skipped.
     */
    public static boolean hasWorkModule(String module) {
        for (int i = 0; i < Global.MenuData_work.length(); i++) {
            try {
                if (module.equals(Global.MenuData_work.getJSONObject(i).getString("moduleId"))) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
