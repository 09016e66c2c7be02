/*
 * Uploads one local file as a multipart POST field named file to the uploadFile endpoint; the
 * returned Cancelable can stop the upload, and results reach the listener with request code 0.
 */
package com.talvidor.crmv.util;

import android.content.Context;

import com.talvidor.crmv.common.CommonHttpCallback;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 文件上传
 */
public class FileUtil {

    /**
     * 上传一个本地文件，服务器返回（docSeed / orgName / serverFile）交给 listener
     */
    public static Callback.Cancelable uploadFile(Context context, String path, HttpCallbackListener listener) {
        CommonRequestParams params = new CommonRequestParams(UrlUtil.getUrl("uploadFile"));
        params.setMultipart(true);
        params.addBodyParameter("file", new File(path));
        return x.http().post(params, CommonHttpCallback.getCallback(listener, 0));
    }
}
