/*
 * Shows the user's active templates on the launch screen, either as a grid or as a stack of views,
 * and sends the tapped one either at once by broadcast or through a send dialog activity. Startup
 * first asks for runtime permissions through Dexter, and only when all are granted does initialize
 * build the screen and start the inventory and purchase services. Each billing listener sets its
 * own readiness flag and calls updateView, which changes the title and menu only once both flags
 * are true. The layout choice lives in viewTemplatesAsList, which is restored from the saved
 * bundle or from preferences and written back in onSaveInstanceState and onStop.
 */
package com.ralrezo.activities

import android.Manifest
import android.accounts.AccountManager
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.Toast

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.ralrezo.AppState
import com.ralrezo.R
import com.ralrezo.billing.IabBroadcastReceiver
import com.ralrezo.billing.IabHelper
import com.ralrezo.billing.IabResult
import com.ralrezo.billing.InventoryService
import com.ralrezo.billing.LicenseInfo
import com.ralrezo.billing.LicenseKey
import com.ralrezo.billing.Purchase
import com.ralrezo.billing.PurchaseService
import com.ralrezo.broadcasts.SmsSenderBroadcast
import com.ralrezo.database.TemplateRepository
import com.ralrezo.model.Template
import com.ralrezo.utils.AlertUtil
import com.ralrezo.utils.MenuUtil
import com.ralrezo.utils.PreferenceUtil

import java.util.ArrayList

/**
 * The activity is its own click listener for the stacked template views, its own item listener for
 * the grid, and the billing broadcast listener.
 */
