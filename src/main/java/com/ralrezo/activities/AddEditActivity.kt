package com.ralrezo.activities

import android.app.AlertDialog
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.support.v7.app.AppCompatActivity
import android.text.InputFilter
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.ralrezo.AppState
import com.ralrezo.R
import com.ralrezo.billing.LicenseInfo
import com.ralrezo.database.TemplateRepository
import com.ralrezo.model.Template
import com.ralrezo.utils.ContactsUtil
import com.ralrezo.utils.MenuUtil
import com.ralrezo.utils.PermissionRequest
import com.ralrezo.utils.Util

class AddEditActivity : AppCompatActivity() {
    // Ui references
    private lateinit var header: TextView
    private lateinit var nameField: EditText
    private lateinit var numbersField: EditText
    private lateinit var numbersContainer: LinearLayout
    private lateinit var pickContactsButton: Button
    private lateinit var textField: TextView
    private lateinit var radioGroupOnes: RadioGroup
    private lateinit var widgetEnable: CheckBox
    private lateinit var saveExitButton: Button
    private lateinit var deleteNumber: View.OnClickListener

    // Template obj

    private lateinit var editedTemplate: Template
    private var pickedContacts = ArrayList<String>()
    private var editingNumberIndex: Int = 0 // The id of the view in the contact list
    // that is currently being edited
    private var startActivityMode: Int = 0 // same as intent Extra for ACTIVITY_MODE_KEY
    // the user can create a new template or edit an existing one.
    // Constants for Intent Extras, Request codes, etc...
    companion object {
        // The key for extras in the intent sent to this activity (Extra: Template object: the edited template)
        val EDITED_VALUE_TRANSFER_KEY = "editedValueTransferKey"
        // The key for extras in the intent sent to this activity (Extra: Int: the mode )
        val ACTIVITY_MODE_KEY = "activityModeKey"
        // Value for add (new) template
        val ACTIVITY_MODE_NEW_TEMPLATE = 100
        // Value for edit template
        val ACTIVITY_MODE_EDIT_TEMPLATE = 101
        // Id of the onActivityResult request
        protected val PICK_CONTACTS_ID = 200
        // The tag for this activity
        protected val TAG = AddEditActivity::class.java.simpleName
        // Maximum size for the template name
        private val MAX_NAME_LENGTH = 12

    }

    // Get which show one click is selected
    private fun getClickOnes(): Int {
        val selectedId: Int = radioGroupOnes.checkedRadioButtonId
        val radioButton: RadioButton = radioGroupOnes.findViewById(selectedId)
        // The choice is read from the button label, not its id. The one-click label gives 1 and
        // any other checked button gives 2.
        return if (radioButton.text == getText(R.string.ac_add_edit_radio_one_click)) 1 else 2
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_add_edit)

