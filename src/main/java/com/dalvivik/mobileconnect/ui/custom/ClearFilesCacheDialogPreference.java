/*
 * Shows a confirmation dialog for wiping the app's temporary and cache directories through
 * MCFilesHelper. When the helper reports no cached files, the dialog is skipped and a short toast
 * is shown instead. A positive close clears both directories, inverts the stored boolean for this
 * preference and writes a debug log line.
 */
package com.dalvivik.mobileconnect.ui.custom;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.logging.Logger;
import com.dalvivik.mobileconnect.util.MCFilesHelper;

public class ClearFilesCacheDialogPreference extends DialogPreference {
    private final static String TAG = "ClearFilesCacheDialogPreference";

    private final Logger mLogger = Logger.getInstance();

    public ClearFilesCacheDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearFilesCacheDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void showDialog(Bundle state) {
        // The count is checked before the dialog opens, so an empty cache never shows a
        // confirmation that would have nothing to clear.
        if(MCFilesHelper.getCachedFilesCount(getContext()) == 0) {
	        Context c = getContext();
	        Toast.makeText(c, c.getString(R.string.clearEmptyFilesCacheConfirmMessage), Toast.LENGTH_SHORT).show();
            return;
        }

        super.showDialog(state);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Only a positive close clears anything; cancelling or dismissing leaves both directories
        // and the stored value unchanged.
        if(positiveResult) {
            MCFilesHelper.clearTempDirectory(getContext());
	        MCFilesHelper.clearCacheDirectory(getContext());
	    
            // Each confirmed clear flips the stored value; with nothing stored yet, the default
            // true makes the first write false.
            persistBoolean(!getPersistedBoolean(true));
            mLogger.logDebug(TAG, "cached files have been cleared.");
        }
    }
}
