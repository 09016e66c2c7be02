package com.talvidor.crmv.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.activity.SignatureActivity;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.FileUtil;
import com.talvidor.crmv.util.UrlUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SignField extends BaseField {
    public static final String KEY_NAME = "name";
    public static final String KEY_ID = "id";
    private ImageView images;
    /**
     * For ordinary fields, index 0 holds {name: local path or file URL} and index 1 holds {id:
     * server id}. getValue posts only the id at index 1.
     */
    private JSONArray values;// name ,id
    /**
     * For extendDocFile fields, index 0 holds a local pick or an upload result. Entries parsed
     * from a JSON array string are appended after whatever is already there.
     */
    private JSONArray valuesDoc;
    /**
     * Count of uploads still pending. upload resets it to 1, success decrements it, and
     * cancellation sets it to -1. onFinished notifies the listener only when it is exactly 0.
     */
    private int uploadingNum = 1;
    /**
     * Handles of the uploads started by the last upload call; the next call cancels any that are
     * still running.
     */
    private List<Callback.Cancelable> cancelables;
    /**
     * true while the stored image is a local file that upload must send. A file path in setValue
     * sets it true; a server value loaded in setValue or a successful upload sets it false.
     */
    private boolean flag = true;

    public SignField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SignField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SignField(FormActivity activity, JSONObject params, boolean isReadOnly) {
        super(activity, params, isReadOnly);
        init();
    }

    private void init() {
        images = (ImageView) this.findViewById(R.id.field_value);
        values = new JSONArray();
        valuesDoc = new JSONArray();
        this.setReadOnly(readOnly);
        if (!readOnly) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isReadOnly()) {
                        toSelect();
                    }
                }
            });
        }

        ImageView arrow = (ImageView) this.findViewById(R.id.select);
        if (isReadOnly()) {
            arrow.setVisibility(GONE);
        }
    }

    /**
     * Stores this field as toSetField before starting SignatureActivity with request code
     * RC_SIGN_PHOTO.
     */
    private void toSelect() {
        activity.toSetField = this;
        Intent chooseIntent = new Intent(activity, SignatureActivity.class);
        activity.startActivityForResult(chooseIntent, FormActivity.RC_SIGN_PHOTO);
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public int getRes() {
        return R.layout.widget_signfield;
    }

    @Override
    public void reset() {
    }

    @Override
    public Object getValue(boolean isPost) {
        if (name.startsWith("extendDocFile")) {
            if (valuesDoc == null || valuesDoc.length() == 0) {
                return new JSONArray();
            }
            return valuesDoc.toString();
        } else {
            if (values == null || values.length() == 0) {
                return new JSONArray();
            }
            JSONArray array = new JSONArray();
            if (values.length() == 2) {
                try {
                    array.put(0, values.getJSONObject(1).getString(KEY_ID));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return array;
        }
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof String) {
            if (name.startsWith("extendDocFile")) {
                try {
                    ImageOptions imageOptions = new ImageOptions.Builder()
                            .setImageScaleType(ImageView.ScaleType.FIT_XY)
                            .setRadius(DensityUtil.dip2px(5))
                            .build();
                    String s = String.valueOf(value);
                    Log.e("ssss",s);
                    if (s.startsWith("file://")) {
                        images.setVisibility(VISIBLE);
                        x.image().bind(images, value.toString(), imageOptions);

                        JSONObject add = new JSONObject();
                        add.put(KEY_NAME,value.toString().replace("file://", ""));
                        if(values == null){
                            values = new JSONArray();
                        }
                        valuesDoc.put(0,add);
                        flag = true;
                    }else {
                        // Any other string must be a JSON array of stored files. Each entry is
                        // appended to valuesDoc and bound in turn to the single ImageView, and
                        // flag is cleared so upload skips them.
                        JSONArray jsonArray = new JSONArray(s);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            String fileUrl;
                            if (object.has("fileUrl")){
                                fileUrl = object.getString("fileUrl");
                            }else{
                                // Without fileUrl, the base is Global.FILEURL cut before its last
                                // '/'. Example: "srv/files/get" becomes "srv/files", and name
                                // "a.png" then gives "srv/files/a.png". If FILEURL ends with '/',
                                // only that slash is dropped.
                                int lastIndexOf = Global.FILEURL.lastIndexOf("/");
                                fileUrl = Global.FILEURL.substring(0, lastIndexOf);
                            }
                            String fileNameUrl = fileUrl+"/"+object.getString("name");
                            valuesDoc.put(object);
                            if (!fileNameUrl.isEmpty()) {
                                images.setVisibility(VISIBLE);
                            }
                            x.image().bind(images, fileNameUrl, imageOptions);
                            flag = false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ImageOptions imageOptions = new ImageOptions.Builder()
                            .setImageScaleType(ImageView.ScaleType.FIT_XY)
                            .setRadius(DensityUtil.dip2px(5))
                            .build();
                    images.setVisibility(VISIBLE);
                    x.image().bind(images, value.toString(), imageOptions);
                    
                    JSONObject add = new JSONObject();
                    add.put(KEY_NAME,value.toString().replace("file://", ""));
                    if(values == null){
                        values = new JSONArray();
                    }
                    values.put(0,add);
                    flag = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (value instanceof JSONObject) {
            // A JSONObject is a file already on the server. Its name is turned into a URL by
            // UrlUtil.getFileUrl, and both the URL and the id are stored, with flag cleared so
            // upload skips it. A missing id throws after the image is bound but before values is
            // changed.
            JSONObject ob = (JSONObject) value;
            if (ob.has(KEY_NAME)) {
                try {
                    String fileNameUrl = UrlUtil.getFileUrl(ob.getString(KEY_NAME));
                    if (!fileNameUrl.isEmpty()) {
                        ImageOptions imageOptions = new ImageOptions.Builder()
                                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                                .setRadius(DensityUtil.dip2px(5))
                                .build();
                        images.setVisibility(VISIBLE);
                        x.image().bind(images, fileNameUrl, imageOptions);
                        JSONObject add = new JSONObject();
                        add.put(KEY_NAME, fileNameUrl);
                        JSONObject object = new JSONObject();
                        object.put(KEY_ID, ob.getString(KEY_ID));
                        if (values == null) {
                            values = new JSONArray();
                        }
                        values.put(0,add);
                        values.put(1, object);
                        flag = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Starts at most one upload and returns whether one is pending. When nothing needs sending, it
     * returns false and the listener is not called. Earlier uploads are cancelled first, so only
     * the newest request's callbacks work on a count that was never cancelled.
     */
    public boolean upload(final OnFinishedUploadListener listener) {
        if (cancelables != null && cancelables.size() > 0) {
            for (Callback.Cancelable cancelable : cancelables) {
                if (!cancelable.isCancelled()) {
                    cancelable.cancel();
                }
            }
            cancelables.clear();
        }
        cancelables = new ArrayList<>();
        // Set to 1 for the single file this call may send; the else branches set it to 0 so the
        // return value reports nothing pending.
        uploadingNum = 1;
        if (name.startsWith("extendDocFile")){
            // Only a local pick (flag true) is sent; a value loaded from the server is left as it
            // is.
            if (flag && valuesDoc.length() > 0) {
                try {
                    JSONObject jsonObject = valuesDoc.getJSONObject(0);
                    final String path = jsonObject.getString("name");
                    // Uploads the local path from valuesDoc[0].name through FileUtil.uploadFile
                    // and keeps the returned handle for cancellation.
                    Callback.Cancelable cancelable = FileUtil.uploadFile(activity, path, new HttpCallbackListener() {
                        @Override
                        public void onSuccess(JSONObject obj, int pagenum, String pagesize) {
                            try {
                                String orgName = obj.getString("orgName");
                                String serverFile = obj.getString("serverFile");
                                JSONObject jo = new JSONObject();
                                jo.put(KEY_NAME, orgName);
                                jo.put(KEY_NAME, serverFile);
                                jo.put(KEY_ID, System.currentTimeMillis());
                                // The server reply replaces the local entry at index 0, with the
                                // current time in milliseconds as its id.
                                valuesDoc.put(0, jo);
                                // Going from 1 to 0 lets onFinished call the listener. onError
                                // leaves the count at 1, so after a failed upload the listener is
                                // not called.
                                uploadingNum--;
                                flag = false;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int errorType, String result) {
                            Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException e) {
                            // -1 keeps a cancelled upload from reaching the 0 check in onFinished.
                            uploadingNum = -1;
                        }

                        @Override
                        public void onFinished() {
                            if (uploadingNum == 0) {
                                listener.onFinish();
                            }
                        }
                    });
                    cancelables.add(cancelable);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                uploadingNum = 0;
            }
        }else{
            // Ordinary fields send values[0].name and store the server's docSeed as values[1].id,
            // which getValue then posts.
            if (flag && values.length() > 0) {
                try {
                    JSONObject jsonObject = values.getJSONObject(0);
                    final String path = jsonObject.getString("name");
                    Callback.Cancelable cancelable = FileUtil.uploadFile(activity, path, new HttpCallbackListener() {
                        @Override
                        public void onSuccess(JSONObject obj, int pagenum, String pagesize) {
                            try {
                                long docSeed = obj.getLong("docSeed");
                                JSONObject jo = new JSONObject();
                                jo.put(KEY_ID, docSeed);
                                values.put(1, jo);
                                uploadingNum--;
                                flag = false;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(int errorType, String result) {
                            Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCancelled(Callback.CancelledException e) {
                            uploadingNum = -1;
                        }

                        @Override
                        public void onFinished() {
                            if (uploadingNum == 0) {
                                listener.onFinish();
                            }
                        }
                    });
                    cancelables.add(cancelable);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                uploadingNum = 0;
            }
        }
        // True while the started upload's count is still nonzero; false when neither branch had a
        // local file to send.
        return uploadingNum != 0;
    }

    @Override
    public boolean validate() {
        if (isRequired()) {
            if (ValueUtil.isEmpty(getValue(true))) {
                Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
                return false;
            }
            if (getValue(true) instanceof JSONArray) {
                if (((JSONArray) getValue(true)).length() == 0) {
                    Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int getValueType() {
        return VALUETYPEOFJSONARRAY;
    }

    /**
     * Notified by upload once its one pending upload has succeeded.
     */
    public interface OnFinishedUploadListener {
        void onFinish();
    }
}
