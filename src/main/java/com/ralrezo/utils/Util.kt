package com.ralrezo.utils

import com.ralrezo.model.Template

object Util {
    /**
     * Splits the numbers field's comma-separated text into trimmed items, dropping empty ones.
     */
    fun getStringsArrayListFromStr(text: String): ArrayList<String> =
            text.split(",").map { it.trim() }.filterTo(ArrayList()) { it.isNotEmpty() }

    /**
     * Writes the list in the format getStringsArrayListFromStr reads back.
     */
    fun getStringFromArrayList(list: List<String>): String = list.joinToString(", ")

    fun getTemplateById(list: ArrayList<Template>?, id: Int): Template? = list?.firstOrNull { it.id == id }
}
