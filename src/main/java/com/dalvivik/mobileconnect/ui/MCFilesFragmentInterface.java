/*
 * Declares the calls a file-list fragment accepts: clearing its list, refreshing, and starting or
 * cancelling a load of a URL.
 */
package com.dalvivik.mobileconnect.ui;

import android.os.Bundle;

public interface MCFilesFragmentInterface {

    public void clearFileList();
    public void refresh();
    public void startLoading(String url, Bundle savedState);
    public void cancelLoading();
}
