/*
 * A dialog message with an optional id, title, text, button captions and per-button runnables. It
 * is built directly, or from an action whose "t", "m" and "b" parameters give the title, the text
 * and the '|'-separated captions. Equality rests on the id alone. getIntent packs the fields into
 * intent extras for a dialog that is cancelable only when there are no buttons.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import android.content.Intent;
import android.text.TextUtils;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.util.ArrayList;
import java.util.Map;

public class MrXMessage {

	private String id;
	private String title;
	private String text;
	private ArrayList<String> buttonCaption;
	/**
	 * Null unless setButtonRunnables is called; no constructor fills it.
	 */
	private Map<String, Runnable> buttonRunnables;

	/**
	 * Creating a message without button runnables and without id.
	 * 
	 * @param title
	 * @param text
	 * @param buttonCaption
	 *            text captions.
	 */
	public MrXMessage(String title, String text,
			ArrayList<String> buttonCaption) {
		this.title = title;
		this.text = text;
		this.buttonCaption = buttonCaption;
	}

	/**
	 * Creating a message with an id only, without text and title.
	 * 
	 * @param id
	 */
	public MrXMessage(String id) {
		this.id = id;
	}

	public MrXMessage(Action act) {
		// The identifier must not be null; for example "m1|x" gives id "m1".
		String ident = act.getIdentifier();
		// id may be an action string, we cut it off here
		if (ident.indexOf('|') == -1)
			id = ident;
		else
			id = ident.substring(0, ident.indexOf('|'));

		title = act.getParameters().get("t");
		text = act.getParameters().get("m");

		// Without "b" the caption list stays null, which getIntent treats as having no buttons.
		if (act.getParameters().get("b") != null) {
			// For example "Yes|No" yields the captions "Yes" and "No".
			TextUtils.StringSplitter buttonTextSplitter = new TextUtils.SimpleStringSplitter(
					'|');
			buttonTextSplitter.setString(act.getParameters().get("b"));

			buttonCaption = new ArrayList<String>();

			for (String caption : buttonTextSplitter)
				buttonCaption.add(caption);
		}

	}

	public ArrayList<String> getButtonCaption() {
		return buttonCaption;
	}

	public Map<String, Runnable> getButtonRunnables() {
		return buttonRunnables;
	}

	public String getId() {
		return id;
	}

	public void setButtonRunnables(Map<String, Runnable> buttonRunnables) {
		this.buttonRunnables = buttonRunnables;
	}

	public String getText() {
		return text;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns true if IDs of both Messages are equal
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MrXMessage) {
			MrXMessage m = (MrXMessage) o;
			// Messages without an id equal only themselves; messages sharing an id are equal
			// whatever their title or text.
			if (m.id == null ? m == this : m.id.equals(id))
				return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "(" + id + "," + title + "," + text + "," + buttonCaption + ")";
	}

	/**
	 * The intent will contain info for GivingUpDialog
	 * 
	 * @return
	 */
	public Intent getIntent() {
		Intent intent = new Intent();

		intent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.window_extra",
				true);
		intent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.spinner_extra",
				false);
		// A null or empty caption list marks the dialog cancelable; any caption makes it not
		// cancelable.
		if (buttonCaption == null || buttonCaption.isEmpty())
			intent.putExtra(
					"org.cs3.csi.sy2go.android.GivingUpDialog.cancelable_extra",
					true);
		else
			intent.putExtra(
					"org.cs3.csi.sy2go.android.GivingUpDialog.cancelable_extra",
					false);

		// Title and text extras are added only when set, so a receiver finds them absent rather
		// than null.
		if (title != null)
			intent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.title_extra",
					title);
		if (text != null)
			intent.putExtra(
					"org.cs3.csi.sy2go.android.GivingUpDialog.text_next_extra",
					text);
		// An empty list is still attached here, even though cancelable was set true above.
		if (buttonCaption != null)
			intent.putStringArrayListExtra(
					"org.cs3.csi.sy2go.android.GivingUpDialog.button_extra",
					buttonCaption);

		return intent;
	}
}
