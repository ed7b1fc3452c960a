/*
 * Receives a broadcast carrying a template id, loads that template and sends its text as SMS to
 * each destination number, showing a toast with the outcome. The steps run in order: template
 * lookup, airplane-mode check, choosing the numbers (the template's own list, else the intent's
 * list), permission check, then sending. If contacts, phone-state or SMS permission is missing, it
 * opens SendDialogActivity with the template id instead of sending. The templateForSend field is
 * written by onReceive and read by messageBody, so it ties each send to the most recent lookup.
 */
package com.ralrezo.broadcasts

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.provider.Telephony
import android.support.v4.content.ContextCompat
import android.telephony.SmsManager
import android.util.Log
import android.view.Gravity
import android.widget.Toast

import com.ralrezo.R
import com.ralrezo.activities.SendDialogActivity
import com.ralrezo.database.SmsColumns
import com.ralrezo.database.TemplateRepository
import com.ralrezo.model.Template
import com.ralrezo.utils.PreferenceUtil

import java.security.InvalidParameterException

class SmsSenderBroadcast : BroadcastReceiver() {

    /**
     * Reassigned on every onReceive from the repository lookup, so it holds null after a failed
     * lookup; messageBody dereferences it with !!, so read it only after the null check.
     */
    private var templateForSend: Template? = null

    /**
     * A null template text is appended by StringBuilder as the literal string "null".
     */
    private val messageBody: String
        get() {
            val body = StringBuilder()
            body.append(templateForSend!!.text)
            return body.toString()
        }

    /**
     * A null context or intent throws instead of being silently ignored.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            throw InvalidParameterException("context parameter should not be null.")
        }
        if (intent == null) {
            throw InvalidParameterException("intent parameter should not be null.")
        }
        val contentResolver = context.contentResolver

        // A missing id extra falls back to 0, which is then looked up like any other id.
        val id = intent.getIntExtra(EXTRA_TEMPLATE_VALUE_ID, 0)

        templateForSend = TemplateRepository.getTemplateById(context, id)
        if (templateForSend == null) {
            val toast = Toast.makeText(context, R.string.cannot_send_template, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            return
        }

        // The default of 0 treats an absent setting as airplane mode off.
        val airplaneMode = Settings.System.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1
        if (airplaneMode) {
            val toast = Toast.makeText(context, R.string.cannot_send_template_airplane_mode_on, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            return
        }

        // The template's own numbers win; the intent's list is consulted only when the template
        // has none.
        var numbers: ArrayList<String>? = templateForSend!!.numbers
        if (numbers == null || numbers.isEmpty()) {
            numbers = intent.getStringArrayListExtra(EXTRA_LIST_OF_SMS_NUMBERS)
        }
        if (numbers == null || numbers.isEmpty()) {
            val toast = Toast.makeText(context, R.string.cannot_send_template, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            return
        }

        val mayReadContacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        val mayReadPhoneState = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        val maySendSms = ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
        // All three permissions are needed; if any one is missing, nothing is sent here and the
        // dialog takes over.
        if (!mayReadContacts || !mayReadPhoneState || !maySendSms) {
            showSendDialog(context, templateForSend!!.id)
            return
        }

        val message = messageBody

        // Stays true only if every number was accepted by sendMessage, so one rejected number
        // switches the final toast to the failure text.
        var allSent = true
        for (number in numbers) {
            Log.v(TAG, "sending: $number")
            if (!sendMessage(context, number, message)) allSent = false
        }
        // Shown once, after every number has been handed to SmsManager; a rejected number makes it
        // a failure notice.
        val toast = Toast.makeText(context, if (allSent) R.string.success_sent_template else R.string.cannot_send_template_number, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
     */
    private fun showSendDialog(context: Context, messageId: Int) {
        val intent = Intent()
        intent.setClass(context, SendDialogActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(EXTRA_TEMPLATE_VALUE_ID, messageId)
        intent.putExtra(EXTRA_CALLED_FROM_WIDGET, true)
        ContextCompat.startActivity(context, intent, null)
    }

    /**
     * Returns false only for IllegalArgumentException from sending or saving; any other exception
     * propagates out of onReceive. True means the parts were handed to SmsManager, not that they
     * were delivered.
     */
    private fun sendMessage(context: Context, number: String, message: String): Boolean {
        try {
            sendSms(number, message)
            // Before KitKat, the app writes the message into the SMS provider itself, but only
            // when the preference is false; its default of true keeps messages out of history.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                val key = context.getString(R.string.pref_hide_from_history_key)
                if (!PreferenceUtil.getBoolean(context, key, true)) {
                    saveMessageToHistory(context, number, message)
                }
            }
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Argument exception", e)
            return false
        }

        if (LOGV) Log.v(TAG, "Message sent")
        return true
    }

    /**
     * Inserts one row typed as sent, stamped with the current time, into the provider behind
     * SmsColumns.SMS_CONTENT_URI.
     */
    private fun saveMessageToHistory(context: Context, number: String, message: String) {
        if (LOGV) Log.v(TAG, "saveMessageToHistory called!")
        val values = ContentValues()
        values.put("address", number)
        values.put("body", message)
        values.put("date", System.currentTimeMillis())
        values.put("type", Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT)
        context.contentResolver.insert(SmsColumns.SMS_CONTENT_URI, values)
    }

    @Throws(IllegalArgumentException::class)
    private fun sendSms(number: String, message: String) {
        val smsManager = SmsManager.getDefault()

        // divideMessage splits text longer than one SMS into parts; the empty lists supply no sent
        // or delivery intents, so no result is reported back.
        val messageParts = smsManager.divideMessage(message)
        smsManager.sendMultipartTextMessage(number, null, messageParts, ArrayList(), ArrayList())
    }

    companion object {

        private val TAG = SmsSenderBroadcast::class.java.simpleName

        var EXTRA_LIST_OF_SMS_NUMBERS = "extra_list_of_sms_numbers"
        val EXTRA_TEMPLATE_VALUE_ID = "extraMessageValueId"
        val EXTRA_CALLED_FROM_WIDGET = "extraCalledFromWidget"

        private val LOGV = true
    }

}
