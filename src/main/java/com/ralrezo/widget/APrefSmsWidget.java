package com.ralrezo.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Keeps one widget's fields in the SharedPreferences file getPrefName() names, each under a key
 * that carries the widget id, so several widgets share one file.
 */
public abstract class APrefSmsWidget implements ISmsPanicWidgetContract {

    public int widgetId;

    public APrefSmsWidget(int widgetId) {
        this.widgetId = widgetId;
    }

    public String getStoredKeyForFieldName(String field) {
        return field + "_" + widgetId;
    }

    public void savePreferences(Context ctx) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> field : getPrefsToSave().entrySet()) {
            editor.putString(getStoredKeyForFieldName(field.getKey()), field.getValue());
        }
        editor.commit();
    }

    /**
     * Hands each stored field to setValueForPref under its stored key; false when none is stored.
     */
    public boolean retrievePrefs(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(getPrefName(), Context.MODE_PRIVATE);
        boolean found = false;
        for (String field : getPrefsToSave().keySet()) {
            String key = getStoredKeyForFieldName(field);
            if (prefs.contains(key)) {
                setValueForPref(key, prefs.getString(key, null));
                found = true;
            }
        }
        return found;
    }

    public abstract void removePrefs(Context ctx);

    public static void clearAllPreferences(Context ctx, String prefName) {
        ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
