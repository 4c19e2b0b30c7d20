/*
 * Makes the home-screen widget provider redraw every placed instance by broadcasting an explicit
 * APPWIDGET_UPDATE intent carrying all widget ids registered for MyWidgetProvider.
 */
package com.dalvivik.mobileconnect.ui;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dalvivik.mobileconnect.MyWidgetProvider;

public class WidgetHelper {

    private final Context mContext;

    public WidgetHelper(Context context) {
        mContext = context;
    }

    public void updateAppWidgets() {
        // An explicit component intent is delivered only to MyWidgetProvider, not to other widget
        // receivers.
        Intent updateIntent = new Intent(mContext, MyWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // With no widgets placed the array is empty; the broadcast is still sent.
        int[] widgetIds = AppWidgetManager
                .getInstance(mContext)
                .getAppWidgetIds(new ComponentName(mContext, MyWidgetProvider.class));
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        mContext.sendBroadcast(updateIntent);
    }
}
