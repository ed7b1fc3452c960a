/*
 * Tests of the home-screen widget: configuring a placed widget with a template, what a tap on it
 * does, and how the widget provider redraws a widget or forgets it on update and delete
 * broadcasts. A widget is created through the shadow AppWidgetManager with the app's layout and
 * configured by clicking the first row of the configure screen. It is then tapped through the
 * views the shadow manager keeps for it. The choice is saved as a TemplatesWidgetModel looked up
 * by widget id.
 */
package com.ralrezo

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.telephony.SmsManager
import android.widget.ListView
import android.widget.TextView
import com.ralrezo.activities.SendDialogActivity
import com.ralrezo.activities.WidgetConfigureActivity
import com.ralrezo.broadcasts.SmsSenderBroadcast
import com.ralrezo.widget.TemplatesWidgetModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * Read on each access, so it belongs to the current test's application.
     */
    private val manager get() = AppWidgetManager.getInstance(app)

    @Before
    fun setUp() = setUpDevice()

    /**
     * Returns the new widget id; the shadow manager inflates widget_layout for it, so its views
     * can be read and clicked.
     */
    private fun newWidget() = shadowOf(manager).createWidget(SmsWidgetProvider::class.java, R.layout.widget_layout)

    /** Places a widget and chooses the first widget template for it on the configure screen. */
    private fun configure(): Pair<Int, WidgetConfigureActivity> {
        val widgetId = newWidget()
        val activity = Robolectric.buildActivity(WidgetConfigureActivity::class.java,
                Intent(app, WidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get()
        val list = activity.findViewById<ListView>(R.id.ac_widgetconfigure_list)
        // Row 0 is the first template offered. Plain was saved first but Home ends up chosen, so
        // only templates saved with widget = true are listed.
        list.performItemClick(list.adapter.getView(0, null, list), 0, list.adapter.getItemId(0))
        return Pair(widgetId, activity)
    }

    /**
     * Reads the name from the widget's current views, so it shows what the app last drew.
     */
    private fun widgetName(widgetId: Int) =
            shadowOf(manager).getViewFor(widgetId).findViewById<TextView>(R.id.widget_name).text.toString()

    private fun tapWidget(widgetId: Int) {
        // Clicking the button runs the click action set on it; idle then lets the resulting send
        // or activity start happen.
        shadowOf(manager).getViewFor(widgetId).findViewById<android.view.View>(R.id.widget_image_button).performClick()
        idle()
    }

    @Test
    fun choosingATemplateSavesDrawsAndReturnsTheWidget() {
        saveTemplate("Plain", listOf("111"))
        val home = saveTemplate("Home", listOf("222"), widget = true)
        val (widgetId, activity) = configure()

        // The chosen template's id, name and click mode are stored for this widget; clickOnce is
        // 1, the saveTemplate default.
        val model = TemplatesWidgetModel.retrieveModel(app, widgetId)!!
        assertEquals(home.id, model.templateId)
        assertEquals("Home", model.widgetName)
        assertEquals(1, model.clickOnce)
        assertEquals("Home", widgetName(widgetId))
        // The configure screen returns OK with the widget id, as Android requires for the widget
        // to stay placed.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
    }

    @Test
    fun tapOnOneClickWidgetSendsTheTemplate() {
        saveTemplate("Home", listOf("222"), "On my way", widget = true)
        tapWidget(configure().first)
        // Tapping a one-click widget sends straight to the template's number.
        assertEquals("222", shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams.destinationAddress)
    }

    @Test
    fun tapOnTwoClickWidgetOpensSendDialog() {
        // A template without numbers and with clickOnce = 2: the tap opens the dialog with its id
        // instead of sending.
        val ask = saveTemplate("Ask", listOf(), clickOnce = 2, widget = true)
        tapWidget(configure().first)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(SendDialogActivity::class.java.name, started.component!!.className)
        assertEquals(ask.id, started.getIntExtra(SmsSenderBroadcast.EXTRA_TEMPLATE_VALUE_ID, 0))
    }

    @Test
    fun providerRedrawsASavedWidgetAndForgetsADeletedOne() {
        val home = saveTemplate("Home", listOf("222"), widget = true)
        val widgetId = newWidget()
        // The model is written straight to preferences, skipping the configure screen, so only the
        // provider can draw the name.
        TemplatesWidgetModel(widgetId, home.id, "Home", 1).savePreferences(app)

        // An update for this id makes the provider read the saved model and draw its name.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, SmsWidgetProvider::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
        idle()
        assertEquals("Home", widgetName(widgetId))

        // On delete the provider removes the saved model, so reading it back gives null.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, SmsWidgetProvider::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        idle()
        assertNull(TemplatesWidgetModel.retrieveModel(app, widgetId))
    }
}