        // initialize() runs here only if access is already granted. Otherwise it runs from
        // onRequestPermissionsResult, and declining the dialog closes the activity.
        val canAccessContacts = ContactsUtil.askForContactsAccess(
                this,
                PermissionRequest.Contacts,
                DialogInterface.OnClickListener { _, _ -> finish() })
        if (canAccessContacts) {
            initialize()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the request was to pick contacts
        if (requestCode == PICK_CONTACTS_ID) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // Unchecked cast. It assumes the picker returns an ArrayList<String> under this
                // key.
                val tempNumbers: ArrayList<String> = data.getSerializableExtra(PickContactsActivity.EXTRA_RETURN_LIST) as ArrayList<String>
                // True rewrites the numbers field so it shows the list returned by the picker.
                updatePickedContacts(tempNumbers, true)
                refreshNumbersList()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PermissionRequest.Contacts.value) {
            // Both requested permissions must be granted
           if (grantResults.size > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                   && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
               initialize()
            } else {
               val toastMessage = getString(R.string.app_name) + " " + getString(R.string.needs_read_contacts_permission)
               Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
               finish() //close the activity
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun initialize() {
        // Initialize ui references
        header = findViewById(R.id.ac_addedit_header)
        nameField = findViewById(R.id.ac_addedit_field_edit_name)
        numbersField = findViewById(R.id.ac_addedit_field_phone_numbers)
        pickContactsButton = findViewById(R.id.ac_addedit_button_phone_numbers)
        numbersContainer = findViewById(R.id.ac_addedit_container_phone_numbers)
        textField = findViewById(R.id.ac_addedit_field_text)
        radioGroupOnes = findViewById(R.id.ac_addedit_radiogroup)
        widgetEnable = findViewById(R.id.ac_addedit_checkbox_widget)
        saveExitButton = findViewById(R.id.ac_addedit_button_saveexit)
        deleteNumber = View.OnClickListener { v ->
            editingNumberIndex = v.id
            // The row's view id equals its index in pickedContacts (set in getNumberView), so the
            // dialog's Yes handler removes by this index.
            showDialog(v.id)
        }

        // Get information from the intent
        // A missing extra gives 0, which matches neither mode. The header is left as in the layout
        // and the save button does nothing.
        startActivityMode = intent.getIntExtra(ACTIVITY_MODE_KEY, 0)
        if (startActivityMode == ACTIVITY_MODE_EDIT_TEMPLATE) {
            header.setText(R.string.ac_add_edit_header_edit)
            fillFields(intent)
        } else if (startActivityMode == ACTIVITY_MODE_NEW_TEMPLATE) {
            header.setText(R.string.ac_add_edit_header_add)
        }

        // Pick Contacts button listener
        // Call for an activity (forResult) to show the contact lists and select the phone numbers
        pickContactsButton.setOnClickListener {
            val pickContactsIntent = Intent(this@AddEditActivity, PickContactsActivity::class.java)
            // Send the current contact list (if there is none no extra is sent)
            if (numbersField.text.isNotEmpty()) {
                // The list is rebuilt from the field first, so numbers typed by hand are part of
                // the comparing list.
                pickedContacts = Util.getStringsArrayListFromStr(numbersField.text.toString().trim({ it <= ' ' }))
                // Send as extra CURRENT_CONTACTS_LIST (comparing list)
                pickContactsIntent.putExtra(PickContactsActivity.EXTRA_COMPARING_LIST, pickedContacts)
            }
            // Compare and return by the phone number column
            pickContactsIntent.putExtra(PickContactsActivity.EXTRA_COMPARING_COLUMN, Phone.NUMBER)
            pickContactsIntent.putExtra(PickContactsActivity.EXTRA_RETURN_COLUMN, Phone.NUMBER)
            startActivityForResult(pickContactsIntent, PICK_CONTACTS_ID)
        }

        // Set maximum lenght to the name field
        nameField.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(MAX_NAME_LENGTH))
        // I use this listener to refresh the list of picked contacts
        // if there is a change in the text field for phone numbers.
        // This change from the edit text only happens when the field losses focus, and not
        // in between words with as the text change
        numbersField.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val tempNumbers: ArrayList<String> = Util.getStringsArrayListFromStr(numbersField.text.toString().trim({ it <= ' ' }))
                // The field is the source here, so it is not rewritten. Rewriting it would replace
                // what the user typed with the normalized list.
                updatePickedContacts(tempNumbers, false)
                refreshNumbersList()
            }
        }

        // Save button
        saveExitButton.setOnClickListener {
            // Check to see with mode are we running this Activity
            if (startActivityMode == ACTIVITY_MODE_NEW_TEMPLATE) {
                saveValues()

            } else if (startActivityMode == ACTIVITY_MODE_EDIT_TEMPLATE) {
                updateValues()
            }
        }

