/*
 * Settings screen that shows the size of the app's file, cache and external cache folders and
 * clears them on request. It also binds two checkboxes to stored boolean settings. Clearing runs
 * on a new thread while a wait dialog shows, and the result returns to the main thread as a
 * Message whose what field is 1 or -1. The handler then shows a toast and, on success, resets the
 * size label.
 */
package com.talvidor.crmv.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvidor.crmv.Global;
import com.talvidor.crmv.R;
import com.talvidor.crmv.activity.BaseActivity;
import com.talvidor.crmv.widget.WaitDialog;
import com.talvidor.crmv.widget.view.AlertDialog;

import java.io.File;
import java.text.DecimalFormat;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_design)
public class DesignActivity extends BaseActivity {

    @ViewInject(R.id.design_rv)
    private RelativeLayout designRv;

    @ViewInject(R.id.textsize)
    private TextView textView;

    @ViewInject(R.id.checkbox)
    private CheckBox checkBox;

    @ViewInject(R.id.checkbox_update)
    private CheckBox checkBoxUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getString(R.string.design));
        init();
        initListener();
    }

    /**
     * Sums three folders and shows the total; getExternalCacheDir may be null, which getDirSize
     * counts as 0.
     */
    private void init() {
        File file1 = this.getFilesDir();
        File file2 = this.getCacheDir();
        long size = 0;
        size += getDirSize(file1);
        size += getDirSize(file2);
        size += getDirSize(getExternalCacheDir());
        // Zero is shown as "0KB" here because formatFileSize(0) with pattern "#.00" would give
        // ".00B".
        String sizeStr = "0KB";
        if (size > 0)
            sizeStr = formatFileSize(size);
        textView.setText(sizeStr);
    }

    /**
     * 取得目录大小
     */
    public static long getDirSize(File file) {
        //判断文件是否存在
        if (file == null) return 0;
        //如果是目录  则遍历所有文件
        if (!file.isDirectory()) return 0;
        long dirSize = 0;
        File[] files = file.listFiles();
        for (File temp : files) {
            //如果是文件  则加入大小
            if (temp.isFile()) {
                // Plain files add their byte length.
                dirSize += temp.length();
            } else if (temp.isDirectory()) {
                //如果是文件夹 则需要递归遍历
                dirSize = dirSize + temp.length() + getDirSize(temp);
            }
        }
        // Subfolders add their own length() plus the recursive total of their contents.
        return dirSize;
    }

    /**
     * 按B、KB、MB、G格式化文件大小
     */
    public static String formatFileSize(long fileSize) {
        // "#.00" keeps exactly two decimals and drops a leading zero, so 0.5 prints ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        // Thresholds are powers of 1024. For example, 1536 is below 1048576, so it gives 1536/1024
        // = 1.5, shown as "1.50KB".
        if (fileSize < 1024) {
            fileSizeString = df.format((double) fileSize) + "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "KB";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "MB";
        } else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "G";
        }
        return fileSizeString;
    }

    /**
     * The clear-cache row asks for confirmation first; the checkbox listeners are attached after
     * their states are set, so loading the stored values does not write them back.
     */
    private void initListener() {
        designRv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog(DesignActivity.this).builder()
                        .setMsg(getString(R.string.submit_clear))
                        .setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The dialog shown here is dismissed in the worker's finally
                                // block, on both success and failure.
                                final WaitDialog waitDialog = new WaitDialog(DesignActivity.this, "请稍后...");
                                waitDialog.show();

                                // One Message is shared with the worker thread, which sets what to
                                // 1 or -1 before sending it to handler.
                                final Message msg = new Message();
                                new Thread() {
                                    // 执行线程
                                    public void run() {
                                        try {
                                            clearAppCache();
                                            msg.what = 1;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            msg.what = -1;
                                        } finally {
                                            if (waitDialog.isShowing()) {
                                                waitDialog.dismiss();
                                            }
                                            // Sent in finally, so the handler always gets a
                                            // result, even when clearAppCache throws.
                                            handler.sendMessage(msg);
                                        }
                                    }
                                }.start();
                            }
                        })
                        .show();
            }
        });

        // The stored value is read from the "WBWY" preferences under the upper-cased key and
        // defaults to true if never set.
        SharedPreferences sp = x.app().getSharedPreferences("WBWY", Context.MODE_PRIVATE);
        boolean bool = sp.getBoolean("isShinkWork".toUpperCase(), true);
        checkBox.setChecked(bool);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Global.setSettingBoolean("isShinkWork", true);
                } else {
                    Global.setSettingBoolean("isShinkWork", false);
                }
            }
        });

        // Same read pattern as the first checkbox, with default true.
        boolean update = sp.getBoolean("isUpdate".toUpperCase(), true);
        checkBoxUpdate.setChecked(update);
        checkBoxUpdate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Global.setSettingBoolean("isUpdate", true);
                } else {
                    Global.setSettingBoolean("isUpdate", false);
                }
            }
        });
    }

    /**
     * Runs on the thread that created the activity, so the toasts and the label change happen on
     * the UI thread.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    Toast.makeText(DesignActivity.this, "缓存清除失败", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(DesignActivity.this, "缓存清除成功", Toast.LENGTH_SHORT).show();
                    // The label is reset without recounting the folders.
                    textView.setText("0kb");
                    break;
            }
        }
    };

    /**
     * 清除缓存
     */

    public void clearAppCache() {
    /* 重置模块版本并清除内部文件、缓存及外部缓存目录 */
        Global.setSettingString("WCB_MODULE_VERSION", "");
        // Each folder gets the current time as its cutoff, so files last modified before the call
        // are deleted.
        clearCacheFolder(getFilesDir(), System.currentTimeMillis());
        clearCacheFolder(getCacheDir(), System.currentTimeMillis());
        clearCacheFolder(getExternalCacheDir(), System.currentTimeMillis());
    }


    // 删除目录中修改时间早于指定时间的文件，返回删除数量
    private int clearCacheFolder(File dir, long curtime) {
        int deletedFiles = 0;
        // A null or non-folder argument deletes nothing and returns 0.
        if (dir != null && dir.isDirectory()) {
            try {
                // Files are visited depth-first so the counts from nested folders add into
                // deletedFiles.
                for (File child : dir.listFiles()) {
                    // first delete subdirectories recursively
                    if (child.isDirectory()) {
                        deletedFiles += clearCacheFolder(child, curtime);
                    }

                    // then delete the files and subdirectories in this dir
                    // only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < curtime) {
                        // delete() returns false for a folder that still has children, which then
                        // stays in place and is not counted.
                        if (child.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception stops the walk of this folder, and the count reached so far is
                // returned.
                e.printStackTrace();
            }
        }
        return deletedFiles;
    }
}
