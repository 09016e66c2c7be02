/*
 * Shows the app's version string and offers a confirmation sheet that places a phone call to a
 * fixed number. onCreate fills the version label from AppUtil and attaches the sheet to the
 * contact_us view. Choosing the sheet's only item checks the CALL_PHONE permission before it
 * starts the call.
 */
package com.talvidor.crmv.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.talvidor.crmv.R;
import com.talvidor.crmv.util.AppUtil;
import com.talvidor.crmv.widget.view.ActionSheetDialog;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_version)
public class VersionMessageActivity extends BaseActivity {

    @ViewInject(R.id.aboutus_versiontext)
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(getString(R.string.version_name));
        // The version is appended directly after the R.string.versiontext text, so any separator
        // must be part of that string resource.
        versionText.setText(getString(R.string.versiontext)
                + AppUtil.getCurrentAppVersion());
        findViewById(R.id.contact_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the sheet or tapping outside it closes the sheet without calling.
                new ActionSheetDialog(VersionMessageActivity.this)
                        .builder()
                        .setTitle("确定要拨打电话？")
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(true)
                        .addSheetItem("拨打电话", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // ACTION_CALL dials straight away without opening the
                                        // dialer, and it needs the CALL_PHONE permission to start:
                                        // until it is granted, the tap asks for it instead.
                                        if (ActivityCompat.checkSelfPermission(VersionMessageActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                            // Request code 1 identifies this permission request in
                                            // any result callback.
                                            ActivityCompat.requestPermissions(VersionMessageActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                                            return;
                                        }
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_CALL);
                                        // The tel: scheme carries the number that ACTION_CALL
                                        // dials.
                                        intent.setData(Uri.parse("tel:4000000000"));
                                        startActivity(intent);
                                    }
                                }).show();
            }

        });
    }

    @Override
    public boolean haActionBar() {
        return true;
    }
}
