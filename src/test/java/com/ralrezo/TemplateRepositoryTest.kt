/*
 * Tests of the template repository and of the provider contract against the Robolectric database.
 * They check a full round trip of a template's fields, the order number rule, the active, archived
 * and widget lists, and the provider's MIME types and id parsing. Templates are saved through
 * saveTemplate, which takes its order number from getOrderValue.
 */
package com.ralrezo

import com.ralrezo.database.TemplateContract
import com.ralrezo.database.TemplateRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplateRepositoryTest {

    @Test
    fun savedTemplateReadsBackWhole() {
        val saved = saveTemplate("Home", listOf("111", "222"), "Hi there", clickOnce = 2, widget = true)
        val read = TemplateRepository.getTemplateById(app, saved.id)!!
        assertEquals("Home", read.name)
        assertEquals(listOf("111", "222"), read.numbers)
        assertEquals("Hi there", read.text)
        assertEquals(2, read.clickOnce)
        assertTrue(read.needsWidget)
        assertFalse(read.isArchive)
        // The first template in an empty table gets order number 1.
        assertEquals(1, read.orderNumber)
        // The id after the saved one does not exist, so the lookup gives null rather than
        // throwing.
        assertNull(TemplateRepository.getTemplateById(app, saved.id + 1))
    }

    @Test
    fun orderValueIsOneThenFirstGapOrNextAfterMax() {
        assertEquals(1, TemplateRepository.getOrderValue(app))
        saveTemplate("A", listOf("1"))
        val b = saveTemplate("B", listOf("2"))
        saveTemplate("C", listOf("3"))
        // Order numbers 1, 2 and 3 are taken, so the next is 4.
        assertEquals(4, TemplateRepository.getOrderValue(app))

        // Moving B to 5 leaves 1, 3 and 5. The lowest free number, 2, wins over 6, the one after
        // the maximum.
        b.orderNumber = 5
        TemplateRepository.updateTemplateInDb(app, b)
        assertEquals(2, TemplateRepository.getOrderValue(app))
    }

    @Test
    fun listsFilterArchivedAndWidgetTemplates() {
        // An empty table gives null, not an empty list.
        assertNull(TemplateRepository.getActiveTemplatesList(app))
        saveTemplate("Widget", listOf("1"), widget = true)
        saveTemplate("Plain", listOf("2"))
        saveTemplate("Old", listOf("3"), widget = true, archive = true)

        // The lists keep the save order. Old is marked for the widget but archived, so it is only
        // in the archived list.
        assertEquals(listOf("Widget", "Plain"), TemplateRepository.getActiveTemplatesList(app)!!.map { it.name })
        assertEquals(listOf("Old"), TemplateRepository.getArchivingTemplatesList(app)!!.map { it.name })
        assertEquals(listOf("Widget"), TemplateRepository.getWidgetTemplatesList(app)!!.map { it.name })
        // The count includes archived templates.
        assertEquals(3, TemplateRepository.getDbEntriesCount(app))
    }

    @Test
    fun providerNamesTheTableAndOneTemplate() {
        assertEquals(TemplateContract.Columns.CONTENT_DIR_TYPE, app.contentResolver.getType(TemplateContract.Columns.CONTENT_URI))
        val item = TemplateContract.Columns.buildTemplateUri(3)
        assertEquals(TemplateContract.Columns.CONTENT_ITEM_TYPE, app.contentResolver.getType(item))
        // The id parsed from the item URI comes back as a string.
        assertEquals("3", TemplateContract.Columns.getTemplateId(item))
    }
}
