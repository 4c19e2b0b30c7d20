package com.dalvivik.mobileconnect.util;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * A WebView whose soft keyboard input type can be chosen. The type is applied to every input
 * connection the view opens, so a remote session page (RDP, VNC, terminal) gets plain key input
 * without suggestions.
 */
public class MCWebView extends WebView {

    private int mInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

    public MCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getInputType() {
        return mInputType;
    }

    public void setInputType(int inputType) {
        mInputType = inputType;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        outAttrs.inputType = mInputType;
        return connection;
    }
}
