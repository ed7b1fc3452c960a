/*
 * Tests of the send dialog opened for a template id. They cover sending a template without numbers
 * to typed ones, merging numbers picked in the contact picker into the typed field, an unknown id,
 * and closing with No. Every test grants permissions and clears the SMS record first. Most then
 * save a template and open the dialog with its id.
 */
package com.ralrezo

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.telephony.SmsManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ralrezo.activities.PickContactsActivity
import com.ralrezo.activities.SendDialogActivity
import com.ralrezo.broadcasts.SmsSenderBroadcast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SendDialogActivityTest {

    @Before
    fun setUp() = setUpDevice()

    /**
     * setup runs create, start and resume, so the dialog's views are ready when the test reads
     * them.
     */
    private fun open(templateId: Int): SendDialogActivity = Robolectric.buildActivity(SendDialogActivity::class.java,
            Intent(app, SendDialogActivity::class.java).putExtra(SmsSenderBroadcast.EXTRA_TEMPLATE_VALUE_ID, templateId)).setup().get()

    @Test
    fun templateWithoutNumbersIsSentToTypedNumbers() {
        val activity = open(saveTemplate("Ask", listOf(), "Call me").id)
        assertEquals("Call me", activity.findViewById<TextView>(R.id.tvSmsText).text.toString())

        // Numbers are typed comma-separated with spaces. The last recorded send goes to 444, the
        // second number, without its leading space.
        activity.findViewById<EditText>(R.id.etPhoneNumbers).setText("333, 444")
        activity.findViewById<Button>(R.id.ac_senddialog_button_yes).performClick()
        idle()

        val sent = shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams
        assertEquals("444", sent.destinationAddress)
        assertEquals(listOf("Call me"), sent.parts)
        // The activity is expected to finish itself after sending.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickedNumbersAreAddedToTypedOnes() {
        val activity = open(saveTemplate("Ask", listOf()).id)
        val field = activity.findViewById<EditText>(R.id.etPhoneNumbers)
        field.setText("333")
        activity.findViewById<Button>(R.id.btnPhoneNumbers).performClick()

        // The picker is started for a result and gets the numbers already typed as its comparing
        // list, so those come preselected.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PickContactsActivity::class.java.name, picker.intent.component!!.className)
        assertEquals(arrayListOf("333"), picker.intent.getSerializableExtra(PickContactsActivity.EXTRA_COMPARING_LIST))
        // receiveResult hands the picker's reply to the dialog's onActivityResult, as if the
        // picker had finished with OK.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().putExtra(PickContactsActivity.EXTRA_RETURN_LIST, arrayListOf("333", "555")))
        // 333 was both typed and returned, yet the field shows it once, joined with 555 by comma
        // and space.
        assertEquals("333, 555", field.text.toString())

        // Cleared by hand, then a new pick: only the new number remains.
        field.setText("")
        activity.findViewById<Button>(R.id.btnPhoneNumbers).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra(PickContactsActivity.EXTRA_RETURN_LIST, arrayListOf("666")))
        assertEquals("666", field.text.toString())
    }

    @Test
    fun unknownTemplateShowsNotFoundDialog() {
        // No template was saved, so no template has id 42, and the dialog shows its not-found
        // alert.
        val activity = open(42)
        // The alert is the support-library AlertDialog, so its message view and buttons are read
        // from it directly.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.could_not_find_template), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the alert is expected to finish the activity once the looper has run.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun noClosesWithoutSending() {
        val activity = open(saveTemplate("Home", listOf("111")).id)
        activity.findViewById<Button>(R.id.ac_senddialog_button_no).performClick()
        idle()
        assertTrue(activity.isFinishing)
        // The null relies on setUpDevice having cleared the record before the test.
        assertNull(shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams)
    }
}
