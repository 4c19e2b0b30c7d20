/*
 * Shows a toast whose content is a custom inflated layout holding the message, in place of the
 * platform's default toast look.
 */
package com.dalvivik.mobileconnect.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvivik.mobileconnect.R;

public class AdaptiveToast {

    public static void showToast(
            final Context context,
            final String message,
            final int duration
    ) {
        // The view is inflated with no parent because the toast takes ownership of it; the
        // duration is passed straight through, normally Toast.LENGTH_SHORT or LENGTH_LONG.
        final View toastView = LayoutInflater.from(context).inflate(R.layout.adaptive_toast, null);
        ((TextView)toastView.findViewById(R.id.toast_message)).setText(message);

        final Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(toastView);
        toast.show();
    }
}
