/*
 * Stand-in for the CamCard open API's OpenApi: the card-scanning app is taken as present, and
 * recognizeCardByCapture opens the stand-in capture screen CaptureCardActivity for a result, where
 * the card's fields are typed; it returns them as a vCard under "result_vcf".
 */
package com.intsig.openapilib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OpenApi {

    private OpenApi() {
    }

    public static OpenApi instance(String appKey) {
        return new OpenApi();
    }

    public boolean isCamCardInstalled(Context context) {
        return true;
    }

    public boolean isExistAppSupportOpenApi(Context context) {
        return true;
    }

    public void recognizeCardByCapture(Activity activity, int requestCode, OpenApiParams params) {
        activity.startActivityForResult(new Intent(activity, CaptureCardActivity.class), requestCode);
    }

    /** Where the app would be downloaded; a reserved, unreachable name, since nothing is fetched here. */
    public String getDownloadLink() {
        return "http://camcard.invalid/camcard.apk";
    }
}
