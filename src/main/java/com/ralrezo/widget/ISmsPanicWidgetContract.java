/*
 * Contract for widget models saved as string key-value pairs in a named preference file.
 */
package com.ralrezo.widget;

import java.util.Map;

public interface ISmsPanicWidgetContract {

	public void setValueForPref(String key, String value);


	public Map<String, String> getPrefsToSave();

	public String getPrefName();

	public void init();

}
