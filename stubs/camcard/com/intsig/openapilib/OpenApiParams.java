/*
 * Stand-in for the CamCard open API's OpenApiParams: takes the recognition options (callers
 * subclass it anonymously and call the setters in an initializer block); the stand-in capture
 * screen has no use for them, so they are not kept.
 */
package com.intsig.openapilib;

public class OpenApiParams {

    public OpenApiParams() {
    }

    public void setRecognizeLanguage(String language) {
    }

    public void setReturnCropImage(boolean returnCropImage) {
    }

    public void setTrimeEnhanceOption(boolean enhance) {
    }

    public void setSaveCard(boolean saveCard) {
    }
}
