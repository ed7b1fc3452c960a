/*
 * Shows the templates layout inside the navigation base activity and reports navigation_templates
 * as its menu item id.
 */
package com.ralrezo.activities

import android.os.Bundle
import com.ralrezo.R

open class TemplatesActivity : BaseNavigationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_templates)
    }

    internal override fun getNavigationMenuItemId(): Int {
        return R.id.navigation_templates
    }
}
