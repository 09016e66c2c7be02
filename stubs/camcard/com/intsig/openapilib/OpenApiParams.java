/*
 * Stand-in for the CamCard open API's OpenApiParams: keeps the recognition options it is given
 * (callers subclass it anonymously and call the setters in an initializer block); the stand-in
 * capture screen has no use for them.
 */
package com.intsig.openapilib;

public class OpenApiParams {

    private String recognizeLanguage;
    private boolean returnCropImage;
    private boolean trimeEnhanceOption;
    private boolean saveCard = true;

    public OpenApiParams() {
    }

    public void setRecognizeLanguage(String language) {
        recognizeLanguage = language;
    }

    public void setReturnCropImage(boolean returnCropImage) {
        this.returnCropImage = returnCropImage;
    }

    public void setTrimeEnhanceOption(boolean enhance) {
        trimeEnhanceOption = enhance;
    }

    public void setSaveCard(boolean saveCard) {
        this.saveCard = saveCard;
    }
}
