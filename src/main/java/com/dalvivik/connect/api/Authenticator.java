package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One round of authentication, as the server answers POST {loc}/authenticate. The title is an
 * IDS_* token, the messages are shown, the fields are answered in order by an AuthReply, and the
 * buttons name the choices offered. The lists read as empty, never null, when absent.
 */
public class Authenticator implements Serializable {

    @SerializedName("title")
    private String title;

    @SerializedName("messages")
    private List<AuthPrompt> messages;

    @SerializedName("fields")
    private List<AuthPrompt> fields;

    @SerializedName("buttons")
    private List<String> buttons;

    @SerializedName("authenticated")
    private boolean authenticated;

    // Set by maskPrompts; not part of the JSON
    private transient boolean masked;

    public String getTitle() {

        return title;
    }

    public List<AuthPrompt> getMessages() {

        if (messages == null) {
            messages = new ArrayList<>();
        }
        return messages;
    }

    public List<AuthPrompt> getFields() {

        if (fields == null) {
            fields = new ArrayList<>();
        }
        return fields;
    }

    public List<String> getButtons() {

        if (buttons == null) {
            buttons = new ArrayList<>();
        }
        return buttons;
    }

    public boolean isAuthenticated() {

        return authenticated;
    }

    /**
     * Keeps the prompt texts (OTP secrets) out of toString. The prompts themselves are unchanged,
     * so the dialog still shows them.
     */
    public void maskPrompts() {

        masked = true;
    }

    @Override
    public String toString() {

        return "Title:[" + title +
               "] Authenticated:[" + authenticated +
               "] Messages:[" + (masked ? "*****" : getMessages()) +
               "] Fields:[" + (masked ? "*****" : getFields()) +
               "] Buttons:[" + getButtons() + "]";
    }
}
