/*
 * Gives subclass screens a shared bottom navigation bar: setContentView wires the selection
 * listener, onStart checks the item the subclass reports, and a tapped item starts the matching
 * activity after a short delay, then closes the current one. Transitions are switched off on pause
 * so screens swap without animation. Subclasses must call setContentView with a layout that
 * contains R.id.navigation.
 */
package com.ralrezo.activities

import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View

import com.ralrezo.R

abstract class BaseNavigationActivity : AppCompatActivity() {
    protected var navigationView: BottomNavigationView? = null

    /**
     * The non-null cast throws if the layout has no view with that id, so every subclass layout
     * needs one.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        this.navigationView = findViewById<View>(R.id.navigation) as BottomNavigationView
        navigationView?.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
    }

    override fun onStart() {
        super.onStart()
        updateNavigationBarState()
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    internal abstract fun getNavigationMenuItemId(): Int

    private fun updateNavigationBarState() {
        val actionId = getNavigationMenuItemId()
        selectBottomNavigationBarItem(actionId)
    }

    internal fun selectBottomNavigationBarItem(itemId: Int) {
        val view = navigationView?.menu ?: return
        for (i in 0 until view.size()) {
            val item = view.getItem(i)
            if (item.itemId == itemId) {
                item.isChecked = true
                break
            }
        }
    }

    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected (item: MenuItem): Boolean {
            val itemId = item.itemId

            // The block runs 300 ms later on the view's thread; an id outside the three cases
            // starts nothing but still finishes this activity.
            navigationView?.postDelayed(Runnable {
                when (itemId) {
                    R.id.navigation_archive -> startActivity(Intent(this@BaseNavigationActivity, ArchiveOldActivity::class.java))
                    R.id.navigation_templates -> startActivity(Intent(this@BaseNavigationActivity, TemplatesActivity::class.java))
                    R.id.navigation_favorites -> startActivity(Intent(this@BaseNavigationActivity, FavoritesActivity::class.java))
                }
                finish()
            }, 300)

            return true
        }
    }
}
