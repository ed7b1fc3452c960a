/*
 * Checks EditListActivity's list of active templates. Each row holds an order-number field as its
 * first child and the template view as its second. Tapping the template view opens a dialog whose
 * positive, negative and neutral buttons edit, delete and archive the template. Numbers typed into
 * the order fields, including the field still in focus, are saved when the screen pauses, and the
 * active list then reads back sorted by them. The last two tests change the shared
 * AppState.licenseInfo, which forgetLicence resets after each test.
 */
package com.ralrezo

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrezo.activities.AddEditActivity
import com.ralrezo.activities.EditListActivity
import com.ralrezo.billing.LicenseInfo
import com.ralrezo.database.TemplateRepository
import com.ralrezo.model.Template
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class EditListActivityTest {

    @Before
    fun setUp() = setUpDevice()

    @After
    fun forgetLicence() {
        AppState.licenseInfo = LicenseInfo()
    }

    private fun open() = Robolectric.buildActivity(EditListActivity::class.java).setup().get()

    private fun rows(activity: EditListActivity) = activity.findViewById<LinearLayout>(R.id.ac_editlist_list_container)

    /** Taps the template's row and answers the dialog with the given button. */
    private fun tapAndChoose(activity: EditListActivity, row: Int, button: Int) {
        (rows(activity).getChildAt(row) as LinearLayout).getChildAt(1).performClick()
        // The latest alert dialog is the one the tap just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    @Test
    fun listsActiveTemplatesAndEditOpensThem() {
        val home = saveTemplate("Home", listOf("111"))
        saveTemplate("Work", listOf("222"))
        saveTemplate("Old", listOf("333"), archive = true)
        val activity = open()
        assertEquals(2, rows(activity).childCount)
        assertEquals("Home", rows(activity).getChildAt(0).findViewById<TextView>(R.id.template_item_subject).text.toString())

        tapAndChoose(activity, 0, DialogInterface.BUTTON_POSITIVE)
        val started = shadowOf(activity).nextStartedActivity
        // The tapped template is passed to edit mode; only its id is compared.
        assertEquals(AddEditActivity.ACTIVITY_MODE_EDIT_TEMPLATE, started.getIntExtra(AddEditActivity.ACTIVITY_MODE_KEY, 0))
        assertEquals(home.id, (started.getSerializableExtra(AddEditActivity.EDITED_VALUE_TRANSFER_KEY) as Template).id)
    }

    @Test
    fun deleteRemovesAndArchiveArchivesTheTemplate() {
        val home = saveTemplate("Home", listOf("111"))
        val work = saveTemplate("Work", listOf("222"))
        val activity = open()

        tapAndChoose(activity, 0, DialogInterface.BUTTON_NEGATIVE)
        assertNull(TemplateRepository.getTemplateById(app, home.id))
        // The deleted template's row leaves the list at once, without reopening the screen.
        assertEquals(1, rows(activity).childCount)

        // A number typed into the field that still has the focus is saved with the archive flag.
        val orderField = (rows(activity).getChildAt(0) as LinearLayout).getChildAt(0) as EditText
        orderField.requestFocus()
        orderField.setText("5")
        tapAndChoose(activity, 0, DialogInterface.BUTTON_NEUTRAL)
        assertTrue(TemplateRepository.getTemplateById(app, work.id)!!.isArchive)
        assertEquals(5, TemplateRepository.getTemplateById(app, work.id)!!.orderNumber)
        // The archived template drops out of the active list.
        assertEquals(0, rows(activity).childCount)
    }

    @Test
    fun typedOrderNumbersAreSavedWhenTheScreenIsLeft() {
        val home = saveTemplate("Home", listOf("111"))
        val work = saveTemplate("Work", listOf("222"))
        val gym = saveTemplate("Gym", listOf("333"))
        val controller = Robolectric.buildActivity(EditListActivity::class.java).setup()
        val fields = (0..2).map { (rows(controller.get()).getChildAt(it) as LinearLayout).getChildAt(0) as EditText }
        // Each field starts from the stored order number; Home, saved first, shows 1.
        assertEquals("1", fields[0].text.toString())
        listOf("9", "", "1").zip(fields).forEach { (typed, field) -> field.requestFocus(); field.setText(typed) }

        // Gym's field still has the focus when the screen is left; Work's was emptied.
        controller.pause()
        // Home takes 9 and Gym takes 1, while Work's emptied field leaves its number at 2.
        assertEquals(listOf(9, 2, 1), listOf(home, work, gym).map { TemplateRepository.getTemplateById(app, it.id)!!.orderNumber })
        // The active list comes back in ascending order number: 1, 2, 9.
        assertEquals(listOf("Gym", "Work", "Home"), TemplateRepository.getActiveTemplatesList(app)!!.map { it.name })
    }

    @Test
    fun freeLimitOffersPremiumOnlyOnceTheLicenceIsKnown() {
        listOf("A", "B", "C").forEach { saveTemplate(it, listOf("1")) }
        val activity = open()
        val add = activity.findViewById<Button>(R.id.ac_editlist_addnewtemplate)

        // Three templates already exist, yet before the licence is ready the add button still
        // opens AddEditActivity.
        add.performClick()
        assertEquals(AddEditActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        AppState.licenseInfo.ready = true
        add.performClick()
        // Once the licence is ready and not premium, adding opens no screen and shows the
        // subscription prompt instead.
        assertNull(shadowOf(activity).nextStartedActivity)
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.subscription_prompt_title), shadowOf(offer).title)
    }

    @Test
    fun premiumShowsPremiumTitleAndHidesTheOffer() {
        AppState.licenseInfo.premiumSubscription = true
        val activity = open()
        assertEquals(app.getString(R.string.app_name_premium), activity.title)
        val menu = RoboMenu(activity)
        // onCreateOptionsMenu is called by hand on a RoboMenu so that the item's visibility can be
        // read directly.
        activity.onCreateOptionsMenu(menu)
        assertFalse(menu.findItem(R.id.app_menu_go_premium).isVisible)
    }
}
