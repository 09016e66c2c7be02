package com.talvidor.crmv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.TestSupport;
import com.talvidor.crmv.model.ModuleModel;
import com.talvidor.crmv.util.ModuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The module sync after login caches the server's modules and later fetches only changed ones. */
@RunWith(RobolectricTestRunner.class)
public class ModuleSyncTest {

	@Test
	public void loginCachesModulesAndNextLoginFetchesOnlyChangedOnes() throws Exception {
		// signIn waits for the sync to have cached the modules the server lists
		MainActivity main = TestSupport.signIn();
		JSONArray versions = new JSONArray(Global.getSettingString("WCB_MODULE_VERSION"));
		ModuleModel customer = ModuleUtil.getModuleMap().get("customer");
		JSONArray views = cached("customer").getJSONArray("view");
		for (int i = 0; i < views.length(); i++) {
			assertTrue(customer.getView().containsKey(views.getJSONObject(i).getString("viewId").toLowerCase()));
		}
		assertEquals(cached("customer").getJSONArray("operation").length(), customer.getOperation().size());

		// the server has since raised customer's version; contact is unchanged
		for (int i = 0; i < versions.length(); i++) {
			if (versions.getJSONObject(i).getString("moduleId").equals("customer")) {
				versions.getJSONObject(i).put("version", versions.getJSONObject(i).getInt("version") - 1);
			}
		}
		Global.setSettingString("WCB_MODULE_VERSION", versions.toString());
		mark("customer");
		mark("contact");
		main.finish();

		TestSupport.launch();
		main = TestSupport.next(MainActivity.class);
		TestSupport.idleUntil(() -> !cached("customer").has("marker"));
		assertTrue(cached("contact").has("marker"));
		// the screens take the modules from the cache
		TestSupport.tapToolbar(main, "消息");
		TestSupport.next(MessageActivity.class);
	}

	private static JSONObject cached(String module) {
		String s = Global.getSettingString(ModuleUtil.MODULEKEY + module);
		try {
			return s.isEmpty() ? null : new JSONObject(s);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void mark(String module) throws Exception {
		Global.setSettingString(ModuleUtil.MODULEKEY + module, cached(module).put("marker", 1).toString());
	}
}
