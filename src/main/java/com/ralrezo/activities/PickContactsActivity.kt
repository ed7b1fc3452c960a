/*
 * Reads each phone row from the contacts provider, sorted by display name, into three parallel
 * lists that share one position index: shown labels, values to compare and values to return. The
 * caller's intent picks the compare and return columns, both defaulting to the phone number, and
 * passes the entries to preselect. Done maps checked adapter positions back through the same
 * indices, so the three lists must stay aligned with the adapter's rows.
 */
package com.ralrezo.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView

import com.ralrezo.R

/**
 * Lists the phone contacts to check several. Rows whose comparing column is in the comparing list
 * start checked. Done returns the return column of the checked rows, followed by the comparing-list
 * entries that match no row (numbers typed by hand); Back cancels.
 */
class PickContactsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_pick_contacts)

        @Suppress("UNCHECKED_CAST")
        val comparingList = intent.getSerializableExtra(EXTRA_COMPARING_LIST) as ArrayList<String>? ?: ArrayList()
        val comparingColumn = intent.getStringExtra(EXTRA_COMPARING_COLUMN) ?: Phone.NUMBER
        val returnColumn = intent.getStringExtra(EXTRA_RETURN_COLUMN) ?: Phone.NUMBER

        val labels = ArrayList<String>()
        val comparingValues = ArrayList<String>()
        val returnValues = ArrayList<String>()
        contentResolver.query(Phone.CONTENT_URI, null, null, null, Phone.DISPLAY_NAME)?.use {
            while (it.moveToNext()) {
                labels.add(it.getString(it.getColumnIndexOrThrow(Phone.DISPLAY_NAME)) + "\n" +
                        it.getString(it.getColumnIndexOrThrow(Phone.NUMBER)))
                comparingValues.add(it.getString(it.getColumnIndexOrThrow(comparingColumn)))
                returnValues.add(it.getString(it.getColumnIndexOrThrow(returnColumn)))
            }
        }

        val listView = findViewById<ListView>(R.id.ac_pickcontacts_list)
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, labels)
        for (i in comparingValues.indices) {
            // contains compares exact strings, so "111" does not match " 111"; a number stored on
            // two rows checks both rows.
            listView.setItemChecked(i, comparingList.contains(comparingValues[i]))
        }

        findViewById<Button>(R.id.ac_pickcontacts_button_done).setOnClickListener {
            val checked = listView.checkedItemPositions
            val result = ArrayList<String>()
            for (i in returnValues.indices) {
                if (checked.get(i)) result.add(returnValues[i])
            }
            // Example with comparing list [111, 999], rows 111 and 222, and only 222 checked: the
            // result is [222, 999]. 999 matched no row and is kept. 111 matched a row that is now
            // unchecked and is dropped.
            comparingList.filterTo(result) { !comparingValues.contains(it) }
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RETURN_LIST, result))
            finish()
        }
    }

    companion object {
        const val EXTRA_COMPARING_LIST = "extraComparingList"
        const val EXTRA_COMPARING_COLUMN = "extraComparingColumn"
        const val EXTRA_RETURN_COLUMN = "extraReturnColumn"
        const val EXTRA_RETURN_LIST = "extraReturnList"
    }
}
