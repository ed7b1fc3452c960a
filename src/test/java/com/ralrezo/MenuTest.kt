/*
 * Tests of the shared options menu, driven from ArchiveOldActivity and, for the subscription
 * offer, from MainActivity. Each item is clicked through the shadow activity, and the intent it
 * started is read back from the queue of started activities.
 */
package com.ralrezo

import android.content.Intent
import android.widget.PopupMenu
import com.ralrezo.activities.ArchiveOldActivity
import com.ralrezo.activities.InstructionActivity
import com.ralrezo.activities.MainActivity
import com.ralrezo.activities.PreferenceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    @Test
    fun menuItemsOpenTheirScreensAndPages() {
        val activity = Robolectric.buildActivity(ArchiveOldActivity::class.java).setup().get()
        // The PopupMenu only supplies an empty Menu to inflate into, so the test can inspect the
        // inflated items directly.
        val menu = PopupMenu(activity, activity.window.decorView).menu
        activity.onCreateOptionsMenu(menu)
        // The settings item is hidden on the archive screen. The click further down still opens
        // settings, because clickMenuItem hands the id to the activity whatever the item's
        // visibility.
        assertFalse(menu.findItem(R.id.app_menu_settings).isVisible)

        // nextStartedActivity removes the intent it returns, so each call sees only the activity
        // started by its own click.
        fun open(item: Int): Intent {
            shadowOf(activity).clickMenuItem(item)
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(ArchiveOldActivity::class.java.name, open(R.id.app_menu_archive).component!!.className)
        // The store and developer pages are compared with the app's own string resources, while
        // the rate page is checked against a literal that holds the package name.
        assertEquals(app.getString(R.string.google_play_advanced_app), open(R.id.app_menu_go_premium).dataString)
        assertEquals(app.getString(R.string.google_play_developer), open(R.id.app_menu_other_apps).dataString)
        assertEquals("market://details?id=com.ralrezo", open(R.id.app_menu_rate).dataString)
        assertEquals(PreferenceActivity::class.java.name, open(R.id.app_menu_settings).component!!.className)
        assertEquals(InstructionActivity::class.java.name, open(R.id.app_menu_user_manual).component!!.className)
        // Sharing goes through a chooser; the text to share sits in the intent wrapped inside it
        // as EXTRA_INTENT.
        val share = open(R.id.app_menu_share)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(app.getString(R.string.shareText),
                (share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun questionsWithoutAnEmailAppSaysSo() {
        val activity = Robolectric.buildActivity(ArchiveOldActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.app_menu_questions)
        assertEquals(app.getString(R.string.no_email_clients), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun goPremiumOnTheMainScreenOffersTheSubscription() {
        // MainActivity is started with permissions granted and the SMS record cleared, as in
        // MainActivityTest.
        setUpDevice()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.app_menu_go_premium)
        // On the main screen, going premium is expected to show an alert dialog titled with the
        // subscription prompt.
        assertEquals(app.getString(R.string.subscription_prompt_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
