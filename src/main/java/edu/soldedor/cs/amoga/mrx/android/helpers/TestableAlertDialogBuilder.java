/*
 * Builds alert dialogs and records each shown dialog in TestDatabase, so tests can inspect the
 * last one displayed.
 */
package edu.soldedor.cs.amoga.mrx.android.helpers;

import android.app.AlertDialog;
import android.content.Context;

public class TestableAlertDialogBuilder extends AlertDialog.Builder {

	public TestableAlertDialogBuilder(Context context) {
		super(context);
	}

	@Override
	public AlertDialog show() {
		// pass the shown dialog on to TestDatabase
		AlertDialog dialog = super.show();
		TestDatabase.getInstance().setLastDisplayedAlertDialog(dialog);
		return dialog;
	}
}
