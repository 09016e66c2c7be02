/*
 * Image field that shows one picture and keeps its upload results in one of two stores chosen by
 * the field name. For names starting with "extendDocFile", file descriptors live in valuesDoc as
 * JSON objects; for other names, document ids live in values. setValue first calls reset, then
 * fills photos with displayable URLs and loads them into the single BGAImageView; tapping it
 * previews the first URL. upload sends each URL in photos through FileUtil and appends each result
 * to the store matching the name, so it must run after setValue has filled photos and before
 * getValue is read for submission.
 */
package com.talvidor.crmv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPreviewActivity;
import cn.bingoogolapple.photopicker.widget.BGAImageView;

import com.bumptech.glide.Glide;
import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.FileUtil;
import com.talvidor.crmv.util.ValueUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

public class CardField extends BaseField{
    private BGAImageView    mImageView;
    /**
     * Holds numeric ids: docId from setValue or docSeed from an upload.
     */
    private JSONArray       values;//docSeed
    /**
     * Holds JSON objects with name, and orgName and id after upload, used only for "extendDocFile"
     * names.
     */
    private JSONArray       valuesDoc;
    /**
     * URLs to show or upload; setValue skips duplicates.
     */
    private ArrayList<String> photos;
    /**
     * Pending upload handles, cancelled when a new upload starts.
     */
    private ArrayList<Callback.Cancelable> cancelables;
    private int             uploadingNum;
    private WaitDialog      progressDialog;

    public CardField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CardField(FormActivity activity, JSONObject params, boolean readOnly){
        super(activity, params, readOnly);
        init();
    }

