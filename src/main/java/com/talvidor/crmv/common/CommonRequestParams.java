/*
 * A RequestParams subclass whose constructors all stamp the same user and device headers plus a
 * timestamp query parameter before the caller adds its own parameters. Only the two-argument
 * constructor leaves out the authToken query parameter.
 */
package com.talvidor.crmv.common;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.util.ValueUtil;

import org.json.JSONException;
import org.xutils.http.RequestParams;
import org.xutils.http.app.ParamsBuilder;

public class CommonRequestParams extends RequestParams {
    public CommonRequestParams(String uri) {
        super(uri);
        addCommonParams(false);
    }

    /**
     * 不附加 authToken 查询参数
     *
     * @param uri
     * @param newRequest
     */
    public CommonRequestParams(String uri, boolean newRequest) {
        // Passes true whatever newRequest holds, so this constructor never adds authToken.
        super(uri);
        addCommonParams(true);
    }

    public CommonRequestParams() {
        addCommonParams(false);
    }

    public CommonRequestParams(String uri, ParamsBuilder builder, String[] signs, String[] cachePaths) {
        super(uri, builder, signs, cachePaths);
        addCommonParams(false);
    }


    /**
     * The uid header is added only when Global.EMPLOYEE exists and has userId, and a read failure
     * is just logged and skipped; the token is added only when it is non-empty and newRequest is
     * false.
     */
    private void addCommonParams(boolean newRequest) {
        addHeader("u", "user");
        addHeader("isPhone", "true");
        if (Global.EMPLOYEE != null && Global.EMPLOYEE.has("userId")) {
            try {
                addHeader("uid", Global.EMPLOYEE.getString("userId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!ValueUtil.isEmpty(Global.TOKEN) && !newRequest) {
            addQueryStringParameter("authToken", Global.TOKEN);
        }
        // _dc is the current time in milliseconds, so two otherwise identical requests get
        // different URLs, for example _dc=1234 and then _dc=1250.
        addQueryStringParameter("_dc", System.currentTimeMillis() + "");
    }
}
