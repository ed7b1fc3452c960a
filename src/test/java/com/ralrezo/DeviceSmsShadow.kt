package com.ralrezo

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/**
 * The device's SMS fragmenter, which Robolectric leaves to the radio service: texts are split into
 * parts of 160 characters. Sending itself stays with Robolectric's ShadowSmsManager.
 */
@Implements(SmsManager::class)
class DeviceSmsShadow : ShadowSmsManager() {
    @Implementation
    protected fun divideMessage(text: String): ArrayList<String> = ArrayList(text.chunked(160))
}
