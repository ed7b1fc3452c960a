/*
 * Shows the user's templates as a list in which each row can be renumbered, edited, deleted or
 * archived, and lets the user add templates and buy a premium subscription. Nothing is set up
 * until contacts access is granted, either at once in onCreate or later in
 * onRequestPermissionsResult; initialize then sets _initialized, which the lifecycle callbacks
 * check. Each onResume rebuilds the rows from TemplateRepository into templatesList. Order edits
 * are written into those Template objects when a field loses focus, and saveTemplates writes every
 * one of them back on pause or archive. Billing events come in through the PurchaseService
 * listener, and the title and premium menu item are refreshed from AppState.licenseInfo.
 */
package com.ralrezo.activities

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import com.ralrezo.AppState
import com.ralrezo.R
import com.ralrezo.billing.IabHelper
import com.ralrezo.billing.IabResult
import com.ralrezo.billing.LicenseInfo
import com.ralrezo.billing.LicenseKey
import com.ralrezo.billing.Purchase
import com.ralrezo.billing.PurchaseService
import com.ralrezo.database.TemplateRepository
import com.ralrezo.model.Template
import com.ralrezo.utils.AlertUtil
import com.ralrezo.utils.ContactsUtil
import com.ralrezo.utils.MenuUtil
import com.ralrezo.utils.PermissionRequest
import com.ralrezo.utils.Util

/**
 * Serves as the click listener for the template rows and the focus listener for their order
 * fields, while the add button gets its own anonymous listener.
 */
class EditListActivity : AppCompatActivity(), View.OnClickListener, View.OnFocusChangeListener {

