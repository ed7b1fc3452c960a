/*
 * Confirms and sends one SMS template, opened from a widget or elsewhere with a template id in its
 * intent. onCreate loads the template and either shows an error dialog or shows the text. When the
 * template has no stored numbers, it also shows a field for typed or picked numbers. The yes
 * button runs the contacts and SMS permission checks, forwards the launching intent to
 * SmsSenderBroadcast and closes the task. A round trip to the contacts picker merges the chosen
 * numbers into pickedContacts and back into the field, which sendSmsMessage then reads.
 */
package com.ralrezo.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.ralrezo.AppState
import com.ralrezo.R
import com.ralrezo.broadcasts.SmsSenderBroadcast
import com.ralrezo.database.TemplateRepository
import com.ralrezo.model.Template
import com.ralrezo.utils.ContactsUtil
import com.ralrezo.utils.PermissionRequest
import com.ralrezo.utils.SmsUtil
import com.ralrezo.utils.Util

class SendDialogActivity : AppCompatActivity() {
    /**
     * Set from EXTRA_CALLED_FROM_WIDGET; it only decides whether the analytics event is logged.
     */
    private var calledFromWidget = false
    /**
     * Stays null when the template carries its own numbers, and sendSmsMessage uses that null to
     * skip the typed-numbers branch.
     */
    private var numbersField: EditText? = null
    private var templateForSend: Template? = null
    /**
     * Mirrors the numbers in the field; onActivityResult appends only numbers not already in it.
     */
    private var pickedContacts = ArrayList<String>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_send_dialog)

        // Stretches the window to the full width and height of the screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        calledFromWidget = intent.getBooleanExtra(SmsSenderBroadcast.EXTRA_CALLED_FROM_WIDGET, false)
        if (calledFromWidget) {
            AppState.analytics!!.logEvent("send_from_widget", Bundle())
        }

        // A missing extra gives id 0, which is looked up like any other id.
        val messageId = intent.getIntExtra(SmsSenderBroadcast.EXTRA_TEMPLATE_VALUE_ID, 0)
        templateForSend = TemplateRepository.getTemplateById(this, messageId)

        // Without a template there is nothing to send, so only a dialog is shown and its button
        // closes the task; the yes and no buttons get no listeners.
        if (templateForSend == null) {
            val appName = getString(R.string.app_name)
            AlertDialog.Builder(this)
                    .setTitle(appName)
                    .setMessage(getString(R.string.could_not_find_template))
                    .setPositiveButton("Close") { _, _ -> finishAndRemoveTask() }
                    .show()
        } else {
            val template = templateForSend!!
            findViewById<TextView>(R.id.tvSmsText).text = template.text

            val numbers = template.numbers
            // A non-empty stored list means the template already has its recipients, so the number
            // entry row is hidden and numbersField stays null.
            if (numbers != null && !numbers.isEmpty()) {
                findViewById<View>(R.id.llContacts).visibility = View.GONE
            } else {
                findViewById<View>(R.id.llContacts).visibility = View.VISIBLE
                numbersField = findViewById(R.id.etPhoneNumbers)
            }

            findViewById<Button>(R.id.ac_senddialog_button_yes).setOnClickListener { askForPermissionsAndSend() }
            findViewById<Button>(R.id.ac_senddialog_button_no).setOnClickListener { finishAndRemoveTask() }
        }
    }

    /**
     * Sends only when both checks return true, and because of && the SMS check runs only after the
     * contacts check passes. When either returns false nothing is sent here;
     * onRequestPermissionsResult calls this again after a grant.
     */
    private fun askForPermissionsAndSend() {
        if (ContactsUtil.askForContactsAccess(this, PermissionRequest.Contacts) && SmsUtil.askForSmsAccess(this, PermissionRequest.SMS)) {
            sendSmsMessage()
            finishAndRemoveTask()
        }
    }

    public override fun  onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PermissionRequest.Contacts.value) {
            // Both entries of the result must be granted, so a result with fewer than two entries
            // counts as refused; on success both checks run again rather than sending directly.
            if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                askForPermissionsAndSend()
            } else {
                val toastMessage = getString(R.string.app_name) + " " + getString(R.string.needs_read_contacts_permission)
                Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == PermissionRequest.SMS.value) {
            // Same rule for the SMS request: two granted entries rerun the checks, anything else
            // shows a toast and leaves the dialog open.
            if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                askForPermissionsAndSend()
            } else {
                val toastMessage = getString(R.string.app_name) + " " + getString(R.string.needs_sms_permission)
                Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Reuses the activity's own launching intent, retargeted to SmsSenderBroadcast, so its
     * template id and widget flag extras travel with the broadcast.
     */
    private fun sendSmsMessage() {
        val template = templateForSend!!
        val numbers = template.numbers
        // Stored numbers win, and typed numbers are read only when the template has none. With no
        // stored numbers and a blank field nothing is broadcast, though the caller still closes
        // the task.
        if (numbers != null && !numbers.isEmpty()) {
            intent.setClass(this, SmsSenderBroadcast::class.java)
            sendBroadcast(intent)
        } else if (numbersField != null && !numbersField!!.text.toString().isBlank()) {
            // Trimming with it <= ' ' drops spaces and control characters at both ends, so two
            // spaces, 555 and a newline become 555.
            val trimmedNumbers = numbersField!!.text.toString().trim { it <= ' ' }
            val numbersList = Util.getStringsArrayListFromStr(trimmedNumbers)
            intent.setClass(this, SmsSenderBroadcast::class.java)
            // The parsed list goes in as an extra next to the template id already in the intent.
            intent.putExtra(SmsSenderBroadcast.EXTRA_LIST_OF_SMS_NUMBERS, numbersList)
            sendBroadcast(intent)
        }
    }

    /**
     * Handles only btnPhoneNumbers and reads numbersField with !!, so it relies on the number
     * entry row being shown.
     */
    fun onClick(v: View) {
        when (v.id) {
            R.id.btnPhoneNumbers -> {
                val intent = Intent(this, PickContactsActivity::class.java)

                // The picker gets the current field contents to compare against. pickedContacts is
                // rebuilt from the field, also when it was emptied, so that hand edits are kept.
                pickedContacts = Util.getStringsArrayListFromStr(numbersField!!.text.toString().trim { it <= ' ' })
                // The comparing list is passed only when the field has text; an empty field opens
                // the picker with no comparison.
                if (numbersField!!.text.length > 0) {
                    intent.putExtra(PickContactsActivity.EXTRA_COMPARING_LIST, pickedContacts)
                }
                // Comparing and returning by Phone.NUMBER makes the picker hand back phone
                // numbers, the same kind of string that pickedContacts holds.
                intent.putExtra(PickContactsActivity.EXTRA_COMPARING_COLUMN, Phone.NUMBER)
                intent.putExtra(PickContactsActivity.EXTRA_RETURN_COLUMN, Phone.NUMBER)
                startActivityForResult(intent, PICK_CONTACTS_ID)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores cancelled results, other request codes and missing data.
        if (data != null && requestCode == PICK_CONTACTS_ID && resultCode == Activity.RESULT_OK) {
            val tempNumbers = data.getSerializableExtra(PickContactsActivity.EXTRA_RETURN_LIST) as ArrayList<String>
            val size = tempNumbers.size
            // Appends each returned number not already present and keeps the order: pickedContacts
            // [A, B] with result [B, C] gives [A, B, C], which is then written back into the
            // field.
            for (i in 0 until size) {
                val currentNumber = tempNumbers[i]
                if (!pickedContacts.contains(currentNumber))
                    pickedContacts.add(currentNumber)
            }
            numbersField!!.setText(Util.getStringFromArrayList(pickedContacts))
        }
    }

    companion object {
        private val TAG = SendDialogActivity::class.java.simpleName
        /**
         * Request code that onActivityResult matches to recognise the picker's result.
         */
        protected var PICK_CONTACTS_ID = 200
    }
}
