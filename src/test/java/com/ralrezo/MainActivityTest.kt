/*
 * Robolectric tests of the main screen: the empty-state toast, switching from grid to list and
 * keeping that choice across a restart, and what a tap on a grid item does for one-click and
 * two-click templates. Each test starts with permissions granted and the SMS record cleared. It
 * seeds templates through the repository, then takes MainActivity through its whole startup with
 * setup.
 */
package com.ralrezo

import android.telephony.SmsManager
import android.widget.GridView
import android.widget.LinearLayout
import com.ralrezo.activities.MainActivity
import com.ralrezo.activities.SendDialogActivity
import com.ralrezo.broadcasts.SmsSenderBroadcast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = setUpDevice()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Builds the item's view without recycling and clicks it as the grid's own item click would,
     * then drains the looper so any send or activity start from the listener has happened.
     */
    private fun tapGridItem(activity: MainActivity, position: Int) {
        val grid = activity.findViewById<GridView>(R.id.ac_templateslistgrid_gridcontainer)
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, grid.adapter.getItemId(position))
        idle()
    }

    @Test
    fun startWithoutTemplatesShowsAddButtonAndToast() {
        // With no templates saved, the screen is expected to show its add button and a warning
        // toast right away.
        val activity = start().get()
        assertNotNull(activity.findViewById(R.id.ac_templateslistgrid_button_add_edit))
        assertEquals(app.getString(R.string.ac_templateslist_warning_no_templates), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun viewSwitchShowsRowsAndSurvivesRestart() {
        saveTemplate("Home", listOf("111"))
        saveTemplate("Work", listOf("222"))
        val controller = start()
        assertEquals(2, controller.get().findViewById<GridView>(R.id.ac_templateslistgrid_gridcontainer).adapter.count)

        // Switches the view through the options menu; the list container then holds one row per
        // template, 2 here.
        shadowOf(controller.get()).clickMenuItem(R.id.app_menu_template_view)
        assertEquals(2, controller.get().findViewById<LinearLayout>(R.id.ac_templateslist_list_container).childCount)
        // Destroying the first activity before building a second shows that the view choice
        // outlives the activity: the new one has no grid and lists both rows.
        controller.pause().stop().destroy()

        val restarted = start().get()
        assertNull(restarted.findViewById(R.id.ac_templateslistgrid_gridcontainer))
        assertEquals(2, restarted.findViewById<LinearLayout>(R.id.ac_templateslist_list_container).childCount)
    }

    @Test
    fun tapOnOneClickTemplateSendsItsText() {
        saveTemplate("Home", listOf("111", "222"), "On my way")
        tapGridItem(start().get(), 0)

        // The last recorded message went to 222, the later of the two numbers, and the whole text
        // fit in one part.
        val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals("222", sent.destinationAddress)
        assertEquals(listOf("On my way"), sent.parts)
        assertEquals(app.getString(R.string.success_sent_template), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapOnTwoClickTemplateOpensSendDialog() {
        // With clickOnce = 2 the tap is expected to start SendDialogActivity carrying the template
        // id, and nothing is sent.
        val template = saveTemplate("Ask", listOf("111"), clickOnce = 2)
        tapGridItem(start().get(), 0)

        val started = shadowOf(app).nextStartedActivity
        assertEquals(SendDialogActivity::class.java.name, started.component!!.className)
        assertEquals(template.id, started.getIntExtra(SmsSenderBroadcast.EXTRA_TEMPLATE_VALUE_ID, 0))
        assertNull(shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams)
    }
}
