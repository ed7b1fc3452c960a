package com.ralrezo.widget

import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.ralrezo.activities.GridAdapter
import com.ralrezo.model.Template

/**
 * The configure screen's list of widget templates; null (no template flagged for a widget) gives
 * an empty list. Each row shows the template as the template lists do.
 */
class TemplatesListWidgetAdapter(private val context: Context, templates: ArrayList<Template>?)
    : GridAdapter(context, templates ?: ArrayList()) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
            (getItem(position) as Template).getAsViewForList(context)
}
