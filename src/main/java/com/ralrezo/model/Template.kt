/*
 * Serializable template model: recipient numbers, name, text and display flags. It inflates itself
 * into a list-item view, formats its numbers with contact names, and parses a bracketed,
 * comma-separated string into the numbers list. getAsViewForList and getNumbersNamesPairs
 * dereference numbers with !!, so the list must be set before either runs, for example by
 * setNumbers.
 */
package com.ralrezo.model

import android.content.Context
import android.provider.ContactsContract
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.ralrezo.R
import com.ralrezo.utils.ContactsUtil

import java.io.Serializable
import java.util.ArrayList
import java.util.StringTokenizer

class Template : Serializable {

    var id: Int = 0
    var name: String? = null
    var numbers: ArrayList<String>? = null
    var text: String? = null
    var isHide: Boolean = false
    var isArchive: Boolean = false
    var orderNumber: Int = 0
    var clickOnce: Int = 0
    @get:JvmName("needsWidget")
    var needsWidget: Boolean = false

    /**
     * For each number, a matching contact name goes on its own line, then the number with a comma
     * unless it is last. With numbers ["123","456"] and "Ann" found for 123, this gives
     * "Ann\n123,\n456\n". The view id is the template id.
     */
    fun getAsViewForList(context: Context): View {
        val preview = LayoutInflater.from(context).inflate(R.layout.template_list_item, null) as RelativeLayout

        val textViewDestination = preview.findViewById<TextView>(R.id.template_item_destination)
        val noName = context.getString(R.string.ac_add_edit_no_name)
        if (numbers!!.size > 0) {
            val textDestination = StringBuilder()
            for (i in 0 until numbers!!.size) {
                val contactName = ContactsUtil.getContactDisplayName(textViewDestination.context, numbers!![i], ContactsContract.CommonDataKinds.Phone.NUMBER)
                if (contactName.isNotEmpty()) {
                    textDestination.append(contactName).append("\n")
                }
                textDestination.append(numbers!![i]).append((if (i == numbers!!.size - 1) "" else ",")).append("\n")
            }
            textViewDestination.text = textDestination.toString()
        } else {
            textViewDestination.text = noName
        }

        val textViewSubject = preview.findViewById<TextView>(R.id.template_item_subject)

        textViewSubject.text = name

        preview.id = id
        return preview
    }

    /**
     * Each entry is "number:name," with a trailing comma after the last one too; the name part is
     * whatever the contact lookup returns.
     */
    fun getNumbersNamesPairs(context: Context): String {
        val stringFromNumbers = StringBuilder()
        for (i in numbers!!.indices) {
            stringFromNumbers.append(numbers!![i])
                    .append(":")
                    .append(ContactsUtil.getContactDisplayName(context, numbers!![i], ContactsContract.CommonDataKinds.Phone.NUMBER))
                    .append(",")
        }
        return stringFromNumbers.toString()
    }

    /**
     * Always replaces the existing list, even with an empty one. Example: "[123, , 456]" yields
     * ["123","456"], because blank tokens are dropped after trimming.
     */
    fun setNumbers(pairs: String) {
        this.numbers = ArrayList()
        // strips brackets and splits the comma-separated list into trimmed numbers
        val tokenizer = StringTokenizer(pairs.replace("[", "").replace("]", ""), ",")
        while (tokenizer.hasMoreTokens()) {
            val number = tokenizer.nextToken().trim { it <= ' ' }
            if (number.isNotEmpty()) {
                this.numbers!!.add(number)
                Log.v(TAG, number)
            }
        }
    }

    companion object {
        /**
         * A fixed serialVersionUID keeps previously serialized Templates readable while their
         * fields stay compatible.
         */
        private const val serialVersionUID = -5921905891172482230L
        private val TAG = Template::class.java.simpleName
    }
}
