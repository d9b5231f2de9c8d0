package com.welnera.radioworld.models;

/**
 * One entry of a subscribe-form spinner: the code sent to the server and the label shown.
 */
public class SubscribeSpinnerModel {

    private String keyCode;
    private String value;

    public String getKeyCode() {
        return keyCode;
    }

    public void setKeyCode(String keyCode) {
        this.keyCode = keyCode;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