    private var addNewTemplateButton: Button? = null
    private var listContainer: LinearLayout? = null
    private var templatesList: ArrayList<Template>? = null
    /**
     * Filled by refreshTemplateList with template id mapped to its order number as loaded, and an
     * existing id is overwritten on each refresh.
     */
    private val templatesOrderMap = LinkedHashMap<Int, Int>()
    private var spinnerBox: SpinnerProgressDialog? = null
    private var _menu: Menu? = null
    private var _purchaseService: PurchaseService? = null
    /**
     * Stays false until contacts access is granted, and onResume and onPause check it because
     * listContainer and spinnerBox are still null before then, so their !! calls would throw.
     */
    private var _initialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_edit_list)

        // When access is not granted yet, setup waits for onRequestPermissionsResult, and the
        // passed listener closes the screen from the dialog ContactsUtil may show.
        val permitted = ContactsUtil.askForContactsAccess(this, PermissionRequest.Contacts, DialogInterface.OnClickListener { dialog, _ ->
            finish()
        })

        if (permitted) {
            initialize()
        }
    }

    /**
     * Only wires views, the spinner and billing, and the rows themselves are built by
     * refreshTemplateList in onResume, which runs once this flag is set.
     */
    private fun initialize() {
        _initialized = true

        this.spinnerBox = SpinnerProgressDialog(this)

        this.addNewTemplateButton = findViewById<Button>(R.id.ac_editlist_addnewtemplate)
        this.listContainer = findViewById<LinearLayout>(R.id.ac_editlist_list_container)

        addNewTemplateButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                addTemplate()
            }
        })

        initInAppBilling()
        updateView()
    }

    override fun onDestroy() {
        destroyInAppBilling()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (_initialized) {
            refreshTemplateList()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PermissionRequest.Contacts.value -> {
                // Both requested permissions must be granted, and a result array with fewer than
                // two entries, such as an empty one, counts as a denial and closes the screen.
                if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // Initialize after permission request.
                    initialize()
                } else {
                    val toastMessage = getString(R.string.app_name) + " " + getString(R.string.needs_read_contacts_permission)
                    Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun refreshTemplateList() {
        // The container is cleared before each rebuild, so repeated resumes do not stack duplicate
        // rows.
        listContainer!!.removeAllViews()
        templatesList = TemplateRepository.getActiveTemplatesList(this)
        if (null != templatesList) {
            for (tv in templatesList!!) {
                templatesOrderMap[tv.id] = tv.orderNumber
                Log.v(TAG, "${tv.name} ->  ${tv.numbers?.size}")
                val tempView = tv.getAsViewForList(this)

                // The row view takes the template id, so onClick passes it to showDialog and
                // onCreateDialog receives that template id as its dialog id.
                tempView.id = tv.id
                tempView.setOnClickListener(this)
                // The order field sits beside the row in a LinearLayout carrying the template id,
                // which onFocusChange reads.
                val orderField = EditText(this)
                orderField.inputType = InputType.TYPE_CLASS_NUMBER
                orderField.setText(tv.orderNumber.toString())
                orderField.onFocusChangeListener = this
                val row = LinearLayout(this)
                row.id = tv.id
                row.addView(orderField)
                row.addView(tempView)
                listContainer!!.addView(row)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (_initialized && null != templatesList) {
            saveTemplates()
        }
    }

    override fun onClick(v: View) {
        // Activity.showDialog builds a dialog through onCreateDialog only the first time an id is
        // used and reuses it afterwards, so each template gets one cached dialog bound to its id.
        showDialog(v.id)
    }

    override fun onCreateDialog(id: Int): Dialog {

        Log.v(TAG, "View id: $id")
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.ac_editlist_dialog_select_action_template)

        // Each button captures the template id from the dialog id and routes it to the matching
        // action method.
        builder.setPositiveButton(R.string.ac_editlist_dialog_edit_template) { dialog, which -> editTemplate(id) }

        builder.setNegativeButton(R.string.ac_editlist_dialog_delete_template) { dialog, which -> deleteTemplate(id) }
        builder.setNeutralButton(R.string.ac_editlist_dialog_archiving_template) { dialog, which -> archiveTemplate(id) }

        return builder.create()
    }

    /**
     * Runs only for the order EditTexts, whose parent row carries the template id, and it acts
     * only on focus loss so the number is taken once editing ends.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {

        Log.v(TAG, "onfocuschange" + hasFocus + " " + v.javaClass.simpleName)

        val view = v as EditText
        val parent = view.parent as LinearLayout

        if (!hasFocus) {
            val tv = Util.getTemplateById(templatesList, parent.id)
            // An empty or non-numeric field keeps the template's current number.
            val newOrderNumber = view.text.toString().trim { it <= ' ' }.toIntOrNull() ?: tv!!.orderNumber
            // Only the in-memory Template changes here, and the database sees it at the next
            // saveTemplates.
            tv!!.orderNumber = newOrderNumber
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        _menu = menu
        if (null != _menu) MenuUtil.addMenuOptions(this, _menu!!)
        // The menu can be created after billing setup has already called updateView, so the
        // premium item's visibility is applied again here.
        updateView()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (null == item) return super.onOptionsItemSelected(item)
        if (R.id.app_menu_go_premium == item.itemId) {
            offerPremiumEdition()
        } else {
            // Items other than go-premium are handled by MenuUtil, and every path still returns
            // the superclass result.
            MenuUtil.menuItemSelected(item, this, TAG, "support@smsapp.example")
        }
        return super.onOptionsItemSelected(item)
    }

    //region In App Billing

    private fun initInAppBilling() {
        // Without a license key no PurchaseService is created, and billing callbacks and results
        // are then never handled.
        val base64EncodedPublicKey = LicenseKey.get()
        if (null != base64EncodedPublicKey) {
            _purchaseService = PurchaseService(this, base64EncodedPublicKey, _purchaseServiceListener)
            _purchaseService!!.start()
        }
    }

    /**
     * Disposes the service and drops the reference so later onActivityResult calls return early.
     */
    private fun destroyInAppBilling() {
        if (_purchaseService != null) {
            _purchaseService!!.dispose()
            _purchaseService = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (_purchaseService == null) return
        // The purchase flow's result is offered to the service first, and only results it does not
        // claim reach the superclass.
        if (_purchaseService!!.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by PurchaseService.")
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Every purchase outcome ends with setWaitScreen(false), which balances the spinner shown in
     * beforeLaunchPurchaseFlow.
     */
    internal var _purchaseServiceListener: PurchaseService.PurchaseServiceListener = object : PurchaseService.PurchaseServiceListener {
        override fun setupFinished(result: IabResult) {
            if (result.isSuccess) {
                // A failed setup leaves the title and menu as they are.
                updateView()
            }
        }

        override fun beforeLaunchPurchaseFlow() {
            setWaitScreen(true)
        }

        override fun launchPurchaseFlowError(e: IabHelper.IabAsyncInProgressException) {
            AlertUtil.complain(this@EditListActivity, "Error launching purchase flow. Another async operation in progress.")
            setWaitScreen(false)
        }

        override fun purchasePayloadVerificationError(info: Purchase?) {
            AlertUtil.complain(this@EditListActivity, "Error purchasing. Authenticity verification failed.")
            setWaitScreen(false)
        }

        override fun purchaseError(result: IabResult, info: Purchase?) {
            // -1005: the user cancelled the purchase, no complaint needed.
            if (-1005 != result.response) {
                AlertUtil.complain(this@EditListActivity, result.message)
            }
            setWaitScreen(false)
        }

        override fun purchaseWrongItem(info: Purchase?) {
            setWaitScreen(false)
        }

        override fun purchaseSuccess(info: Purchase?) {
            AlertUtil.alert(this@EditListActivity, "Thank you! Your PREMIUM subscription is now active.")
            // Refreshes the title and menu from AppState.licenseInfo before the spinner is hidden.
            updateView()
            setWaitScreen(false)
        }
    }

    private fun offerPremiumEdition() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.subscription_prompt_title)
        builder.setMessage(R.string.subscription_prompt_message)
        builder.setPositiveButton(R.string.subscription_prompt_continue
        ) { _, _ -> purchasePremiumEdition() }
        builder.setNegativeButton(R.string.subscription_prompt_cancel, null)
        val dialog = builder.create()
        dialog.show()
    }

    private fun purchasePremiumEdition() {
        val service = _purchaseService!!

        // Checks subscription support before starting the purchase flow and shows a complaint
        // instead when it is missing.
        if (!service.subscriptionsSupported()) {
            AlertUtil.complain(this, "Looks like subscriptions are not supported on your device yet. Sorry!")
        } else {
            service.launchPurchaseFlow()
        }
    }

    //endregion In App Billing

    //region View

    private fun updateView() {
        // Can run before the menu exists, because updateMenu skips a null menu and
        // onCreateOptionsMenu calls this again.
        val info = AppState.licenseInfo
        updateTitle(info)
        updateMenu(info)
    }

    private fun updateTitle(info: LicenseInfo) {
        if (info.premiumSubscription) {
            setTitle(R.string.app_name_premium)
        } else {
            setTitle(R.string.app_name)
        }
    }

    private fun updateMenu(info: LicenseInfo) {
        if (null != _menu) {
            val visible = !info.premiumSubscription
            // The go-premium item is shown only to users without a premium subscription.
            _menu!!.findItem(R.id.app_menu_go_premium).isVisible = visible
        }
    }

    //endregion View

    private fun addTemplate() {
        val info = AppState.licenseInfo

        // The free limit is enforced only once license info is ready, so a not-ready state never
        // blocks adding.
        if (info.ready) {
            // Show free edition limit prompt.
            if (!info.premiumSubscription && null != templatesList
                    && templatesList!!.size >= MAX_FREE_TEMPLATES) {
                offerPremiumEdition()
                return
            }
        }
        // Free limit is not reached.
        // Or, it's the premium user.
        // Or, license info isn't ready yet.
        // Either way add new template.

        val intent = Intent(this, AddEditActivity::class.java)
        intent.putExtra(AddEditActivity.ACTIVITY_MODE_KEY, AddEditActivity.ACTIVITY_MODE_NEW_TEMPLATE)
        startActivity(intent)
    }

    private fun editTemplate(templateId: Int) {
        val tv = Util.getTemplateById(templatesList, templateId)
        Log.e(TAG, "numbers size" + tv!!.numbers?.size)
        val intent = Intent(this, AddEditActivity::class.java)
        intent.putExtra(AddEditActivity.ACTIVITY_MODE_KEY, AddEditActivity.ACTIVITY_MODE_EDIT_TEMPLATE)
        // The whole Template object travels as an intent extra, so the edit screen receives a copy
        // of the list entry.
        intent.putExtra(AddEditActivity.EDITED_VALUE_TRANSFER_KEY, tv)
        startActivity(intent)
    }

    private fun deleteTemplate(templateId: Int) {
        val tv = Util.getTemplateById(templatesList, templateId)
        // The template is removed by its id, and onResume then refetches the list so the deleted
        // row disappears.
        TemplateRepository.deleteTemplateFromDb(this, tv!!.id)
        Toast.makeText(this, R.string.ac_editlist_dialog_template_deleted, Toast.LENGTH_SHORT).show()
        this.onResume()
    }

    private fun archiveTemplate(templateId: Int) {
        val tv = Util.getTemplateById(templatesList, templateId)
        // The archive flag is set on the in-memory object, and saveTemplates persists it along
        // with any pending order edits before onResume refetches the list.
        tv!!.isArchive = true
        saveTemplates()
        Toast.makeText(this, R.string.ac_editlist_dialog_template_archived, Toast.LENGTH_SHORT).show()
        this.onResume()
    }

    private fun saveTemplates() {
        // The focused order field hands over its number through onFocusChange first.
        listContainer!!.findFocus()?.clearFocus()
        spinnerBox!!.show()
        // Writes every loaded template back, changed or not, while the spinner is shown.
        for (tv in templatesList!!) {
            TemplateRepository.updateTemplateInDb(this, tv)
        }
        spinnerBox!!.dismiss()
    }

    /**
     * Called from the billing listener to show the spinner during a purchase and hide it when the
     * purchase ends.
     */
    internal fun setWaitScreen(set: Boolean) {
        if (set) {
            spinnerBox!!.show()
        } else {
            spinnerBox!!.dismiss()
        }
    }

    companion object {
        private val TAG = EditListActivity::class.java.simpleName
        var MAX_ORDER_VALUE = "99"
            private set
        /**
         * The number of templates a free user may have before addTemplate shows the premium prompt
         * instead of opening the add screen.
         */
        private var MAX_FREE_TEMPLATES = 3
    }
}
