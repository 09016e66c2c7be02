/*
 * Runs a form field that shows a grid of photos or files, lets the user add items by camera or
 * picker, preview, edit or delete them, and uploads new items before the form reads the value.
 * Fields whose name starts with extendDocFile keep whole JSON file objects in valuesDoc; all other
 * fields keep numeric ids in values. In both cases mEntryUrls holds each entry's URL in the same
 * order, and mLoadPhoto lists the URLs that already have an entry. setValue fills this state from
 * server data, upload sends the grid items that lack an entry and calls a listener when every item
 * is accounted for, and getValue returns the entries. Activities are started through the
 * FormActivity, which is first told through toSetField which field the result belongs to;
 * progressDialog is shared by uploads and file downloads.
 */
package com.talvidor.crmv.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.FormActivity;
import com.talvidor.crmv.common.CommonRequestParams;
import com.talvidor.crmv.listener.HttpCallbackListener;
import com.talvidor.crmv.util.FileUtil;
import com.talvidor.crmv.util.ValueUtil;
import com.talvidor.crmv.widget.view.ActionSheetDialog;
import com.xinlan.imageeditlibrary.editimage.EditImageActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.x;

/**
 * 图片选择和编辑组件
 */
public class PhotoFieldL extends BaseField implements MySortableNinePhotoLayout.Delegate {
    /**
     * Request codes this field passes to the form's startActivityForResult: the choose code for
     * the picker, the preview code for the viewer, the take code for the camera and the edit code
     * for the image editor; Android hands each one back to the activity with its result.
     */
    public static final int REQUEST_CODE_CHOOSE_PHOTO = 100;
    public static final int REQUEST_CODE_PHOTO_PREVIEW = 200;
    public static final int REQUEST_CODE_TAKE_PHOTO = 300;
    public static final int REQUEST_CODE_EDIT_PHOTO = 400;
    public static final String KEY_IMAGE = "image";
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    /**
     * The grid bound to R.id.field_value. Its data list, read through getData, is the set of items
     * that are shown and uploaded.
     */
    public MySortableNinePhotoLayout mPhotosSnpl;
    /**
     * Set by createImageFile to the absolute path of the file the camera is asked to write to; it
     * is public so code outside this class can read it.
     */
    public String mCurrentPhotoPath;
    /**
     * Used, in step with mEntryUrls, only by fields whose name does not start with extendDocFile.
     */
    private JSONArray values;//保存的是id
    /**
     * Used only by extendDocFile fields. Each entry is a JSON object carrying at least a name.
     */
    private JSONArray valuesDoc;//保存的是文件对象
    /**
     * Display list that setValue hands to the grid; a URL that occurs more than once is added only
     * once.
     */
    private ArrayList<String> photos;//保存的是地址
    /**
     * Also receives each URL whose upload succeeded, so later upload calls skip it; delete and the
     * edit runnable take it out again.
     */
    private ArrayList<String> mLoadPhoto;//从服务器加载过来的图片
    /**
     * The URL of the item that each entry of values or valuesDoc belongs to, in the same order.
     */
    private ArrayList<String> mEntryUrls = new ArrayList<>();
    /**
     * Shared by upload and by the file download in onClickNinePhotoItem. Each of them replaces the
     * previous instance, and the callbacks dismiss whichever dialog the field holds at that
     * moment.
     */
    public ProgressDialog progressDialog;
    /**
     * Number of items accounted for in the current upload batch: items that already have an entry
     * plus successful uploads. The cancel callback sets it to -1 for the current batch.
     */
    private int uploadingNum;
    /**
     * Handles for the requests of the current batch. upload cancels all of them and replaces the
     * list at the start of every call.
     */
    private List<Callback.Cancelable> cancelables;

    /**
     * Position of the item last sent to the editor; it stays -1 until setImagePath runs.
     */
    private int position = -1;
    private ArrayList<String> models = new ArrayList<>();
    /**
     * Drops the entry of the item last sent to the editor; the form runs it when the edited photo
     * comes back.
     */
    public Runnable onEdited;

    /**
     * upload does not call this when the grid is empty or when every item already has an entry,
     * and onError does not call it either.
     */
    public interface OnFinishedUploadListener {
        void onFinish();
    }

