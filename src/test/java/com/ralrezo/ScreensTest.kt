/*
 * Tests of the smaller screens: the contact picker's preselection and result, the manual's text,
 * the settings checkbox and the preference it writes, and the bottom navigation of the templates
 * screen. Each screen is built directly from its intent with Robolectric and checked through its
 * views, its result or the stored preferences.
 */
package com.ralrezo

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.CheckBoxPreference
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.support.design.widget.BottomNavigationView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.ralrezo.activities.ArchiveOldActivity
import com.ralrezo.activities.FavoritesActivity
import com.ralrezo.activities.InstructionActivity
import com.ralrezo.activities.PickContactsActivity
import com.ralrezo.activities.PreferenceActivity
import com.ralrezo.activities.TemplatesActivity
import com.ralrezo.utils.PreferenceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun pickerReturnsCheckedAndUnmatchedTypedNumbers() {
        // Three contacts for the picker; it compares 111 and 999 with the NUMBER column and
        // returns numbers.
        registerContacts("Ann" to "111", "Bob" to "222", "Cid" to "333")
        val intent = Intent(app, PickContactsActivity::class.java)
                .putExtra(PickContactsActivity.EXTRA_COMPARING_LIST, arrayListOf("111", "999"))
                .putExtra(PickContactsActivity.EXTRA_COMPARING_COLUMN, Phone.NUMBER)
                .putExtra(PickContactsActivity.EXTRA_RETURN_COLUMN, Phone.NUMBER)
        val activity = Robolectric.buildActivity(PickContactsActivity::class.java, intent).setup().get()
        val list = activity.findViewById<ListView>(R.id.ac_pickcontacts_list)
        // 111 is in the comparing list, so its row starts checked. Row 1 is Bob (222), as the
        // result below shows, and starts unchecked.
        assertTrue(list.isItemChecked(0))
        assertFalse(list.isItemChecked(1))

        // Clicking row 1 checks Bob; the id argument only mirrors the position.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        activity.findViewById<Button>(R.id.ac_pickcontacts_button_done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The expected result is the checked 111 and 222, then 999, which matched no contact and
        // is kept from the input list.
        assertEquals(arrayListOf("111", "222", "999"), shadowOf(activity).resultIntent.getSerializableExtra(PickContactsActivity.EXTRA_RETURN_LIST))
    }

    @Test
    fun manualShowsItsText() {
        val activity = Robolectric.buildActivity(InstructionActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.instruction_text), activity.findViewById<TextView>(R.id.ac_instruction_text).text.toString())
    }

    @Test
    fun settingsCheckBoxWritesTheHistoryPreference() {
        val activity = Robolectric.buildActivity(PreferenceActivity::class.java).setup().get()
        val key = app.getString(R.string.pref_hide_from_history_key)
        // findPreference on a PreferenceActivity is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val checkBox = activity.findPreference(key) as CheckBoxPreference
        assertTrue(checkBox.isChecked)
        checkBox.isChecked = false
        // Unchecking must write false at once. The fallback true makes the check fail if nothing
        // was stored.
        assertFalse(PreferenceUtil.getBoolean(app, key, true))
    }

    @Test
    fun navigationBarOpensArchiveAndFavoritesAndFinishesTheScreen() {
        // Each pass builds a new TemplatesActivity, because the screen is expected to finish after
        // it navigates.
        for ((item, screen) in listOf(R.id.navigation_archive to ArchiveOldActivity::class.java,
                R.id.navigation_favorites to FavoritesActivity::class.java)) {
            val activity = Robolectric.buildActivity(TemplatesActivity::class.java).setup().get()
            activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = item
            // Advances the main looper's clock by 300 ms and runs what falls due, so work posted
            // with a delay of up to that long has run before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertTrue(activity.isFinishing)
        }
    }
}
