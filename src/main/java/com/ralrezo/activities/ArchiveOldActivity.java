package com.ralrezo.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralrezo.AppState;
import com.ralrezo.R;
import com.ralrezo.billing.LicenseInfo;
import com.ralrezo.database.TemplateRepository;
import com.ralrezo.model.Template;
import com.ralrezo.utils.MenuUtil;

import java.util.ArrayList;

/**
 * Lists the archived templates. Tapping an entry offers the options to:
 * 1) Unarchive: the entry is flagged not to be archived;
 * 2) Delete: the entry is deleted.
 * Each entry's view id is the template id loaded from the database.
 */
public class ArchiveOldActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Tag passed to the menu helper along with the contact address.
	 */
	protected static final String TAG = ArchiveOldActivity.class.getSimpleName();

	private LinearLayout listContainer;
	private ArrayList<Template> templatesList;
	

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_archive);
        listContainer = findViewById(R.id.ac_archive_list_container);

        // Sets the title once, from the license state as it is at creation.
        updateUserInterface();
    }

    private void updateUserInterface() {
        LicenseInfo licenseInfo = AppState.INSTANCE.getLicenseInfo();
        setTitle(licenseInfo.getPremiumSubscription() ? R.string.app_name_premium : R.string.app_name);
    }


    @Override
    public void onResume() {
    	super.onResume();
        // Rebuilds the list on every resume so edits made on other screens show up here.
        fillTemplatesList();
    }
    
    
	
    private void fillTemplatesList() {
    	// Runs on every resume and after each dialog action, so the old rows must go first.
    	listContainer.removeAllViews(); //to avoid duplicates
    	
    	// get data from DB
    	templatesList = TemplateRepository.getArchivingTemplatesList(this);


		//add templates to view
		if(templatesList!=null) {
			for(Template tv: templatesList) {
				View tempView = tv.getAsViewForList(this);
				tempView.setOnClickListener(this);
				// The row's view id is the template id; onClick passes it to showDialog, and the
				// dialog code uses it to find the template.
				tempView.setId(tv.getId());
				listContainer.addView(tempView);
			}
		}
    }
    
    
    public void onClick(View v) {
    	// The id passed to showDialog is the template id, not a dialog constant. The framework
    	// builds one dialog per id through onCreateDialog and shows that same dialog again on
    	// later taps of the same template.
    	showDialog(v.getId());
    }
    

    
    @Override
    protected Dialog onCreateDialog(int id){
        // Captured per dialog, since each template id gets its own dialog instance.
        final int templateId = id;
        AlertDialog.Builder builderRemove = new AlertDialog.Builder(this);

        builderRemove.setMessage(R.string.ac_archivelist_dialog_select_action);

        builderRemove.setPositiveButton(R.string.ac_archivelist_dialog_delete, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				TemplateRepository.deleteTemplateFromDb(ArchiveOldActivity.this, templateId);
				fillTemplatesList();//redraw the view to refresh the list
				Toast.makeText(ArchiveOldActivity.this, R.string.ac_archivelist_dialog_deleted, Toast.LENGTH_SHORT).show();
			}
		});

        builderRemove.setNegativeButton(R.string.ac_archivelist_dialog_unarchive, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// Looks the template up by id in the list loaded last. An id no longer in that
				// list does nothing.
				for(Template tv: templatesList) {
					if(tv.getId() == templateId) {
						tv.setArchive(false);
						TemplateRepository.updateTemplateInDb(ArchiveOldActivity.this, tv);
						fillTemplatesList();//redraw the view to refresh the list
					}
				}
			}
		});

        return builderRemove.create();
    }

    /** Populate the Options menu **/
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuUtil.INSTANCE.addMenuOptions(this, menu);

        return true;
    }

    /** Deal with selections from the Options menu */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        MenuUtil.INSTANCE.menuItemSelected(item, this, TAG, "contact@apps.example");

        return super.onOptionsItemSelected(item);
    }
}
