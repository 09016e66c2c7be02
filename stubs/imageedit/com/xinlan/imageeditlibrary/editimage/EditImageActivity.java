/*
 * Stand-in for the ImageEditor module's EditImageActivity: there is no editor here; it copies the
 * image of the extra "file_path" to the path of the extra "extra_output" and returns RESULT_OK with
 * "extra_output" (RESULT_CANCELED when the copy fails).
 */
package com.xinlan.imageeditlibrary.editimage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EditImageActivity extends Activity {

    private static final String FILE_PATH = "file_path";
    private static final String EXTRA_OUTPUT = "extra_output";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String source = getIntent().getStringExtra(FILE_PATH);
        String target = getIntent().getStringExtra(EXTRA_OUTPUT);
        if (source != null && target != null && copy(source, target)) {
            Intent data = new Intent();
            data.putExtra(EXTRA_OUTPUT, target);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static boolean copy(String source, String target) {
        if (source.startsWith("file://")) {
            source = source.substring("file://".length());
        }
        File in = new File(source);
        File out = new File(target);
        if (!in.isFile()) {
            return false;
        }
        if (in.getAbsoluteFile().equals(out.getAbsoluteFile())) {
            return true;
        }
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(in);
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
