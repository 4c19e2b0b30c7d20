package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A message or an input field of an Authenticator. The type is a list of flags that callers test
 * by substring (text, password, is-username, is-password, select-one, select, radio, default,
 * error, url, hidden, image, qrcode). The prompt is the label (often an IDS_* token) and the text
 * is the preset value.
 */
public class AuthPrompt implements Serializable {

    @SerializedName("type")
    private String type;

    @SerializedName("prompt")
    private String prompt;

    @SerializedName("text")
    private String text;

    public String getType() {

        return type;
    }

    public String getPrompt() {

        return prompt;
    }

    public String getText() {

        return text;
    }

    public void setText(String text) {

        this.text = text;
    }

    @Override
    public String toString() {

        // The preset text is not printed
        return "Type:[" + type + "] Prompt:[" + prompt + "]";
    }
}
