/*
 * Tests of the helpers that split and join number lists and of the contact name lookup.
 */
package com.ralrezo

import android.provider.ContactsContract.CommonDataKinds.Phone
import com.ralrezo.utils.ContactsUtil
import com.ralrezo.utils.Util
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    @Test
    fun numbersFieldRoundTripsAndDropsEmptyItems() {
        // Items are trimmed and empty ones dropped, so " 111, ,222 ," gives 111 and 222; joining
        // that list and splitting it again gives the same list.
        val numbers = Util.getStringsArrayListFromStr(" 111, ,222 ,")
        assertEquals(listOf("111", "222"), numbers)
        assertEquals(numbers, Util.getStringsArrayListFromStr(Util.getStringFromArrayList(numbers)))
    }

    @Test
    fun displayNameComesFromTheContactsProvider() {
        // With no contacts registered, and for a number no contact has, the lookup gives an empty
        // string.
        assertEquals("", ContactsUtil.getContactDisplayName(app, "111", Phone.NUMBER))
        registerContacts("Ann" to "111")
        assertEquals("Ann", ContactsUtil.getContactDisplayName(app, "111", Phone.NUMBER))
        assertEquals("", ContactsUtil.getContactDisplayName(app, "999", Phone.NUMBER))
    }
}
