/*
 * Shared helpers for the Robolectric tests: they reset the recorded SMS sends and grant the app's
 * permissions, drain the main looper, store templates through the app's own repository, and
 * install an in-test contacts provider. A test that needs permissions calls setUpDevice before
 * building its screen. It seeds data with saveTemplate or registerContacts, acts, then calls idle
 * so that work posted to the main looper has run before it asserts. The app property is read anew
 * on each access, so it gives the current test's application.
 */
package com.ralrezo

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.SmsManager
import com.ralrezo.database.TemplateRepository
import com.ralrezo.model.Template
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

val app: Application get() = RuntimeEnvironment.getApplication()

/** A phone with no text sent yet, where every permission the app asks for is granted unless not wanted. */
fun setUpDevice(grant: Boolean = true) {
    // Clears the last recorded multipart text, so an assertNull on
    // lastSentMultipartTextMessageParams after this call means the code under test sent nothing.
    shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams()
    // With grant = false nothing is granted, which SmsSenderBroadcastTest uses to reach the send
    // dialog instead of a send.
    if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
}

/**
 * Runs the tasks already due on the main looper, so clicks, broadcasts and posted work finish
 * before a test checks their effects.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Saves a template through the app's repository and reads it back with its new id. */
fun saveTemplate(name: String, numbers: List<String>, text: String = "Hello", clickOnce: Int = 1,
                 widget: Boolean = false, archive: Boolean = false): Template {
    val template = Template()
    template.name = name
    template.numbers = ArrayList(numbers)
    template.text = text
    template.clickOnce = clickOnce
    template.needsWidget = widget
    template.isArchive = archive
    // The order number is taken from the repository before saving, so templates saved one after
    // another get 1, 2, 3, as TemplateRepositoryTest checks.
    template.orderNumber = TemplateRepository.getOrderValue(app)
    TemplateRepository.putNewTemplateToDB(app, template)
    // The new id is only known after the insert, so the template is looked up again by name among
    // active and archived templates. orEmpty covers the null these lists give when empty, and
    // first throws if no template of that name exists. Names must be unique within a test, since
    // the first match wins.
    return (TemplateRepository.getActiveTemplatesList(app).orEmpty() + TemplateRepository.getArchivingTemplatesList(app).orEmpty())
            .first { it.name == name }
}

/** Gives the device these phone contacts (name to number), as the contacts provider would. */
fun registerContacts(vararg contacts: Pair<String, String>) {
    ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // A null projection falls back to the name and number columns.
            val columns = projection ?: arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)
            val cursor = MatrixCursor(columns)
            for ((name, number) in contacts) {
                // The selection text itself is ignored: any non-null selection is treated as a
                // match on the number in the first argument, and a null selection returns every
                // contact.
                if (selection == null || args!![0] == number) {
                    // Every column other than the display name gets the number, so for
                    // (DISPLAY_NAME, NUMBER) and Ann to 111 the row is (Ann, 111).
                    cursor.addRow(columns.map { if (it == Phone.DISPLAY_NAME) name else number })
                }
            }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        // Writes change nothing here: insert gives null and delete or update report zero rows.
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    })
}
