package com.ralrezo.activities

import com.ralrezo.R

/**
 * The favorites screen: the templates screen's navigation bar, with Favorites as this screen's item.
 */
class FavoritesActivity : TemplatesActivity() {

    internal override fun getNavigationMenuItemId(): Int {
        return R.id.navigation_favorites
    }
}
