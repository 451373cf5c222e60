/*
 * Hands the widget host a portrait RemoteViewAdapter for the widget id in the intent, using 0 when
 * that extra is absent.
 */
package com.velnenor.lifelog.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Provides the RemoteViewsFactory for portrait.
 *
 */
public class WidgetGridViewPortraitService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        return new RemoteViewAdapter(getApplicationContext(), true, widgetId);
    }
}
