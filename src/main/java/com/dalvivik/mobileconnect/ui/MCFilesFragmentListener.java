/*
 * Declares the callbacks a file-list fragment makes to its host around loading a URL and the
 * current file or folder.
 */
package com.dalvivik.mobileconnect.ui;

import android.os.Bundle;

public interface MCFilesFragmentListener {

    public void startLoading(String url, Bundle savedState);
    public void finishLoading(String url);

    public void loadCurrentFile();
    public void loadCurrentFolder();
}