    /**
     * The view-inflation constructors do not run init, so on this path mPhotosSnpl and the value
     * lists stay null.
     */
    public PhotoFieldL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PhotoFieldL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs init after the super constructor, because init reads activity and the read-only flag.
     */
    public PhotoFieldL(FormActivity activity, JSONObject params, boolean readOnly) {
        super(activity, params, readOnly);
        this.init();
    }

    private void init() {
        this.mPhotosSnpl = (MySortableNinePhotoLayout) findViewById(R.id.field_value);
        // A read-only grid gets no plus tile. An editable grid shows the plus tile with the add
        // button image.
        if (this.isReadOnly()) {
            this.mPhotosSnpl.setIsPlusSwitchOpened(false);
            this.mPhotosSnpl.setIsReadOnly(true);
        } else {
            this.mPhotosSnpl.setIsReadOnly(false);
            this.mPhotosSnpl.setIsPlusSwitchOpened(true);
            this.mPhotosSnpl.setPlusDrawableResId(R.mipmap.addbtn);
        }
        // Sorting is turned off, so items cannot be dragged into a new order.
        this.mPhotosSnpl.setIsSortable(false);
        // The layout reports add, delete and item taps back to this field's Delegate methods.
        this.mPhotosSnpl.setDelegate(this);
        this.mPhotosSnpl.init(this.activity);
        // Starts with empty entry and URL lists; mEntryUrls is already created at its declaration.
        this.values = new JSONArray();
        this.valuesDoc = new JSONArray();
        this.mLoadPhoto = new ArrayList<>();
        this.photos = new ArrayList<>();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Only stores the flag. The plus tile and the read-only mode that init set on the grid are
        // not changed.
        this.readOnly = readOnly;
    }

    @Override
    public void reset() {
        // Re-applies the current flag, then drops all entries and URL lists. The grid's own data
        // is not touched here.
        this.setReadOnly(this.isReadOnly());
        this.values = new JSONArray();
        this.valuesDoc = new JSONArray();
        this.photos = new ArrayList<>();
        this.mLoadPhoto = new ArrayList<>();
        this.mEntryUrls = new ArrayList<>();
    }

    @Override
    public Object getValue(boolean isForm) {
        // extendDocFile fields return their file objects as JSON text, and other fields return the
        // id array itself. With no entries, both return a new empty JSONArray, which validate
        // checks for.
        if (this.name.startsWith("extendDocFile")) {
            if (this.valuesDoc == null || this.valuesDoc.length() == 0)
                return new JSONArray();
            else {
                return this.valuesDoc.toString();
            }
        } else {
            if (this.values == null || this.values.length() == 0)
                return new JSONArray();
            else
                return this.values;
        }
    }