class MainActivity : AppCompatActivity(), IabBroadcastReceiver.IabBroadcastListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Reloaded from TemplateRepository on every resume and every layout switch; null or empty
     * makes onResume show the no-templates toast instead of filling views.
     */
    private var templatesList: ArrayList<Template>? = null

    private var listContainer: LinearLayout? = null
    private var addEditButton: Button? = null
    /**
     * True selects the grid layout backed by GridAdapter; false selects the linear container
     * filled through getAsViewForList.
     */
    private var viewTemplatesAsList = false
    private var spinnerBox: SpinnerProgressDialog? = null
    /**
     * Set by the click handlers right before sendTemplate, and dereferenced with !! by
     * sendTemplate and both send methods.
     */
    var _currentTemplate: Template? = null
    private var mHelper: IabHelper? = null
    private var mBroadcastReceiver: IabBroadcastReceiver? = null
    private var _menu: Menu? = null
    private var _inventoryService: InventoryService? = null
    private var _purchaseService: PurchaseService? = null
    /**
     * Set at the end of initialize, so onResume skips reloading templates until permissions are
     * granted and the screen exists.
     */
    private var _initialized = false
    /**
     * Set by inventorySuccess; updateView does nothing until this and _purchaseServiceReady are
     * both true.
     */
    private var _inventoryQueryReady = false
    private var _purchaseServiceReady = false

    internal var _inventoryListener: InventoryService.InventoryServiceListener = object : InventoryService.InventoryServiceListener {

        // The purchases-updated receiver is registered before the first query, so later store
        // updates reach receivedBroadcast. On failure nothing is set, so _inventoryQueryReady
        // stays false and the title and menu are never refreshed.
        override fun setupFinished(result: IabResult) {
            if (result.isSuccess) {
                mBroadcastReceiver = IabBroadcastReceiver(this@MainActivity)
                val broadcastFilter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
                this@MainActivity.registerReceiver(mBroadcastReceiver, broadcastFilter)
                Log.d(TAG, "InventoryServiceListener.setupFinished: Setup successful. Querying inventory.")
                _inventoryService!!.queryInventory()
            }
        }

        // The purchase argument is not used; updateView reads the license state from
        // AppState.licenseInfo instead.
        override fun inventorySuccess(info: Purchase?) {
            Log.d(TAG, "InventoryServiceListener.inventorySuccess: Initial inventory query finished. Updating user interface.")
            _inventoryQueryReady = true
            updateView()
        }

        // Only logged; the readiness flag is not set, so the view is not refreshed.
        override fun inventoryPayloadVerificationError(info: Purchase?) {
            Log.d(TAG, "InventoryServiceListener.inventoryPayloadVerificationError: Payload verification error.")
        }

        override fun inventoryError(result: IabResult) {
            Log.d(TAG, "InventoryServiceListener.inventoryError: Inventory error.")
        }
    }

    internal var _purchaseServiceListener: PurchaseService.PurchaseServiceListener = object : PurchaseService.PurchaseServiceListener {

        // A failed setup leaves _purchaseServiceReady false, which blocks updateView just as a
        // failed inventory setup does.
        override fun setupFinished(result: IabResult) {
            if (result.isSuccess) {
                _purchaseServiceReady = true
                updateView()
            }
        }

        // Shows the spinner; every later outcome below (error, wrong item, success) dismisses it
        // with setWaitScreen(false).
        override fun beforeLaunchPurchaseFlow() {
            setWaitScreen(true)
        }

        override fun launchPurchaseFlowError(e: IabHelper.IabAsyncInProgressException) {
            AlertUtil.complain(this@MainActivity, "Error launching purchase flow. Another async operation in progress.")
            setWaitScreen(false)
        }

        override fun purchasePayloadVerificationError(info: Purchase?) {
            AlertUtil.complain(this@MainActivity, "Error purchasing. Authenticity verification failed.")
            setWaitScreen(false)
        }

        override fun purchaseError(result: IabResult, info: Purchase?) {
            // -1005: purchase cancelled by the user, no complaint needed
            if (-1005 != result.response) {
                AlertUtil.complain(this@MainActivity, result.message)
            }
            setWaitScreen(false)
        }

        // Only dismisses the spinner, with no message to the user.
        override fun purchaseWrongItem(info: Purchase?) {
            setWaitScreen(false)
        }

        // updateView re-reads AppState.licenseInfo, so the premium title appears and the
        // go-premium item hides, provided both readiness flags are set.
        override fun purchaseSuccess(info: Purchase?) {
            AlertUtil.alert(this@MainActivity, "Thank you! Your PREMIUM subscription is now active.")

            updateView()
            setWaitScreen(false)
        }
    }

    /** Called when the activity is first created.  */
    override fun onCreate(savedInstanceState: Bundle?) {
        // No content view is set here; the layout is set later by initTemplateList, once
        // permissions are granted.
        super.onCreate(savedInstanceState)

        spinnerBox = SpinnerProgressDialog(this)

        val state = AppState.licenseInfo
        val am = AccountManager.get(this)
        // Stores the device's Google accounts on the shared license state.
        state.accounts = am.getAccountsByType("com.google")

        // The saved bundle takes priority over the persisted preference; on a first run with no
        // preference the default is true, the grid layout.
        if (savedInstanceState != null) {
            viewTemplatesAsList = savedInstanceState.getBoolean(VIEW_TEMPLATES_AS_LIST_KEY)
        } else {
            viewTemplatesAsList = PreferenceUtil.getBoolean(this, VIEW_TEMPLATES_AS_LIST_KEY, true)
        }

        // Runs last because its callback calls initialize, which reads viewTemplatesAsList as set
        // just above.
        askForPermissions()
    }

    /**
     * The order matters: the template layout is set first, billing then starts asynchronously, and
     * updateView is a no-op until both billing flags arrive. _initialized is set last so onResume
     * starts reloading only after the views exist.
     */
    internal fun initialize() {
        initTemplateList()
        initInAppBilling()
        updateView()
        _initialized = true
    }

    /**
     * All four permissions must be granted; any denial shows a non-cancelable dialog whose only
     * button ends the app. onSameThread has Dexter deliver its callbacks on the thread that called
     * check.
     */
    private fun askForPermissions() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.SEND_SMS
                ).withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        report?.let {
                            // A null report does nothing, leaving the activity without a layout.
                            if (report.areAllPermissionsGranted()) {
                                initialize()
                            } else {
                                val title = getString(R.string.app_name)
                                android.support.v7.app.AlertDialog.Builder(this@MainActivity)
                                        .setCancelable(false)
                                        .setTitle(title)
                                        .setMessage("Cannot work without access to contacts and SMS messages.")
                                        .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                                // finishAffinity closes this task's activities, and
                                                // System.exit then ends the process.
                                                finishAffinity()
                                                System.exit(0)
                                            }
                                        })
                                        .show()
                            }
                        }
                    }

                    // OK continues the request, which ends in onPermissionsChecked; Cancel cancels
                    // it and ends the app the same way as a denial.
                    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?,
                                                                    token: PermissionToken?)
                    {
                        val title = getString(R.string.app_name)

                        android.support.v7.app.AlertDialog.Builder(this@MainActivity)
                                .setCancelable(false)
                                .setTitle(title)
                                .setMessage("Please allow access to contacts and SMS messages.")
                                .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        token?.continuePermissionRequest()
                                    }
                                })
                                .setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        token?.cancelPermissionRequest()
                                        finishAffinity()
                                        System.exit(0)
                                    }
                                })
                                .show()
                    }
                })
                .onSameThread()
                .check()
    }

    /**
     * Billing is torn down before super, which unregisters the receiver and disposes both
     * services.
     */
    override fun onDestroy() {
        destroyInAppBilling()
        super.onDestroy()
    }

    /**
     * The bundle value is what onCreate reads first after a recreation.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        if (outState != null) {
            outState.putBoolean(VIEW_TEMPLATES_AS_LIST_KEY, viewTemplatesAsList)
        }
        Log.v(TAG, "onSaveInstanceState")
    }

    override fun onStop() {
        super.onStop()
        // Persisted so a fresh launch, which has no bundle, reopens in the last layout.
        PreferenceUtil.putBoolean(this, VIEW_TEMPLATES_AS_LIST_KEY, viewTemplatesAsList)
        Log.v(TAG, "onStop")
    }

    /**
     * Templates are reloaded on each resume. With none, the current layout is rebuilt so it shows
     * empty and a centered toast explains; otherwise fillViews redraws the list.
     */
    override fun onResume() {
        super.onResume()
        if (_initialized) {
            templatesList = TemplateRepository.getActiveTemplatesList(this)
            if (templatesList == null || templatesList!!.size == 0) {
                if (viewTemplatesAsList)
                    switchToListView()
                else
                    switchToIconView()
                val toast = Toast.makeText(this, R.string.ac_templateslist_warning_no_templates, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
                toast.show()
            } else {
                fillViews()
            }
        }
    }

    /**
     * Finds the template whose id equals the clicked view's id; every match is sent.
     */
    override fun onClick(v: View) {
        for (tv in templatesList!!) {
            if (tv.id == v.id) {
                _currentTemplate = tv
                sendTemplate()
            }
        }
    }

    override fun onItemClick(gridView: AdapterView<*>, view: View, position: Int, id: Long) {
        // position is the clicked position in the grid adapter, which holds Template items.
        _currentTemplate = gridView.adapter.getItem(position) as Template
        sendTemplate()
    }

    /**
     * The menu is kept for updateMenu. updateView is called here because the menu may arrive after
     * both billing flags are already set.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)

        _menu = menu
        if (_menu != null) {
            MenuUtil.addMenuOptions(this, _menu!!)
        }

        updateView()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item == null) {
            return super.onOptionsItemSelected(item)
        }

        // After the toggle the title names the new mode; for example, leaving grid mode sets the
        // item to view_as_icons, the same mapping updateMenu uses.
        if (R.id.app_menu_template_view == item.itemId) {
            val itemTitle: String
            if (viewTemplatesAsList) {
                switchToIconView()
                itemTitle = getString(R.string.app_menu_view_as_icons)
            } else {
                switchToListView()
                itemTitle = getString(R.string.app_menu_view_as_list)
            }
            item.title = itemTitle
        } else if (R.id.app_menu_go_premium == item.itemId) {
            offerPremiumEdition()
        } else {
            // Every other item is passed to MenuUtil along with the log tag.
            MenuUtil.menuItemSelected(item, this, TAG, "info@vendor.example")
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts in app billing services.
     *
     */
    private fun initInAppBilling() {
        // With a null key neither service starts, so both readiness flags stay false and the title
        // and menu are never updated.
        val base64EncodedPublicKey = LicenseKey.get()
        if (base64EncodedPublicKey != null) {
            // Both services get the same key and report back only through their listeners above.
            _inventoryService = InventoryService(this, base64EncodedPublicKey, _inventoryListener)
            _inventoryService!!.start()

            _purchaseService = PurchaseService(this, base64EncodedPublicKey, _purchaseServiceListener)
            _purchaseService!!.start()
        }
    }

    /**
     * Closes in app billing services.
     *
     */
    private fun destroyInAppBilling() {
        // The receiver exists only if inventory setup succeeded; unregistering a receiver that was
        // never registered throws, hence the null check.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver)
            mBroadcastReceiver = null
        }

        if (_inventoryService != null) {
            _inventoryService!!.dispose()
            _inventoryService = null
        }

        if (_purchaseService != null) {
            _purchaseService!!.dispose()
            _purchaseService = null
        }
    }

    /**
     * Called after it receives a broadcast
     *
     */
    override fun receivedBroadcast() {
        Log.d(TAG, "Received broadcast notification. Querying inventory.")
        _inventoryService!!.queryInventory()
    }

    /**
     * The purchase flow's result goes to PurchaseService first; only results it does not handle
     * are passed to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (_purchaseService != null) {
            if (_purchaseService!!.handleActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActivityResult handled by PurchaseService.")
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Offers the subscription to the premium edition.
     *
     */
    private fun offerPremiumEdition() {
        // A confirmation step before the purchase; the negative button has no listener, so it only
        // closes the dialog.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.subscription_prompt_title)
        builder.setMessage(R.string.subscription_prompt_message)
        builder.setPositiveButton(R.string.subscription_prompt_continue, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                purchasePremiumEdition()
            }
        })
        builder.setNegativeButton(R.string.subscription_prompt_cancel, null)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Device support for subscriptions is checked first; launchPurchaseFlow then triggers
     * beforeLaunchPurchaseFlow, which shows the spinner.
     */
    private fun purchasePremiumEdition() {
        if (_purchaseService!!.subscriptionsSupported() == false) {
            AlertUtil.complain(this, "Looks like subscriptions are not supported on your device yet. Sorry!")
        } else {
            _purchaseService!!.launchPurchaseFlow()
        }
    }

    /**
     * Called from both listeners, from purchase success, onCreateOptionsMenu and initialize; it
     * changes nothing until both billing flags are true.
     */
    private fun updateView() {
        if (_inventoryQueryReady && _purchaseServiceReady) {
            val licInfo = AppState.licenseInfo
            updateTitle(licInfo)
            updateMenu(licInfo)
        }
    }

    /**
     * For example, a premiumSubscription of true hides the go-premium item, while the layout
     * toggle item is always made visible with the current mode's label.
     */
    private fun updateMenu(licInfo: LicenseInfo) {
        if (_menu != null) {
            // template view menu item
            val itemTitle = if (viewTemplatesAsList) getString(R.string.app_menu_view_as_list) else getString(R.string.app_menu_view_as_icons)
            var item = _menu!!.findItem(R.id.app_menu_template_view)
            item.title = itemTitle
            item.isVisible = true

            // go premium menu item
            item = _menu!!.findItem(R.id.app_menu_go_premium)
            item.isVisible = !licInfo.premiumSubscription
        }
    }

    /**
     * The title is the only place in this class that reflects the premium state outside the menu.
     */
    private fun updateTitle(licInfo: LicenseInfo) {
        if (licInfo.premiumSubscription) {
            setTitle(R.string.app_name_premium)
        } else {
            setTitle(R.string.app_name)
        }
    }

    /**
     * A clickOnce value of 1 sends at once with no confirmation; any other value opens
     * SendDialogActivity.
     */
    private fun sendTemplate() {
        if (1 == _currentTemplate!!.clickOnce)
            sendSmsMessage()
        else
            showSendDialog()
    }

    /**
     * Sends an SMS event to SmsSender
     */
    private fun sendSmsMessage() {
        // Only the template id goes in the intent; the broadcast receiver gets nothing else from
        // here.
        val i = Intent()
        i.putExtra(SmsSenderBroadcast.EXTRA_TEMPLATE_VALUE_ID, _currentTemplate!!.id)
        i.setClass(this, SmsSenderBroadcast::class.java)
        sendBroadcast(i)
    }

    /**
     * Shows the send dialog activity
     */
    private fun showSendDialog() {
        val i = Intent()
        i.putExtra(SmsSenderBroadcast.EXTRA_TEMPLATE_VALUE_ID, _currentTemplate!!.id)
        i.setClass(this, SendDialogActivity::class.java)
        startActivity(i)
    }

    /**
     * In grid mode this delegates to switchToListView, which reloads the templates and resets the
     * layout; otherwise it rebuilds the container's children, each wired back to onClick.
     */
    private fun fillViews() {
        if (viewTemplatesAsList)
            switchToListView()
        else {
            listContainer!!.removeAllViews()
            for (tv in templatesList!!) {
                val tempView = tv.getAsViewForList(this)
                tempView.setOnClickListener(this)
                listContainer!!.addView(tempView)
            }
        }
    }

    /**
     * The flag is cleared first so that the fillViews call below takes the container branch
     * instead of calling switchToListView.
     */
    private fun switchToIconView() {
        viewTemplatesAsList = false

        templatesList = TemplateRepository.getActiveTemplatesList(this)

        // setContentView replaces every view, so the button and container must be looked up again
        // after each switch.
        setContentView(R.layout.ac_templates_list)

        addEditButton = findViewById(R.id.ac_templateslist_button_add_edit)
        addEditButton!!.setOnClickListener(object : View.OnClickListener {
            /** Go to edit list activity  */
            override fun onClick(v: View) {
                val i = Intent(this@MainActivity, EditListActivity::class.java)
                startActivity(i)
            }
        })

        listContainer = findViewById(R.id.ac_templateslist_list_container)
        listContainer!!.removeAllViews()
        if (templatesList != null) {
            fillViews()
        }
    }

    /**
     * Grid taps go to onItemClick, which takes the template from the adapter rather than matching
     * view ids.
     */
    private fun switchToListView() {
        viewTemplatesAsList = true

        setContentView(R.layout.ac_templates_list_grid)

        val templatesGrid = findViewById<GridView>(R.id.ac_templateslistgrid_gridcontainer)

        templatesList = TemplateRepository.getActiveTemplatesList(this)

        // With a null list the grid keeps no adapter, but the add/edit button is still wired.
        if (templatesList != null) {
            val adapter = GridAdapter(this, templatesList)
            templatesGrid.adapter = adapter
            templatesGrid.onItemClickListener = this
        }

        addEditButton = findViewById(R.id.ac_templateslistgrid_button_add_edit)
        addEditButton!!.setOnClickListener(object : View.OnClickListener {
            /** Go to edit list activity  */
            override fun onClick(v: View) {
                val i = Intent(this@MainActivity, EditListActivity::class.java)
                startActivity(i)
            }
        })
    }

    /**
     * Init the screen that shows all templates
     */
    private fun initTemplateList() {
        if (viewTemplatesAsList)
            switchToListView()
        else
            switchToIconView()
    }

    /**
     * spinnerBox is created in onCreate, before any billing callback can call this.
     */
    internal fun setWaitScreen(set: Boolean) {
        if (set) {
            spinnerBox!!.show()
        } else {
            spinnerBox!!.dismiss()
        }
    }


    companion object {

        private val TAG = MainActivity::class.java.simpleName
        /**
         * The same key is used for the saved bundle and for the persisted preference.
         */
        private val VIEW_TEMPLATES_AS_LIST_KEY = "viewTemplatesAsList"
    }
}
