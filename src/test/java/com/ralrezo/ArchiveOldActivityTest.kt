/*
 * Checks that ArchiveOldActivity lists only archived templates, one row each. The positive button
 * of a row's dialog deletes the template, and the negative button unarchives it. Either way the
 * row leaves the list at once.
 */
package com.ralrezo

import android.content.DialogInterface
import android.widget.LinearLayout
import com.ralrezo.activities.ArchiveOldActivity
import com.ralrezo.database.TemplateRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ArchiveOldActivityTest {

    @Test
    fun listsArchivedTemplatesToDeleteOrUnarchive() {
        saveTemplate("Active", listOf("111"))
        val old = saveTemplate("Old", listOf("222"), archive = true)
        val older = saveTemplate("Older", listOf("333"), archive = true)
        val activity = Robolectric.buildActivity(ArchiveOldActivity::class.java).setup().get()
        val rows = activity.findViewById<LinearLayout>(R.id.ac_archive_list_container)
        assertEquals(2, rows.childCount)

        // Rows follow save order, so row 0 is Old; after Old is removed, Older moves up to row 0.
        rows.getChildAt(0).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(TemplateRepository.getTemplateById(app, old.id))
        assertEquals(1, rows.childCount)

        rows.getChildAt(0).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(0, rows.childCount)
        // Unarchiving keeps the template and only clears its archive flag.
        assertFalse(TemplateRepository.getTemplateById(app, older.id)!!.isArchive)
    }
}
