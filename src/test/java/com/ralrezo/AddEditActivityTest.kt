/*
 * Drives AddEditActivity under Robolectric through its intent modes, form fields and buttons, then
 * checks what was stored through TemplateRepository. open builds a new-mode or edit-mode intent
 * and runs the activity through setup. Its creation-time work, such as filling fields or
 * requesting contacts access, has therefore already run when a test starts. Most tests call
 * setUpDevice first; the last test leaves it out and sees the permission request instead. Toasts
 * and dialogs are read back through Robolectric's shadows, and tests call idle after a dialog
 * button before checking.
 */
package com.ralrezo

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrezo.activities.AddEditActivity
import com.ralrezo.activities.PickContactsActivity
import com.ralrezo.database.TemplateRepository
import com.ralrezo.model.Template
import com.ralrezo.utils.PermissionRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddEditActivityTest {

    /**
     * With a null template the screen opens blank in new mode. Otherwise the template goes in the
     * intent under EDITED_VALUE_TRANSFER_KEY, and the edit test shows it filling the fields.
     */
    private fun open(edited: Template? = null): AddEditActivity {
        val intent = Intent(app, AddEditActivity::class.java)
        if (edited == null) {
            intent.putExtra(AddEditActivity.ACTIVITY_MODE_KEY, AddEditActivity.ACTIVITY_MODE_NEW_TEMPLATE)
        } else {
            intent.putExtra(AddEditActivity.ACTIVITY_MODE_KEY, AddEditActivity.ACTIVITY_MODE_EDIT_TEMPLATE)
            intent.putExtra(AddEditActivity.EDITED_VALUE_TRANSFER_KEY, edited)
        }
        return Robolectric.buildActivity(AddEditActivity::class.java, intent).setup().get()
    }

    private fun fill(activity: Activity, name: String, numbers: String, text: String) {
        activity.findViewById<EditText>(R.id.ac_addedit_field_edit_name).setText(name)
        activity.findViewById<EditText>(R.id.ac_addedit_field_phone_numbers).setText(numbers)
        activity.findViewById<EditText>(R.id.ac_addedit_field_text).setText(text)
    }

    /**
     * performClick runs the click listener synchronously, so callers can check results right after
     * it returns.
     */
    private fun save(activity: Activity) = activity.findViewById<Button>(R.id.ac_addedit_button_saveexit).performClick()

    @Test
    fun newTemplateIsSavedAndScreenCloses() {
        setUpDevice()
        val activity = open()
        fill(activity, "Home", "111, 222", "On my way")
        // Checking this box is what makes needsWidget true below.
        activity.findViewById<CheckBox>(R.id.ac_addedit_checkbox_widget).isChecked = true
        save(activity)

        val saved = TemplateRepository.getActiveTemplatesList(app)!!.single()
        assertEquals("Home", saved.name)
        // The text "111, 222" is split at the comma and trimmed into two numbers.
        assertEquals(listOf("111", "222"), saved.numbers)
        assertEquals("On my way", saved.text)
        // A template with numbers is stored with clickOnce 1; the next test shows that an empty
        // numbers field gives 2.
        assertEquals(1, saved.clickOnce)
        assertTrue(saved.needsWidget)
        // The only template saved gets order number 1.
        assertEquals(1, saved.orderNumber)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun templateWithoutNumbersIsSavedAsTwoClick() {
        setUpDevice()
        val activity = open()
        fill(activity, "Ask", "", "Call me")
        save(activity)
        assertEquals(2, TemplateRepository.getActiveTemplatesList(app)!!.single().clickOnce)
    }

    @Test
    fun emptyNameOrTextIsRefused() {
        setUpDevice()
        val activity = open()
        // A name of only spaces is refused like an empty one, so the input is trimmed before the
        // check; the blank text below is refused the same way.
        fill(activity, "  ", "111", "Hi")
        save(activity)
        assertEquals(app.getString(R.string.ac_add_edit_warning_invalid_name), ShadowToast.getTextOfLatestToast())

        fill(activity, "Home", "111", " ")
        save(activity)
        assertEquals(app.getString(R.string.ac_add_edit_warning_no_text), ShadowToast.getTextOfLatestToast())
        // Neither refused save wrote a row; with no templates stored, the repository returns null
        // rather than an empty list.
        assertNull(TemplateRepository.getActiveTemplatesList(app))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun editedTemplateIsUpdatedInPlace() {
        setUpDevice()
        val template = saveTemplate("Home", listOf("111"), "Old text")
        val activity = open(template)
        assertEquals("Home", activity.findViewById<EditText>(R.id.ac_addedit_field_edit_name).text.toString())
        activity.findViewById<EditText>(R.id.ac_addedit_field_text).setText("New text")
        save(activity)

        val updated = TemplateRepository.getActiveTemplatesList(app)!!.single()
        // The id is unchanged and single() finds one row, so editing updated the existing row
        // instead of adding a copy.
        assertEquals(template.id, updated.id)
        assertEquals("New text", updated.text)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tappingANumberRowAndYesRemovesIt() {
        setUpDevice()
        val activity = open(saveTemplate("Home", listOf("111", "222")))
        val rows = activity.findViewById<LinearLayout>(R.id.ac_addedit_container_phone_numbers)
        assertEquals("111", rows.getChildAt(0).findViewById<TextView>(R.id.contact_number).text.toString())
        // Each number has its own row in the container, and tapping a row opens a confirmation
        // dialog.
        rows.getChildAt(0).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // Removing 111 rewrites the numbers field from the remaining list, so the field and the
        // rows stay in step.
        assertEquals("222", activity.findViewById<EditText>(R.id.ac_addedit_field_phone_numbers).text.toString())
        assertEquals(1, rows.childCount)
        assertEquals(app.getString(R.string.ac_add_edit_contact_removed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickedContactsReplaceTheNumbers() {
        setUpDevice()
        val activity = open()
        activity.findViewById<EditText>(R.id.ac_addedit_field_phone_numbers).setText("111, 999")
        activity.findViewById<Button>(R.id.ac_addedit_button_phone_numbers).performClick()

        val picker = shadowOf(activity).nextStartedActivityForResult
        // The field's current numbers go to the picker as its comparing list, so those contacts
        // start checked.
        assertEquals(arrayListOf("111", "999"), picker.intent.getSerializableExtra(PickContactsActivity.EXTRA_COMPARING_LIST))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putExtra(PickContactsActivity.EXTRA_RETURN_LIST, arrayListOf("999", "222")))
        // The picker's return list replaces the field rather than merging with it: 111 is dropped,
        // 222 is added, and the items are joined with ", ".
        assertEquals("999, 222", activity.findViewById<EditText>(R.id.ac_addedit_field_phone_numbers).text.toString())
        assertEquals(2, activity.findViewById<LinearLayout>(R.id.ac_addedit_container_phone_numbers).childCount)
    }

    @Test
    fun withoutContactsAccessItAsksAndARefusalClosesTheScreen() {
        // This test skips setUpDevice, and creating the activity requests both contacts
        // permissions under PermissionRequest.Contacts.
        val activity = open()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PermissionRequest.Contacts.value, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS), request.requestedPermissions)

        // Denying both permissions finishes the screen and shows a toast that starts with the app
        // name.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.app_name) + " " + app.getString(R.string.needs_read_contacts_permission),
                ShadowToast.getTextOfLatestToast())
    }
}
