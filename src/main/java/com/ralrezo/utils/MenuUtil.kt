/*
 * Builds the shared options menu for the app's activities and turns each chosen item into an
 * action: opening another screen, a store page, an email composer or a share chooser.
 * addMenuOptions has to inflate the menu before menuItemSelected can receive any of the item ids
 * it switches on. The object holds no state. Each branch builds an Intent and starts it from the
 * activity it is given.
 */
package com.ralrezo.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import com.ralrezo.R
import com.ralrezo.activities.ArchiveOldActivity
import com.ralrezo.activities.InstructionActivity
import com.ralrezo.activities.PreferenceActivity

object MenuUtil {
    fun addMenuOptions(activity: Activity, menu: Menu) {
        val currentApiVersion = Build.VERSION.SDK_INT

        activity.menuInflater.inflate(R.menu.app_menu, menu)

        // The premium item sits in the action bar when there is room and otherwise falls into the
        // overflow menu.
        menu.findItem(R.id.app_menu_go_premium).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)


        // On KitKat (API 19) and above, every item in the settings group is hidden.
        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            menu.setGroupVisible(R.id.app_menu_settings_group, false)
        }
    }

    /**
     * An item whose id matches no branch is ignored. TAG is used only for log messages, and EMAIL
     * only as the recipient of the questions email.
     */
    fun menuItemSelected(item: MenuItem, activity: Activity, TAG: String, EMAIL: String) {
        when (item.itemId) {
            R.id.app_menu_archive -> {
                val archiveIntent = Intent(activity, ArchiveOldActivity::class.java)
                activity.startActivity(archiveIntent)
            }

            R.id.app_menu_go_premium -> {
                val upgrade = Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.getString(R.string.google_play_advanced_app)))

                // The store page opens in a new document task and is not kept on the back stack
                // once the user leaves it.
                upgrade.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_NO_HISTORY)
                activity.startActivity(upgrade)
            }

            R.id.app_menu_other_apps -> {
                val otherApp = Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.getString(R.string.google_play_developer)))

                // These are the same flags as the premium link, so both store pages behave alike.
                otherApp.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_NO_HISTORY)
                activity.startActivity(otherApp)
            }

            R.id.app_menu_questions -> questions(activity, EMAIL)

            R.id.app_menu_rate -> {
                // Only this branch and the user manual branch catch exceptions. A failure, such as
                // no app handling market URIs, is logged and not shown to the user.
                try {
                    val appPackageName = activity.packageName

                    val marketIntent = Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName"))

                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_NO_HISTORY)
                    activity.startActivity(marketIntent)
                } catch (e: Exception) {
                    Log.v(TAG, "Cannot open ActionView to paste rate.", e)
                }
            }

            R.id.app_menu_settings -> {
                val intent = Intent(activity, PreferenceActivity::class.java)
                activity.startActivity(intent)
            }

            R.id.app_menu_share -> {
                val subject = activity.getString(R.string.shareSubject)
                val text = activity.getString(R.string.shareText)
                // The subject and text come from string resources and are passed unchanged to the
                // share chooser.
                share(activity, subject, text)
            }

            R.id.app_menu_user_manual -> {
                try {
                    val userManualIntent = Intent(activity, InstructionActivity::class.java)
                    activity.startActivity(userManualIntent)
                } catch (e: Exception) {
                    Log.v(TAG, "Cannot open InstructionActivity", e)
                }
            }
        }
    }

    private fun questions(activity: Activity, emailAddress: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")  // only email apps should handle this

        // EXTRA_EMAIL expects an array of addresses, so the single address is wrapped in a
        // one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.text_email_message))

        // Checking for a handling activity first avoids starting an intent that nothing can
        // receive. When no email app exists, a short toast is shown instead.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            Toast.makeText(activity, activity.getString(R.string.no_email_clients), Toast.LENGTH_SHORT).show()
        }
    }

    private fun share(activity: Activity, subject: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // The chooser asks the user to pick a target each time and uses the share string as its
        // title.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)))
    }
}
