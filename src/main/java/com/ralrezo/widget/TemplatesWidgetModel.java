/*
 * Holds the settings of one widget: the widget id, a template id, a display name and a click mode,
 * stored in the SharedPreferences file named by WIDGET_PROVIDER_NAME. getPrefsToSave supplies the
 * values to store, and setValueForPref assigns one stored value back to its field. Keys pass
 * through getStoredKeyForFieldName both when matching and when removing. retrieveModel returns
 * null when retrievePrefs reports that nothing was found.
 */
package com.ralrezo.widget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TemplatesWidgetModel extends APrefSmsWidget {

    private String phoneNum = "";
    private String text = "";
    private int clickOnce;
    private int templateId;
    private String widgetName = "";

    private static String TAG = "TemplatesWidgetModel";
    private static String F_MESSAGE = "messageId";
    private static String WIDGET_NAME = "widgetName";
    private static String WIDGET_CLICK_ONCE = "widgetClickOnce";
    private static String WIDGET_PROVIDER_NAME = "com.ralrezo.SmsWidgetProvider";

    public TemplatesWidgetModel(int widgetId) {
        super(widgetId);
    }

    /**
     * The mode argument becomes clickOnce.
     */
    public TemplatesWidgetModel(int widgetId, int id, String name, int mode){
        super(widgetId);
        templateId = id;
        widgetName = name;
        clickOnce = mode;

    }

    public String getWidgetName() {
        return widgetName;
    }

    public int getClickOnce () {
        return clickOnce;
    }


    public static void clearAllPreferences(Context ctx) {
        APrefSmsWidget.clearAllPreferences(ctx, WIDGET_PROVIDER_NAME);
    }

    public static TemplatesWidgetModel retrieveModel(Context ctx, int widgetId) {
        TemplatesWidgetModel m = new TemplatesWidgetModel(widgetId);
        boolean found = m.retrievePrefs(ctx);
        return found ? m : null;
    }

    public String getNum() {
        return phoneNum;
    }


    public int getTemplateId() {
        return templateId;
    }

    @Override
    public String getPrefName() {
        return WIDGET_PROVIDER_NAME;
    }


    /**
     * All three values are converted to strings. setValueForPref reverses this with
     * Integer.parseInt, which throws NumberFormatException on non-numeric text.
     */
    @Override
    public Map<String, String> getPrefsToSave() {
        Map<String, String> map = new HashMap<>();
        map.put(F_MESSAGE, String.valueOf(templateId));
        map.put(WIDGET_CLICK_ONCE, String.valueOf(clickOnce));
        map.put(WIDGET_NAME, widgetName);
        return map;
    }

    public String getText() {
        return text;
    }



    @Override
    public void init() {

    }

    @Override
    public void removePrefs(Context ctx) {
        // getPrefsToSave is used only for its key set, so removal covers exactly the keys that are
        // saved. commit writes synchronously.
        Map<String, String> keyValuePairs = getPrefsToSave();
        if (keyValuePairs != null) {
            SharedPreferences sharedPreferences = ctx.getSharedPreferences(getPrefName(),
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Iterator<String> it = keyValuePairs.keySet().iterator();
            while (it.hasNext()){
                String key = it.next();
                removePref(editor, key);
            }
            editor.commit();
        }
    }


    @Override
    public void setValueForPref(String prefKey, String prefVal) {
        // A key that matches none of the three stored names is ignored.
        if (prefKey.equals(getStoredKeyForFieldName(F_MESSAGE))) {
            templateId = Integer.parseInt(prefVal);
        } else if (prefKey.equals(getStoredKeyForFieldName(WIDGET_CLICK_ONCE))){
            clickOnce = Integer.parseInt(prefVal);
        } else if (prefKey.equals(getStoredKeyForFieldName(WIDGET_NAME))) {
            widgetName = prefVal;
        }
    }

    private void removePref(SharedPreferences.Editor editor, String key) {
        // The raw field name is converted the same way as in setValueForPref, so the remove
        // targets the key that was actually stored.
        String newkey = getStoredKeyForFieldName(key);
        editor.remove(newkey);
    }
}
