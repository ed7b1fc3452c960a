package com.ralrezo.activities;

import android.app.ProgressDialog;
import android.content.Context;

import com.ralrezo.R;

/**
 * A ProgressDialog preset with the spinner style and the
 * 'waiting' title and message, to show while long tasks run.
 */

public class SpinnerProgressDialog extends ProgressDialog {
	
	/**
	 * Both constructors apply the same spinner style, title and message. Only the theme differs.
	 */
	public SpinnerProgressDialog(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setMessage(context.getString(R.string.txtDglProgressSpinner));
		setTitle(R.string.ttlDglProgressSpinner);
	}
	public SpinnerProgressDialog(Context context, int theme) {
		super(context, theme);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setMessage(context.getString(R.string.txtDglProgressSpinner));
		setTitle(R.string.ttlDglProgressSpinner);
	}

}