    private void init() {
        mImageView = (BGAImageView) findViewById(R.id.field_value);
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first URL is previewed, even when several were loaded.
                if (photos != null && photos.size() > 0) {
                    String url = photos.get(0);
                    activity.startActivity(BGAPhotoPreviewActivity.newIntent(activity, null, url));
                }
            }
        });

        values = new JSONArray();
        valuesDoc = new JSONArray();
        photos = new ArrayList<String>();
        // The arrays and list are created here, after the base constructor, so they are not null
        // once this constructor returns.
        setReadOnly(isReadOnly());
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public void reset() {
        // Replaces the stores rather than clearing them; the image view keeps whatever it last
        // showed.
        setReadOnly(isReadOnly());
        values = new JSONArray();
        valuesDoc = new JSONArray();
        photos = new ArrayList<String>();
    }

    @Override
    public int getRes() {
        return R.layout.widget_cardfield;
    }

    /**
     * 获取值值的数据类型
     *
     * @return int
     */
    public int getValueType() {
        return VALUETYPEOFJSONARRAY;
    }

    /**
     * 获取相应属性的值
     *
     * @return Object
     */
    public Object getValue(boolean onlyRequire) {
        // "extendDocFile" fields return valuesDoc as a JSON string when filled; other fields
        // return the values array itself. Both return a new empty JSONArray when there is nothing.
        if (name.startsWith("extendDocFile")) {
            if (valuesDoc == null || valuesDoc.length() == 0) {
                return new JSONArray();
            } else {
                return valuesDoc.toString();
            }
        } else {
            if (values == null || values.length() == 0) {
                return new JSONArray();
            } else {
                return values;
            }
        }
    }

    /**
     * 必填的情况下，检查是否有值
     *
     * @return boolean 是否可用
     */
    @Override
    public boolean validate() {
        if (isRequired()) {
            // An empty field yields a new empty JSONArray, so the length check below shows the
            // "must not be empty" message and returns false.
            if (ValueUtil.isEmpty(getValue(true))) {
                Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
                return false;
            } else if (getValue(true) instanceof JSONArray) {
                if (((JSONArray) getValue(true)).length() == 0) {
                    Global.showMessage(getLabel() + getContext().getString(R.string.donotbeempty));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 设置新的值，赋值上映射显示
     */
    @Override
    public void setValue(Object value) {
        // Starts from empty stores, so each call replaces, not adds to, earlier values.
        reset();
        if (value instanceof JSONObject) {
            photos.clear();
            JSONObject jsonObject = (JSONObject) value;
            // Objects without both "id" and "name" show nothing; a missing "fileUrl" throws before
            // the id is stored, and the exception is only logged.
            if (jsonObject.has("id") && jsonObject.has("name")) {
                try {
                    String fileUrl = jsonObject.getString("fileUrl");
                    String name = jsonObject.getString("name");
                    long docId = jsonObject.getLong("id");
                    // For fileUrl "files/2" and name "a.png" the URL is "files/2/a.png".
                    String url = fileUrl + "/" + name;
                    values.put(docId);
                    if (!photos.contains(url)) {
                        photos.add(url);
                    }
                    mImageView.setVisibility(VISIBLE);
                    //显示
                    Glide.with(activity).load(url).asBitmap().placeholder(R.mipmap.bga_pp_ic_holder_dark).into(mImageView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (value instanceof String) {
            photos.clear();//重置
            if (name.startsWith("extendDocFile")) {
                String valueString = String.valueOf(value);
                try {
                    // In card mode the string itself is the image URL and nothing goes into
                    // valuesDoc.
                    if (activity.isCard()) {
                        String url = String.valueOf(value);
                        if (!photos.contains(url)) {
                            photos.add(url);
                        }
                        mImageView.setVisibility(VISIBLE);
                        //显示
                        Glide.with(activity).load(url).asBitmap().placeholder(R.mipmap.bga_pp_ic_holder_dark).into(mImageView);
                    } else {
                        // Otherwise the string must be a JSON array of file objects; a parse error
                        // part way keeps entries already added.
                        JSONArray jsonArray = new JSONArray(valueString);
                        JSONObject jsonObject;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            String fileUrl;
                            if (jsonObject.has("fileUrl")) {
                                fileUrl = jsonObject.getString("fileUrl");
                            } else {
                                // Without a fileUrl, Global.FILEURL up to its last "/" is used,
                                // e.g. "a/b/c" becomes "a/b".
                                int index = Global.FILEURL.lastIndexOf("/");
                                fileUrl = Global.FILEURL.substring(0, index);
                            }
                            String name = jsonObject.getString("name");
                            String url = fileUrl + "/" + name;
                            valuesDoc.put(jsonObject);
                            Log.e("图片地址", url);
                            if (!photos.contains(url)) {
                                photos.add(url);
                            }
                            mImageView.setVisibility(VISIBLE);
                            //显示
                            Glide.with(activity).load(url).asBitmap().placeholder(R.mipmap.bga_pp_ic_holder_dark).into(mImageView);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                // A plain URL adds no id to values, so a later upload will send it.
                String photoUrl = String.valueOf(value);
                if (!photos.contains(photoUrl)) {
                    photos.add(photoUrl);
                }
                mImageView.setVisibility(VISIBLE);
                //显示
                Glide.with(activity).load(photoUrl).asBitmap().placeholder(R.mipmap.bga_pp_ic_holder_dark).into(mImageView);
            }
        } else {
            // Any other value, including null, hides the image.
            mImageView.setVisibility(View.GONE);
        }
    }

    public boolean upload(final OnFinishedUploadListener onFinishedUploadListener) {
        // Cancels uploads still running from an earlier call before starting new ones.
        if (cancelables != null && cancelables.size() > 0) {
            for (Callback.Cancelable cancelableT : cancelables) {
                if (!cancelableT.isCancelled()) {
                    cancelableT.cancel();
                }
            }
            cancelables.clear();
        }

        cancelables = new ArrayList<>();

        Callback.Cancelable cancelable;
        if (name.startsWith("extendDocFile")) {
            // Already holding descriptors means nothing is uploaded; the method returns at once.
            if (valuesDoc.length() != 0) {
                return false;
            }

            for (int i = 0; i < photos.size(); i++) {
                String url = photos.get(i);
                //显示
                progressDialog = new WaitDialog(activity, "");
                progressDialog.setCancelable(true);
                progressDialog.show();
                cancelable = FileUtil.uploadFile(activity, url, new HttpCallbackListener() {
                    @Override
                    public void onSuccess(JSONObject result, int resultCode, String resultMessage) {
                        try {
                            String orgName = result.getString("orgName");
                            String serverFile = result.getString("serverFile");

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("orgName", orgName);//名称
                            jsonObject.put("name", serverFile);
                            // The timestamp serves as the id of the new descriptor.
                            jsonObject.put("id", System.currentTimeMillis());//id
                            valuesDoc.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinished() {
                        if (null != progressDialog && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Called once per finished upload, so a caller waiting for all photos has
                        // to count the calls.
                        onFinishedUploadListener.onFinish();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }
                });
                cancelables.add(cancelable);
            }
        } else {
            // Existing ids mean the photos count as uploaded and nothing is sent.
            if (values.length() != 0) {
                return false;
            }

            for (int i = 0; i < photos.size(); i++) {
                String url = photos.get(i);
                //显示
                progressDialog = new WaitDialog(activity, "");
                progressDialog.setCancelable(true);
                progressDialog.show();
                cancelable = FileUtil.uploadFile(activity, url, new HttpCallbackListener() {
                    @Override
                    public void onSuccess(JSONObject result, int resultCode, String resultMessage) {
                        try {
                            // Each successful upload appends its docSeed, in completion order
                            // rather than photo order.
                            long docSeed = result.getLong("docSeed");
                            values.put(docSeed);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFinished() {
                        if (null != progressDialog && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        onFinishedUploadListener.onFinish();
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                    }
                });
                cancelables.add(cancelable);
            }
        }

        // Returned on every path; upload results arrive only through the listener.
        return false;
    }

    /**
     * Callback run when each upload started by upload finishes.
     */
    public interface OnFinishedUploadListener {
        void onFinish();
    }
}
