/*
 * Carries the data for one dialog shown by DialogActivity: an Intent holding its extras plus a map
 * from button label to the Runnable for that button. Each constructor either takes an existing
 * Intent from a message or blind action, or builds a new one with title, text and default display
 * flags. Before launch, getIntent(Context) must be called to point the Intent at DialogActivity,
 * add the start flags and write the instance's uId and any request id. Every instance gets a uId
 * from a counter shared by the whole class, and the caller can attach an IntentFuture for the
 * display.
 */
package edu.soldedor.cs.amoga.mrx.android.model.viewobjects;

import android.content.Context;
import android.content.Intent;

import edu.soldedor.cs.amoga.mrx.android.model.actions.BlindAction;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.MrXMessage;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.DialogActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.IntentFuture;

import java.util.ArrayList;
import java.util.Map;

public class DialogContainer {

	/**
	 * Ids are this prefix plus the counter, so the first instance gets "hId.0" and the next
	 * "hId.1"; the same string object is the lock in getUniqueId.
	 */
	private static String idPrefix = "hId.";
	/**
	 * Shared by all instances and only incremented inside getUniqueId.
	 */
	private static int idCounter = 0;
	private Map<String, Runnable> buttonRunnables;
	private Intent data;
	private IntentFuture displayFuture;
	/**
	 * Runs as a field initializer, so every constructor, including those that delegate with
	 * this(...), gets exactly one fresh id.
	 */
	private String uId = getUniqueId();
	/**
	 * Stays null unless a constructor or setRequestId sets it, and getIntent then leaves out the
	 * request id extra.
	 */
	private String requestId;

	public DialogContainer(Intent data, Map<String, Runnable> buttonRunnables) {
		this.data = data;
		this.buttonRunnables = buttonRunnables;
	}

	public DialogContainer(MrXMessage message) {
		this.data = message.getIntent();
		this.buttonRunnables = message.getButtonRunnables();
		this.requestId = message.getId();
	}

	/**
	 * buttonRunnables stays null with this constructor.
	 */
	public DialogContainer(BlindAction action) {
		this.data = action.getIntent();
		this.requestId = action.getIdentifier();
	}

	public DialogContainer(BlindAction action,
			Map<String, Runnable> buttonRunnables) {
		this.data = action.getIntent();
		this.buttonRunnables = buttonRunnables;
		this.requestId = action.getIdentifier();
	}

	public DialogContainer(String title, String text, String id) {
		this(title, text);
		this.requestId = id;
	}

	/**
	 * A null title or text just omits that extra; no button extra is written and buttonRunnables
	 * stays null.
	 */
	public DialogContainer(String title, String text) {
		this.data = new Intent();
		if (title != null)
			data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.title_extra", title);
		if (text != null)
			data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.text_over_extra", text);
		data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.spinner_extra", false);
		data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.window_extra", true);
		// default flag is to make the DialogContainer cancelable
		data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.cancelable_extra", true);
	}

	public DialogContainer(String title, String text,
			Map<String, Runnable> buttonRunnables, String id) {
		this(title, text, buttonRunnables);
		this.requestId = id;
	}

	/**
	 * buttonRunnables must not be null, since keySet is called on it.
	 */
	public DialogContainer(String title, String text,
			Map<String, Runnable> buttonRunnables) {
		this.data = new Intent();
		if (title != null)
			data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.title_extra", title);
		if (text != null)
			data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.text_over_extra", text);
		data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.spinner_extra", false);
		data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.window_extra", true);
		data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.cancelable_extra", true);
		// The labels are copied into a new list in the map's iteration order, so later changes to
		// the map do not change the labels already in the Intent.
		ArrayList<String> buttonText = new ArrayList<String>();
		buttonText.addAll(buttonRunnables.keySet());
		data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.button_extra", buttonText);
		this.buttonRunnables = buttonRunnables;
	}

	/**
	 * Changes and returns the same Intent on every call rather than a copy; FLAG_ACTIVITY_NEW_TASK
	 * is needed when the context is not an Activity.
	 */
	public Intent getIntent(Context context) {
		this.data.setClass(context, DialogActivity.class);
		this.data.addFlags(Intent.FLAG_FROM_BACKGROUND);
		this.data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.id_extra", uId);
		if (requestId != null) {
			this.data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.request_id", requestId);
		}
		return data;
	}

	public void setRequestId(String id) {
		requestId = id;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUID() {
		return uId;
	}

	public Map<String, Runnable> getButtonRunnables() {
		return buttonRunnables;
	}

	public void setDisplayFuture(IntentFuture future) {
		this.displayFuture = future;
	}

	public IntentFuture getDisplayFuture() {
		return this.displayFuture;
	}

	private static String getUniqueId() {
		// Locking keeps two concurrent constructions from reading the same counter value.
		synchronized (idPrefix) {
			return idPrefix + idCounter++;
		}
	}

	public void setCancelable(boolean cancelable) {
		// Writes into the same Intent as getIntent, so it only affects a launch when called before
		// that Intent is used.
		if (data != null)
			data.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.cancelable_extra", cancelable);
	}

}