        // Refresh view according to user state
        // (Like changing the title to premium)
        updateUserInterface()
    }

    // I get an array of the same contact patterns (phone numbers) as pickedContacts
    // and compare to pickedContacts (comparing list), removing the difference.
    private fun updatePickedContacts(tempNumbers: ArrayList<String>, updateNumbersField: Boolean) {
        // Insert new numbers
        for (currentNumber in tempNumbers) {
            // After both passes pickedContacts matches tempNumbers as a set. Surviving numbers
            // keep their order, new ones are appended, and a number repeated in tempNumbers is
            // added once. Example: picked [A, B], temp [B, C] gives [A, B, C] after the add pass
            // and [B, C] after removal.
            if (!pickedContacts.contains(currentNumber)) {
                pickedContacts.add(currentNumber)
            }
        }
        // Remove numbers not in the new
        val toBeRemoved = ArrayList<String>()
        // Removals are collected first and applied afterwards, because removing from
        // pickedContacts while iterating it would throw ConcurrentModificationException.
        for (currentNumber in pickedContacts){
            if (!tempNumbers.contains(currentNumber)) {
                toBeRemoved.add(currentNumber)
            }
        }
        // Avoids concurrrent modifications exception in Java
        pickedContacts.removeAll(toBeRemoved)

        if (updateNumbersField) {
            // Update number field adding the new numbers
            numbersField.setText(Util.getStringFromArrayList(pickedContacts))
        }
    }

    // Update ui according to user state
    private fun updateUserInterface() {
        val info: LicenseInfo = AppState.licenseInfo
        if (info.premiumSubscription) {
            setTitle(R.string.app_name_premium)
        } else {
            setTitle(R.string.app_name)
        }
    }

    // Update the linear layout with the phone numbers picked by the user
    private fun refreshNumbersList() {
        // Removing one number shifts the indexes of the later ones, so all rows are rebuilt and
        // get fresh ids instead of one row being dropped.
        numbersContainer.removeAllViews()
        for (i in pickedContacts.indices) {
            val contactName = pickedContacts[i]
            // Sets id from these phones to the index in picked contacts
            val temp = getNumberView(i, contactName)
            // Sets delete dialog for deleting a number.
            temp.setOnClickListener(deleteNumber)
            numbersContainer.addView(temp)
        }
    }

    // Called from refreshNumbersList
    // Creates a row view for a phone number
    private fun getNumberView(viewId: Int, number: String): LinearLayout {
        val newView = LayoutInflater.from(this).inflate(R.layout.contact_item, null) as LinearLayout

        // Show the number
        val numberText = newView.findViewById<TextView>(R.id.contact_number)
        numberText.text = number

        // Get the contact name for the number
        val nameText = newView.findViewById<TextView>(R.id.contact_name)

        // The display name is looked up by the number in the phone number column, the same column
        // the picker compares and returns.
        nameText.text = ContactsUtil.getContactDisplayName(this, number, Phone.NUMBER)

        // The id is the index in pickedContacts, and the delete dialog removes by that index. It
        // is only valid until the list changes, which is why every change rebuilds all rows.
        newView.id = viewId
        newView.setBackgroundResource(R.drawable.textview_background)
        return newView
    }


    // Fill ui when there is an edited template
    private fun fillFields(intent: Intent) {
        // Get information about the template (the edited one)
        editedTemplate = intent.getSerializableExtra(EDITED_VALUE_TRANSFER_KEY) as Template
        // Fill fields
        nameField.setText(editedTemplate.name)
        pickedContacts = editedTemplate.numbers!!
        refreshNumbersList()
        // Refresh phone number field
        numbersField.setText(Util.getStringFromArrayList(pickedContacts))

        textField.text = editedTemplate.text
        widgetEnable.isChecked = editedTemplate.needsWidget

        // RadioButtons
        val radioOneClick = radioGroupOnes.findViewById<RadioButton>(R.id.ac_addedit_radio_oneclick)
        val radioTwoClick = radioGroupOnes.findViewById<RadioButton>(R.id.ac_addedit_radio_twoclick)
        // A clickOnce value other than 1 or 2 leaves the radio buttons in their layout state.
        when (editedTemplate.clickOnce) {
            1 -> {
                radioOneClick.isChecked = true
                radioTwoClick.isChecked = false
            }
            2 -> {
                radioOneClick.isChecked = false
                radioTwoClick.isChecked = true
            }
        }
    }

    // Called when in add mode
    // Take all values and save
    private fun saveValues() {
        // On a failed check a toast is shown and the activity stays open with the user's input
        // intact.
        if (validateFields()) {
            // Template info
            val newTemplate = Template()
            // Name
            newTemplate.name = nameField.text.toString().trim { it <= ' ' }
            // Phone numbers
            pickedContacts = Util.getStringsArrayListFromStr(numbersField.text.toString().trim({ it <= ' ' }))
            newTemplate.numbers = pickedContacts
            // Widget Enable
            newTemplate.needsWidget = widgetEnable.isChecked
            // SMS Text
            newTemplate.text = textField.text.toString().trim({ it <= ' ' })
            // One or two clicks
            if (pickedContacts.size == 0) {
                newTemplate.clickOnce = 2
            } else {
                newTemplate.clickOnce = getClickOnes()
            }
            // OrderNumber
            val orderNumber: Int = TemplateRepository.getOrderValue(this)
            newTemplate.orderNumber = orderNumber
            // Put in DB
            TemplateRepository.putNewTemplateToDB(this, newTemplate)
            // The activity finishes without setting a result, so a caller cannot tell a save from
            // a back press.
            finish()
        }
    }

    // Called when in edit mode
    private fun updateValues() {
        if (validateFields()) {
            // Name
            editedTemplate.name = nameField.text.toString().trim { it <= ' ' }
            // Phone number from field
            pickedContacts = Util.getStringsArrayListFromStr(numbersField.text.toString().trim({ it <= ' ' }))
            editedTemplate.numbers = pickedContacts
            Log.v(TAG, pickedContacts.size.toString() + " size")
            // Widget Enable
            editedTemplate.needsWidget = widgetEnable.isChecked
            // SMS Text
            editedTemplate.text = textField.text.toString().trim({ it <= ' ' })

            // NumberOfClicks
            if (pickedContacts.size == 0) {
                // Same rule as in saveValues: no numbers means two clicks.
                editedTemplate.clickOnce = 2
            } else {
                editedTemplate.clickOnce = getClickOnes()
            }
            // Calling update from repository with the new values
            TemplateRepository.updateTemplateInDb(this, editedTemplate)

            finish()
        }
    }

    // Validate name and some text for the sms
    private fun validateFields(): Boolean {
        // Check if name is valid
        if (nameField.text.toString().trim { it <= ' ' }.length > MAX_NAME_LENGTH || nameField.text.toString().trim { it <= ' ' }.isEmpty()) {
            val toast = Toast.makeText(this, R.string.ac_add_edit_warning_invalid_name, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            return false
        }
        // Check for a text message
        if (textField.text.toString().trim { it <= ' ' }.isEmpty()) {
            val toast = Toast.makeText(this, R.string.ac_add_edit_warning_no_text, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            return false
        }
        return true
    }

    // Dialog
    // The dialog is only called when the user deletes the number from the UI.
    override fun onCreateDialog(id: Int): Dialog {
        // Dialog for the delete button

        val builderRemove = AlertDialog.Builder(this@AddEditActivity)
        builderRemove.setMessage(R.string.ac_add_edit_dialog_delete_number)
        builderRemove.setPositiveButton(R.string.ac_add_edit_dialog_yes) { _, _ ->
            if (pickedContacts != null) {
                // Removes number from the list of currently selected phone numbers (pickedContacts)
                // After that updates the text field with phone numbers so the user can edit also the list from there
                pickedContacts.removeAt(editingNumberIndex)
                // The row index in editingNumberIndex is read when Yes is clicked, not when the
                // dialog was built, so one dialog instance serves every row even if the framework
                // reuses it.
                numbersField.setText(Util.getStringFromArrayList(pickedContacts))
                refreshNumbersList()
                val toast = Toast.makeText(this@AddEditActivity, R.string.ac_add_edit_contact_removed, Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
        }
        builderRemove.setNegativeButton(R.string.ac_add_edit_dialog_no) { _, _ ->
            // User cancelled the dialog
        }
        return builderRemove.create()
    }


    /* Create the options menu
    (This option menu is not like a context or popup menu)*/
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        // A null menu is reported as not shown, and the shared options are only added to a real
        // menu.
        return if (menu == null) {
            false
        } else {
            MenuUtil.addMenuOptions(this, menu)
            true
        }
    }

    /* Handles item selection */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return if (item == null) {
            false
        } else {
            // Call handling method
            // Handles user selection for options menu
            MenuUtil.menuItemSelected(item, this, TAG, "contact@templates.example")
            // After MenuUtil handles the item, the result of the default handler is returned.
            super.onOptionsItemSelected(item)
        }
    }

}
