/*
 * Lets the user draw a signature and saves it as a JPEG and as an SVG in a "SignaturePad" folder
 * under the public Pictures directory. Each saved file is announced to the media scanner.
 * Write-storage permission is requested when the activity is created; if it is refused, the only
 * effect is a toast. A successful JPEG save puts that file's URI into the result under "url" and
 * finishes the activity. The Clear and Save buttons are enabled or disabled by the pad's signing
 * callbacks.
 */
package com.talvidor.crmv.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.talvidor.crmv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class SignatureActivity extends BaseActivity {
    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mSaveButton;
    private Button mReturnButton;
    /**
     * URI of the last JPEG written; it is set only by a successful addJpgSignatureToGallery call
     * and is read by the save handler.
     */
    private Uri fieldUrl;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request is asynchronous and the layout loads at once; the answer arrives in
        // onRequestPermissionsResult.
        verifyStoragePermissions(this);
        setContentView(R.layout.layout_signature);

        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        // The buttons are looked up after this listener is registered, which works because the
        // callbacks fire only after the user touches the pad.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mClearButton = (Button) findViewById(R.id.clear_button);
        mSaveButton = (Button) findViewById(R.id.save_button);
        mReturnButton = (Button) findViewById(R.id.return_button);

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
                // If the JPEG save fails, no result is set and the activity stays open.
                if (addJpgSignatureToGallery(signatureBitmap)) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("url", fieldUrl.toString());
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                // finish() does not return early, so the SVG write runs whether or not the JPEG
                // save succeeded.
                addSvgSignatureToGallery(mSignaturePad.getSignatureSvg());
            }
        });

        mReturnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            // Only the first result is checked, and PERMISSIONS_STORAGE holds a single permission.
            if (grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Cannot write images to external storage",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs also returns false when the folder already exists, so this log line appears on
        // every save after the first; the File is returned either way.
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        // JPEG has no alpha channel, so the signature is copied onto an opaque white bitmap of the
        // same size before being compressed at quality 80.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    public boolean addJpgSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            // The name carries the current time in milliseconds, so repeated saves create new
            // files rather than overwriting older ones.
            File photo = new File(getAlbumStorageDir("SignaturePad"),
                    String.format("Signature_%d.jpg", System.currentTimeMillis()));
            saveBitmapToJPG(signature, photo);
            // fieldUrl is assigned only after the write succeeds, so a failed save leaves the
            // previous value in place.
            fieldUrl = Uri.fromFile(photo);
            scanMediaFile(photo);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private void scanMediaFile(File photo) {
        // The broadcast asks the media scanner to index the file so it appears in the gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        SignatureActivity.this.sendBroadcast(mediaScanIntent);
    }

    public boolean addSvgSignatureToGallery(String signatureSvg) {
        boolean result = false;
        try {
            // The timestamp is read again here, so the SVG name can differ from the JPEG saved
            // just before it.
            File svgFile = new File(getAlbumStorageDir("SignaturePad"),
                    String.format("Signature_%d.svg", System.currentTimeMillis()));
            OutputStream stream = new FileOutputStream(svgFile);
            try {
                OutputStreamWriter writer = new OutputStreamWriter(stream);
                writer.write(signatureSvg);
                writer.close();
                stream.flush();
            } finally {
                stream.close();
            }
            scanMediaFile(svgFile);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Checks if the app has permission to write to device storage
     * <p>
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, PERMISSIONS_STORAGE[0]);

        // The prompt is shown only when the permission is missing; REQUEST_EXTERNAL_STORAGE lets
        // onRequestPermissionsResult recognise the answer.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }
}
