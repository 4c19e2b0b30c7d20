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
    private List<AuthPrompt> messages = new ArrayList<>();

    @SerializedName("fields")
    private List<AuthPrompt> fields = new ArrayList<>();

    @SerializedName("buttons")
    private List<String> buttons = new ArrayList<>();

    @SerializedName("authenticated")
    private boolean authenticated;

    // Set by maskPrompts; not part of the JSON
    private transient boolean masked;

    public String getTitle() {

        return title;
    }

    public void setTitle(String title) {

        this.title = title;
    }

    public List<AuthPrompt> getMessages() {

        if (messages == null) {
            messages = new ArrayList<>();
        }
        return messages;
    }

    public void setMessages(List<AuthPrompt> messages) {

        this.messages = messages;
    }

    public List<AuthPrompt> getFields() {

        if (fields == null) {
            fields = new ArrayList<>();
        }
        return fields;
    }

    public void setFields(List<AuthPrompt> fields) {

        this.fields = fields;
    }

    public List<String> getButtons() {

        if (buttons == null) {
            buttons = new ArrayList<>();
        }
        return buttons;
    }

    public void setButtons(List<String> buttons) {

        this.buttons = buttons;
    }

    public boolean isAuthenticated() {

        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {

        this.authenticated = authenticated;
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
