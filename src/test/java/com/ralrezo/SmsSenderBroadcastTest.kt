/*
 * Tests of the broadcast receiver that sends a template by id. They cover each refusal and the
 * fallback to the send dialog when permissions are missing. Each test calls setUpDevice itself,
 * the last one with grant = false. It then sends an explicit broadcast and drains the looper
 * before checking the toast and the SMS record.
 */
package com.ralrezo

import android.content.Intent

import android.telephony.SmsManager
import com.ralrezo.activities.SendDialogActivity
import com.ralrezo.broadcasts.SmsSenderBroadcast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SmsSenderBroadcastTest {

    private fun send(templateId: Int) {
        // The intent names the receiver class, so only SmsSenderBroadcast gets it; idle then lets
        // its onReceive run.
        app.sendBroadcast(Intent(app, SmsSenderBroadcast::class.java).putExtra(SmsSenderBroadcast.EXTRA_TEMPLATE_VALUE_ID, templateId))
        idle()
    }

    /**
     * A refusal means the given toast and no recorded send.
     */
    private fun assertRefused(message: Int) {
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams)
    }

    @Test
    fun refusesUnknownTemplate() {
        setUpDevice()
        send(42)
        assertRefused(R.string.cannot_send_template)
    }

    @Test
    fun refusesInAirplaneMode() {
        setUpDevice()
        // The template is valid, so only airplane mode can be the reason for the refusal.
        ShadowSettings.setAirplaneMode(true)
        send(saveTemplate("Home", listOf("111")).id)
        assertRefused(R.string.cannot_send_template_airplane_mode_on)
    }

    @Test
    fun refusesTemplateWithoutNumbers() {
        setUpDevice()
        // A template with no numbers gets the same toast as an unknown id.
        send(saveTemplate("Ask", listOf()).id)
        assertRefused(R.string.cannot_send_template)
    }

    @Test
    fun missingPermissionOpensSendDialog() {
        setUpDevice(grant = false)
        val template = saveTemplate("Home", listOf("111"))
        send(template.id)

        val started = shadowOf(app).nextStartedActivity
        assertEquals(SendDialogActivity::class.java.name, started.component!!.className)
        assertEquals(template.id, started.getIntExtra(SmsSenderBroadcast.EXTRA_TEMPLATE_VALUE_ID, 0))
        // The dialog is started with the template id and flagged as called from the widget.
        assertTrue(started.getBooleanExtra(SmsSenderBroadcast.EXTRA_CALLED_FROM_WIDGET, false))
        assertNull(shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams)
    }
}
