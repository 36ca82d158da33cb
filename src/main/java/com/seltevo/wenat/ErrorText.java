package com.seltevo.wenat;

/**
 * An error code and its text, as read from the error XML assets or built by the client.
 */
public class ErrorText {
    private String code;
    private String text;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
