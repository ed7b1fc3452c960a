/*
 * Configures a newly placed home screen widget by letting the user pick one of the widget
 * templates. onCreate reads the widget id from the launch extras and loads the list only once the
 * contacts and SMS checks pass. A tap builds a TemplatesWidgetModel, draws the widget, saves the
 * model and returns the widget id. The companion's updateAppWidget builds the RemoteViews and
 * click PendingIntent: a one-click widget broadcasts to SmsSenderBroadcast, and any other widget
 * opens SendDialogActivity with the template id.
 */
package com.ralrezo.activities

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.AdapterView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.Toast
import com.ralrezo.AppState
import com.ralrezo.R
import com.ralrezo.broadcasts.SmsSenderBroadcast
import com.ralrezo.database.TemplateRepository
import com.ralrezo.model.Template
import com.ralrezo.utils.ContactsUtil
import com.ralrezo.utils.PermissionRequest
import com.ralrezo.utils.SmsUtil
import com.ralrezo.widget.TemplatesListWidgetAdapter
import com.ralrezo.widget.TemplatesWidgetModel

class WidgetConfigureActivity : AppCompatActivity() {
    /**
     * Stays 0 without extras, or becomes INVALID_APPWIDGET_ID when the extras lack the id; it is
     * both the widget that gets drawn and the id in the result.
     */
    private var appWidgetId: Int = 0
    private var listView: ListView? = null
    private var templatesList: ArrayList<Template>? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_widget_configure)

        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }
        listView = findViewById(R.id.ac_widgetconfigure_list)
        // A tap configures the widget with that template, replies RESULT_OK with the widget id as
        // the widget host expects, and closes.
        listView!!.onItemClickListener = AdapterView.OnItemClickListener { adapterView, _, position, _ ->
            val tv = adapterView.adapter.getItem(position) as Template
            // A null template name is shown as an empty label.
            updateAppWidgetLocal(tv.id, tv.name ?: "", tv.clickOnce)
            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(Activity.RESULT_OK, resultValue)
            finish()
        }
        // The list is loaded only once both permission checks pass; otherwise it waits for a grant
        // in onRequestPermissionsResult.
        askForPermissionAndRefresh()
    }

    private fun askForPermissionAndRefresh() {
        if (ContactsUtil.askForContactsAccess(this, PermissionRequest.Contacts) && SmsUtil.askForSmsAccess(this, PermissionRequest.SMS)) {
            refresh()
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PermissionRequest.Contacts.value) {
            // Two granted entries rerun both checks, which refresh the list when they pass; a
            // refusal only shows a toast and no list is loaded.
            if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                askForPermissionAndRefresh()
            } else {
                val toastMessage = getString(R.string.app_name) + " " + getString(R.string.needs_read_contacts_permission)
                Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == PermissionRequest.SMS.value) {
            if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                askForPermissionAndRefresh()
            } else {
                val toastMessage = getString(R.string.app_name) + " " + getString(R.string.needs_sms_permission)
                Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Reloads the widget templates into a new adapter and then sets the title.
     */
    private fun refresh() {
        templatesList = TemplateRepository.getWidgetTemplatesList(this)
        listView!!.adapter = TemplatesListWidgetAdapter(this, templatesList)
        updateUserInterface()
    }

    private fun updateUserInterface() {
        val info = AppState.licenseInfo
        // Premium subscribers see the premium app name as the title.
        if (info.premiumSubscription) {
            setTitle(R.string.app_name_premium)
        } else {
            setTitle(R.string.app_name)
        }
    }

    /**
     * Draws the widget from the chosen template, then stores the same model through
     * savePreferences.
     */
    private fun updateAppWidgetLocal(templateId: Int, name: String, clickOnce: Int) {
        val modelOfWidget = TemplatesWidgetModel(appWidgetId, templateId, name, clickOnce)
        val instance = AppWidgetManager.getInstance(this)
        updateAppWidget(this, instance, modelOfWidget, templateId, name, clickOnce)
        modelOfWidget.savePreferences(this)
    }

    companion object {
        private val TAG = WidgetConfigureActivity::class.java.simpleName

        /**
         * Needs only a Context and a manager, so it can run outside this activity. The model
         * supplies only the widget id, while the template id, label and clickOnce come from the
         * parameters.
         */
        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, widgetModel: TemplatesWidgetModel, templateId: Int, widgetName: String, clickOnce: Int) {
            Log.v(TAG, "id=" + widgetModel.widgetId)
            val views = RemoteViews(context.packageName, R.layout.widget_layout)
            val intent = Intent()
            intent.putExtra(SmsSenderBroadcast.EXTRA_TEMPLATE_VALUE_ID, templateId)

            // One-click widgets send right away; others open the confirmation dialog
            val pi: PendingIntent
            // Only a clickOnce of 1 broadcasts; 0 or any other value opens the dialog.
            if (clickOnce == 1) {
                intent.setClass(context, SmsSenderBroadcast::class.java)
                // Using the widget id as request code keeps each widget's PendingIntent separate,
                // since extras alone do not distinguish PendingIntents, so widgets with different
                // templates do not share one.
                pi = PendingIntent.getBroadcast(context, widgetModel.widgetId, intent, 0)
            } else {
                intent.setClass(context, SendDialogActivity::class.java)
                // SendDialogActivity reads EXTRA_TEMPLATE_VALUE_ID from this intent to load the
                // template.
                pi = PendingIntent.getActivity(context, widgetModel.widgetId, intent, 0)
            }
            views.setTextViewText(R.id.widget_name, widgetName)
            views.setOnClickPendingIntent(R.id.widget_image_button, pi)
            Log.v("smswidgetprovider", "updated")
            // Replaces that widget's whole view with these RemoteViews.
            appWidgetManager.updateAppWidget(widgetModel.widgetId, views)
        }
    }
}
