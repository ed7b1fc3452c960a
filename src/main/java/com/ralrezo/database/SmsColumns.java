package com.ralrezo.database;

import android.net.Uri;

/**
 * The SMS provider's sent box, where texts are written to the message history.
 */
public class SmsColumns {
    public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms/sent");
}
