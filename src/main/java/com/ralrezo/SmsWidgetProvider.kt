/*
 * Keeps home-screen widgets in step with the per-widget TemplatesWidgetModel preferences. An
 * update redraws each listed widget through WidgetConfigureActivity.updateAppWidget, using the
 * template, name and click mode stored in its model. Deleting a widget removes its own stored
 * fields. When the last widget goes, onDisabled clears the whole preferences store.
 */
package com.ralrezo

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

import com.ralrezo.activities.WidgetConfigureActivity
import com.ralrezo.widget.TemplatesWidgetModel

/**
 * Draws each home-screen widget from the model WidgetConfigureActivity saved for it.
 */
class SmsWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            // A widget with no stored model is skipped and left as last drawn.
            val model = TemplatesWidgetModel.retrieveModel(context, widgetId) ?: continue
            WidgetConfigureActivity.updateAppWidget(context, appWidgetManager, model, model.templateId, model.widgetName, model.clickOnce)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (widgetId in appWidgetIds) {
            TemplatesWidgetModel(widgetId).removePrefs(context)
        }
    }

    override fun onDisabled(context: Context) {
        TemplatesWidgetModel.clearAllPreferences(context)
    }
}
