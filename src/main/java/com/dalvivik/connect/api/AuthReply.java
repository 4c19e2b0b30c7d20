package com.dalvivik.connect.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The body posted to {loc}/authenticate. A new instance posts {} and starts the authentication;
 * later ones carry the answers to the fields, in field order, and the button chosen.
 */
public class AuthReply implements Serializable {

    @SerializedName("replies")
    private List<String> replies;

    @SerializedName("button")
    private String button;

    public List<String> getReplies() {

        return replies;
    }

    public void setReplies(List<String> replies) {

        this.replies = replies;
    }

    public void setButton(String button) {

        this.button = button;
    }

    @Override
    public String toString() {

        // The answers themselves are not printed, only how many there are
        return "Button:[" + button + "] Replies:[" + ((replies != null) ? replies.size() : 0) + "]";
    }
}