    @Override
    public void setValue(Object value) {
        // Clears all entries first, so each call replaces the field's contents instead of adding
        // to them.
        this.reset();
        String docName = "";
        String fileUrl = "";
        // Each element adds one id to values and one URL to mEntryUrls, which keeps the two
        // aligned even for duplicates, while photos and mLoadPhoto hold each URL only once.
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (array.length() == 0) {
                this.mPhotosSnpl.setData(null);
            } else {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject object = array.getJSONObject(i);
                        if (object.has("fileUrl")) {
                            fileUrl = object.getString("fileUrl");
                        } else {
                            // Without fileUrl, the base is Global.FILEURL cut before its last
                            // slash. For example, a FILEURL of "h/files/get" and a name of "a.png"
                            // give the URL "h/files/a.png".
                            int index = Global.FILEURL.lastIndexOf("/");
                            fileUrl = Global.FILEURL.substring(0, index);
                        }
                        // If name or id is missing, a JSONException skips only this element, and
                        // no entry is added for it.
                        docName = object.getString("name");
                        long tmp = object.getLong("id");
                        fileUrl = fileUrl + "/" + docName;
                        this.values.put(tmp);
                        this.mEntryUrls.add(fileUrl);
                        Log.e("图片地址", fileUrl);
                        if (!(this.photos.contains(fileUrl))) {
                            this.photos.add(fileUrl);
                        }
                        if (!(this.mLoadPhoto.contains(fileUrl))) {
                            this.mLoadPhoto.add(fileUrl);
                        }
                        // The grid is refreshed after every element, so at the end it shows every
                        // URL read so far.
                        this.mPhotosSnpl.setData(this.photos);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (value instanceof JSONObject) {
            // A single object is used only when it has both id and name. Unlike the array branch,
            // it also needs a fileUrl key; without one, getString throws and nothing is added.
            if (((JSONObject) value).has("id") && ((JSONObject) value).has("name")) {
                JSONObject object = (JSONObject) value;
                try {
                    fileUrl = object.getString("fileUrl");
                    docName = object.getString("name");
                    long tmp = object.getLong("id");
                    fileUrl = fileUrl + "/" + docName;
                    this.values.put(tmp);
                    this.mEntryUrls.add(fileUrl);
                    if (!(this.photos.contains(fileUrl))) {
                        this.photos.add(fileUrl);
                    }
                    if (!(this.mLoadPhoto.contains(fileUrl))) {
                        this.mLoadPhoto.add(fileUrl);
                    }
                    this.mPhotosSnpl.setData(this.photos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // 字符串形式的文件列表
            JSONArray array = null;
            try {
                String text = String.valueOf(value);
                // Text that is empty or "[]" returns at once and leaves the grid as it was. Any
                // other text is parsed as a JSON array of file objects.
                if (ValueUtil.isEmpty(text) || "[]".equals(text)) {
                    return;
                }
                array = new JSONArray(text);

                if (array.length() == 0) {
                    this.mPhotosSnpl.setData(null);
                } else {
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject object = array.getJSONObject(i);
                            if (object.has("fileUrl")) {
                                fileUrl = object.getString("fileUrl");
                            } else {
                                int index = Global.FILEURL.lastIndexOf("/");
                                fileUrl = Global.FILEURL.substring(0, index);
                            }
                            docName = object.getString("name");
                            fileUrl = fileUrl + "/" + docName;
                            // Here the whole object is kept in valuesDoc instead of an id, which
                            // matches what getValue returns for extendDocFile fields.
                            this.valuesDoc.put(object);
                            this.mEntryUrls.add(fileUrl);
                            Log.e("图片地址", fileUrl);
                            if (!(this.photos.contains(fileUrl))) {
                                this.photos.add(fileUrl);
                            }
                            if (!(this.mLoadPhoto.contains(fileUrl))) {
                                this.mLoadPhoto.add(fileUrl);
                            }
                            this.mPhotosSnpl.setData(this.photos);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e1) {
                // Text that cannot be parsed is only logged, and the field stays as reset left it.
                e1.printStackTrace();
            }


        }





    }

    @Override
    public boolean validate() {
        // Only required fields are checked. The message is the field label followed by the
        // not-empty string. The second test covers an empty JSONArray result on its own.
        if (this.isRequired()) {
            if (ValueUtil.isEmpty(this.getValue(true))) {
                Global.showMessage(this.getLabel() + this.getContext().getString(R.string.donotbeempty));
                return false;
            } else if (this.getValue(true) instanceof JSONArray && ((JSONArray) this.getValue(true)).length() == 0) {
                Global.showMessage(this.getLabel() + this.getContext().getString(R.string.donotbeempty));
                return false;
            }
        }
        return true;
    }

    public boolean upload(final OnFinishedUploadListener listener) {
        // Requests still running from an earlier call are cancelled, and their list is emptied,
        // before a new batch starts.
        if (this.cancelables != null && this.cancelables.size() > 0) {
            for (Callback.Cancelable cancelable : cancelables) {
                if (!cancelable.isCancelled()) {
                    cancelable.cancel();
                }
            }
            cancelables.clear();
        }
        this.uploadingNum = 0;
        this.cancelables = new ArrayList<>();
        // Captured so each callback can tell whether its batch is still the current one. An older
        // batch's list is a different object, so a late onCancelled from that batch leaves the new
        // count alone.
        final List<Callback.Cancelable> batchCancelables = this.cancelables;
        // An empty grid clears all entries and returns false without calling the listener.
        if (this.getData().size() == 0) {
            this.values = new JSONArray();
            this.valuesDoc = new JSONArray();
            this.mEntryUrls = new ArrayList<>();
            return false;
        } else {
            if (this.name.startsWith("extendDocFile")) {
                // Nothing starts when the number of entries already equals the grid's item count;
                // upload then returns false. For example, three items with one entry start the
                // dialog and send up to two uploads.
                if (this.valuesDoc.length() != this.getData().size()) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setTitle("上传图片中。。。");
                    // Touching outside does not close the dialog, but the key listener below still
                    // lets Back hide it.
                    progressDialog.setCancelable(false);

                    // Back only hides the dialog and returns false. No request is cancelled, so
                    // uploads go on and the listener can still fire.
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                            return false;
                        }
                    });
                    progressDialog.show();
                    for (int i = 0; i < this.getData().size(); i++) {
                        try {
                            String url = (String) this.getData().get(i);
                            // Items in mLoadPhoto came from the server through setValue or were
                            // uploaded earlier, and already have an entry, so they are counted
                            // without uploading. If
                            // every item is of this kind, the listener fires here, before upload
                            // returns.
                            if (this.mLoadPhoto.contains(url)) {
                                this.uploadingNum++;
                                if (this.uploadingNum == this.getData().size()) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    listener.onFinish();
                                }
                            } else {
                                // Each URL that has no entry yet is sent with FileUtil.uploadFile,
                                // and the returned handle is kept so a later upload call can
                                // cancel it.
                                final String finalUrl = url;
                                HttpCallbackListener callback = new HttpCallbackListener() {

                                    @Override
                                    public void onSuccess(JSONObject map, int requestId, String method) {
                                        try {
                                            // The reply's orgName and serverFile become a new
                                            // entry whose id is the current time in milliseconds.
                                            // The URL is recorded both as the entry's URL and as
                                            // loaded, so later calls skip it.
                                            String orgName = map.getString("orgName");
                                            String serverFile = map.getString("serverFile");
                                            JSONObject obj = new JSONObject();
                                            obj.put("orgName", orgName);
                                            obj.put("name", serverFile);
                                            obj.put("id", System.currentTimeMillis());

                                            valuesDoc.put(obj);
                                            mEntryUrls.add(finalUrl);
                                            mLoadPhoto.add(finalUrl);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // This decrement cancels the increment below. A reply
                                            // without these keys therefore leaves the count short,
                                            // and the listener does not fire for this batch.
                                            uploadingNum--;
                                        }
                                        uploadingNum++;
                                    }

                                    @Override
                                    public void onError(int statusCode, String message) {
                                        // Only tells the user and hides the dialog. The count is
                                        // not raised, so it stays below the total unless items are
                                        // removed from the grid meanwhile.
                                        Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onCancelled(Callback.CancelledException cex) {
                                        if (batchCancelables == PhotoFieldL.this.cancelables) {
                                            // -1 keeps this batch's count away from the item
                                            // total.
                                            uploadingNum = -1;
                                        }
                                    }

                                    @Override
                                    public void onFinished() {
                                        // getData is read again here, so the total is the grid's
                                        // item count at the moment the request finishes. For
                                        // example, three items, one already loaded and two
                                        // uploaded with success, reach a count of 3, and the
                                        // listener runs.
                                        if (uploadingNum == getData().size()) {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            listener.onFinish();
                                        }
                                    }
                                };
                                Callback.Cancelable cancelable = FileUtil.uploadFile(this.activity, finalUrl, callback);
                                this.cancelables.add(cancelable);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Computed right after the requests start, so it is true while any item still
                // lacks an entry; completion is then reported through the listener.
                return this.valuesDoc.length() != this.getData().size() ? true : false;
            } else {
                // Same flow as the extendDocFile branch, but entries are ids kept in values, and
                // the dialog keeps its default cancel behaviour.
                if (this.values.length() != this.getData().size()) {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setTitle("上传图片中。。。");
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                            return false;
                        }
                    });
                    progressDialog.show();
                    for (int i = 0; i < this.getData().size(); i++) {


                        try {
                            String url = (String) this.getData().get(i);
                            if (this.mLoadPhoto.contains(url)) {
                                this.uploadingNum++;
                                if (this.uploadingNum == this.getData().size()) {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    listener.onFinish();
                                }
                            } else {
                                final String finalUrl = url;
                                HttpCallbackListener callback = new HttpCallbackListener() {

                                    @Override
                                    public void onSuccess(JSONObject map, int requestId, String method) {
                                        try {
                                            // The reply's docSeed becomes the new entry's id.
                                            long docSeed = map.getLong("docSeed");
                                            values.put(docSeed);
                                            mEntryUrls.add(finalUrl);
                                            mLoadPhoto.add(finalUrl);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            uploadingNum--;
                                        }
                                        uploadingNum++;
                                    }

                                    @Override
                                    public void onError(int statusCode, String message) {
                                        Toast.makeText(x.app(), x.app().getString(R.string.toast_photoupload_error), Toast.LENGTH_SHORT).show();
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    }

                                    @Override
                                    public void onCancelled(Callback.CancelledException cex) {
                                        if (batchCancelables == PhotoFieldL.this.cancelables) {
                                            uploadingNum = -1;
                                        }
                                    }

                                    @Override
                                    public void onFinished() {
                                        if (uploadingNum == getData().size()) {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            listener.onFinish();
                                        }
                                    }
                                };
                                Callback.Cancelable cancelable = FileUtil.uploadFile(this.activity, finalUrl, callback);
                                this.cancelables.add(cancelable);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
                return this.values.length() != this.getData().size() ? true : false;
            }
        }
    }

    @Override
    public void onClickAddNinePhotoItem(MySortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models) {
        // toSetField is set before anything is launched, so the form knows which field the result
        // belongs to. This happens even for a read-only field.
        this.activity.toSetField = this;
        if (!isReadOnly()) {
            if (this.params.has("byCamera")) {
                try {
                    // A true byCamera opens the camera. A false value, or no byCamera key at all,
                    // opens the multi-photo picker.
                    if (this.params.getBoolean("byCamera")) {
                        try {
                            activity.startActivityForResult(getTakePictureIntent(), REQUEST_CODE_TAKE_PHOTO);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        choicePhotoWrapper();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                choicePhotoWrapper();
            }
        }
    }

    public Intent getTakePictureIntent() throws IOException {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            photoFile = createImageFile();
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera writes the full-size image to this file: URI instead of returning
                // only a thumbnail.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            }
        }
        return takePictureIntent;
    }

    private File createImageFile() throws IOException {
        // The file goes in a crmv/IMAGES folder on external storage. File.createTempFile throws
        // IOException if it cannot create the file there.
        File storageDirectory = new File(
                Environment.getExternalStorageDirectory(),
                "/crmv/IMAGES");

        // Create an image file name
        String imageFileName = "PNG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        // createTempFile puts random characters between the timestamped prefix and ".png", so two
        // shots in the same second get different names.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".png",         /* suffix */
                storageDirectory      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;

    }

    @Override
    public void onClickDeleteNinePhotoItem(MySortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        // The entry recorded for the deleted item's URL is dropped, and later entries keep their
        // order.
        this.mPhotosSnpl.removeItem(position);
        // With mEntryUrls [u1, u2, u3] and u2 deleted, entry is 1, and the copy below keeps
        // entries 0 and 2. If the URL has no entry, entry is -1 and every entry is kept.
        int entry = this.mEntryUrls.indexOf(model);
        if (entry >= 0) {
            this.mEntryUrls.remove(entry);
        }
        // Because model is a String, the remove(Object) overload is chosen, so this drops the URL
        // itself and not an index.
        this.mLoadPhoto.remove(model);
        // The kept entries are copied into a new array, which then replaces the old one.
        JSONArray temp = new JSONArray();
        if (this.name.startsWith("extendDocFile")) {
            for (int i = 0; i < this.valuesDoc.length(); i++) {
                if (i != entry) {
                    try {
                        temp.put(this.valuesDoc.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            this.valuesDoc = temp;
        } else {
            for (int i = 0; i < this.values.length(); i++) {
                if (i != entry) {
                    try {
                        temp.put(this.values.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            this.values = temp;
        }
    }

    @Override
    public void onClickNinePhotoItem(MySortableNinePhotoLayout sortableNinePhotoLayout, View view, final int position, final String model, final ArrayList<String> models) {
        // The type is the text after the last dot. "h/a.JPG" gives "JPG", which does not match
        // because the test is case-sensitive, and a model with no dot yields the whole string.
        String[] tmp = model.split("\\.");
        String ty = tmp[tmp.length - 1];
        if (ty.equals("png") || ty.equals("jpg")) {
            if (isReadOnly()) {
                // Read-only fields only preview, starting at the tapped item.
                activity.startActivityForResult(BGAPhotoPickerPreviewActivity.newIntent(activity, mPhotosSnpl.getMaxItemCount(), models, models, position, false), REQUEST_CODE_PHOTO_PREVIEW);
            } else {
                if (this.params.has("isEditor")) {
                    try {
                        // A true isEditor shows a sheet with a view choice and an edit choice. A
                        // false value or no key goes straight to the preview.
                        if (this.params.getBoolean("isEditor")) {
                            new ActionSheetDialog(activity)
                                    .builder()
                                    .setCancelable(true)
                                    .setCanceledOnTouchOutside(true)
                                    .addSheetItem("查看照片", ActionSheetDialog.SheetItemColor.Blue,
                                            new ActionSheetDialog.OnSheetItemClickListener() {
                                                @Override
                                                public void onClick(int which) {
                                                    activity.startActivityForResult(BGAPhotoPickerPreviewActivity.newIntent(activity, mPhotosSnpl.getMaxItemCount(), models, models, position, false), REQUEST_CODE_PHOTO_PREVIEW);
                                                }
                                            })
                                    .addSheetItem("编辑照片", ActionSheetDialog.SheetItemColor.Blue,
                                            new ActionSheetDialog.OnSheetItemClickListener() {
                                                @Override
                                                public void onClick(int which) {
                                                    // The editor's output file is made in the images
                                                    // folder. If it cannot be created, the method
                                                    // returns before anything is launched.
                                                    File vFile = new File(Environment.getExternalStorageDirectory(), "/crmv/IMAGES");
                                                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                                    String imageFileName = "JPEG_" + timeStamp + "_";
                                                    File imgFile = null;
                                                    try {
                                                        imgFile = File.createTempFile(
                                                                imageFileName,  /* prefix */
                                                                ".jpg",         /* suffix */
                                                                vFile      /* directory */
                                                        );
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                        return;
                                                    }
                                                    // Set again here because this choice runs later,
                                                    // after other fields may have taken toSetField.
                                                    activity.toSetField = PhotoFieldL.this;

                                                    final Intent intent = new Intent(activity, EditImageActivity.class);
                                                    // The editor reads the item to edit from file_path
                                                    // and writes to the file given in extra_output.
                                                    intent.putExtra("file_path", model);
                                                    // Stores the grid list and the tapped position so
                                                    // getImageList and getImagePosition can report them
                                                    // after the editor returns.
                                                    setImagePath(models, position);//传递数据
                                                    // 编辑后的图片作为新图片上传，移除原图片的值
                                                    // The form runs this only when the edited photo
                                                    // comes back, so backing out of the editor keeps
                                                    // the photo's stored value.
                                                    onEdited = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            JSONArray temp = new JSONArray();
                                                            // The entry is looked up by URL when the runnable
                                                            // runs, so entries added or removed after the sheet
                                                            // was shown are accounted for.
                                                            int entry = PhotoFieldL.this.mEntryUrls.indexOf(model);
                                                            if (entry >= 0) {
                                                                PhotoFieldL.this.mEntryUrls.remove(entry);
                                                            }
                                                            PhotoFieldL.this.mLoadPhoto.remove(model);
                                                            // This uses the same URL-based removal as
                                                            // onClickDeleteNinePhotoItem; the form then shows
                                                            // the edited photo in the item's place.
                                                            if (PhotoFieldL.this.name.startsWith("extendDocFile")) {
                                                                for (int i = 0; i < PhotoFieldL.this.valuesDoc.length(); i++) {
                                                                    if (i != entry) {
                                                                        try {
                                                                            temp.put(PhotoFieldL.this.valuesDoc.get(i));
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                                PhotoFieldL.this.valuesDoc = temp;
                                                            } else {
                                                                for (int i = 0; i < PhotoFieldL.this.values.length(); i++) {
                                                                    if (i != entry) {
                                                                        try {
                                                                            temp.put(PhotoFieldL.this.values.get(i));
                                                                        } catch (JSONException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                }
                                                                PhotoFieldL.this.values = temp;
                                                            }
                                                        }
                                                    };
                                                    // The new temp file, not the item's URL, receives
                                                    // the edited image.
                                                    intent.putExtra("extra_output", imgFile.getAbsolutePath());
                                                    activity.startActivityForResult(intent, REQUEST_CODE_EDIT_PHOTO);
                                                }
                                            })


                                    .show();


                        } else {
                            activity.startActivityForResult(BGAPhotoPickerPreviewActivity.newIntent(activity, mPhotosSnpl.getMaxItemCount(), models, models, position, false), REQUEST_CODE_PHOTO_PREVIEW);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without an isEditor key, an editable field previews just like a read-only
                    // one.
                    activity.startActivityForResult(BGAPhotoPickerPreviewActivity.newIntent(activity, mPhotosSnpl.getMaxItemCount(), models, models, position, false), REQUEST_CODE_PHOTO_PREVIEW);
                }
            }
        } else {
            // 非图片文件：本地已有则直接打开，否则先下载
            final String localpath = Global.ROOTDIRETORY + "/crmv/" + model;
            final String foundMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ty.toLowerCase());
            final String mime = foundMime != null ? foundMime : "*/*";
            File vFilea = new File(localpath);
            // If the path resolves outside the crmv folder, for example through ".." parts, the
            // tap does nothing.
            if (!isInsideFolder(new File(Global.ROOTDIRETORY + "/crmv/"), vFilea)) {
                return;
            }
            // A file already stored locally is opened at once, with no download.
            if (vFilea.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The file is opened with the type that matches its extension.
                intent.setDataAndType(Uri.fromFile(new File(localpath)), mime);
                activity.startActivity(intent);
            } else {
                // The file is fetched from model into localpath, and a partial file is resumed.
                // Apart from onStarted and onLoading, the callbacks are empty, so a failed
                // download leaves the dialog as it is.
                CommonRequestParams params = new CommonRequestParams(model);
                params.setAutoResume(true);
                params.setSaveFilePath(localpath);
                x.http().get(params, new Callback.ProgressCallback<File>() {
                    @Override
                    public void onSuccess(File result) {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public void onWaiting() {
                    }

                    @Override
                    public void onStarted() {
                        // Replaces the shared progressDialog with a horizontal bar that runs from
                        // 0 to 100.
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setTitle("下载文件");
                        progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        progressDialog.setMax(100);
                        progressDialog.setButton("点击打开", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The button opens the file only when the bar has reached 100.
                                // Before that, a tap opens nothing.
                                if (progressDialog.getProgress() == 100) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setDataAndType(Uri.fromFile(new File(localpath)), mime);
                                    activity.startActivity(intent);
                                }
                            }
                        });
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                        progressDialog.setProgress(0);

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        // Percent of bytes received. For example, 500 of 2000 gives 25, and an
                        // unknown or zero total gives 0. The product is taken in long before
                        // dividing, so large files do not overflow.
                        int tmp = total > 0 ? (int) ((current * 100) / total) : 0;
                        progressDialog.setProgress(tmp);
                    }
                });
            }
        }
    }

    /**
     * Compares canonical paths, so "." and ".." parts are resolved first. A trailing separator is
     * added to the base, so "/x/crmv2/f" is not treated as inside "/x/crmv". An IOException counts
     * as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void setImagePath(ArrayList<String> models,int position){
        // Keeps a reference to the grid's list, not a copy.
        this.models=models;
        this.position=position;
    }
    public ArrayList<String> getImageList(){
        // Returns the same list object that was last passed to setImagePath.
        return models;
    }
    public int getImagePosition(){
        return position;
    }
    /**
     * The picker is given the images folder to store photos taken inside it.
     */
    private void choicePhotoWrapper() {
        // 拍照后照片的存放目录
        File storageDirectory = new File(
                Environment.getExternalStorageDirectory(),
                "/crmv/IMAGES");
        // Passes 9 as the most photos one pick may return, with no items preselected.
        Intent photoPickerIntent = BGAPhotoPickerActivity.newIntent(this.activity, storageDirectory, 9, null, false);
        this.activity.startActivityForResult(photoPickerIntent, REQUEST_CODE_CHOOSE_PHOTO);
    }

    /**
     * The grid's current list of item URLs. upload and its callbacks use its size as the target
     * count.
     */
    public ArrayList<String> getData() {
        return this.mPhotosSnpl.getData();
    }

    @Override
    public int getValueType() {
        // Reports the field's value type as a JSON array to BaseField.
        return VALUETYPEOFJSONARRAY;
    }

    @Override
    public int getRes() {
        // Layout resource used for this field.
        return R.layout.widget_photofield;
    }
}
