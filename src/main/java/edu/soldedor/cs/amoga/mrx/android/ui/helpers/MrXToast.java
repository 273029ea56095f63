/*
 * Creates toasts with the app's own layout and, when the application reports testing mode, records
 * the shown text in TestDatabase. setText or makeMrXText captures the text into the text field,
 * and show() passes it to TestDatabase.setToaster before displaying. A toast whose text was never
 * set records nothing.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.TestDatabase;

/**
 * Adds the MrX style of the standard toast. And makes them testable
 * @see TestDatabase 
 *
 */
public class MrXToast extends Toast {
	
	/**
	 * Filled in only in testing mode; stays null otherwise.
	 */
	private String text;

	public MrXToast(Context context) {
		super(context);
	}

	@Override
	public void setText(CharSequence s) {
		if(MrXApplication.getInstance().isTesting()){
			text = s.toString() ;
		}
		super.setText(s);
	}
	
	@Override
	public void setText(int resId) {
		if(MrXApplication.getInstance().isTesting()){
			// Resolves the id to its string so that show() can record readable text.
			text = MrXApplication.getInstance().getResources().getString(resId);
		}
		super.setText(resId);
	};
	
	@Override
	public void show() {
		if(MrXApplication.getInstance().isTesting()){
			if(text != null){
				TestDatabase.getInstance().setToaster(text);
			}
		}
		super.show();
	}
	
	public static MrXToast makeMrXText(Context context, CharSequence text, int duration) {
		// A standard toast is built only to copy its default gravity, offsets and margins onto the
		// custom one.
		Toast standardToast = Toast.makeText(context, text, duration);
		MrXToast toast = new MrXToast(context);
		toast.setGravity(standardToast.getGravity(), standardToast.getXOffset(), standardToast.getYOffset());
		toast.setMargin(standardToast.getHorizontalMargin(), standardToast.getVerticalMargin());

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The text goes into the R.id.text view of the inflated mrx_toast layout, which then
		// becomes the toast's view.
		View layout = inflater.inflate(R.layout.mrx_toast, null);
		TextView textView = (TextView) layout.findViewById(R.id.text);
		textView.setText(text);
		if(MrXApplication.getInstance().isTesting()){
			toast.text = text.toString();
		}

		toast.setView(layout);
		toast.setDuration(duration);
		return toast;
	}

	public static MrXToast makeMrXText(Context context, int resId, int duration) {
		// Resolves the string resource with the given context and delegates to the CharSequence
		// version.
		return makeMrXText(context, context.getResources().getString(resId), duration);
	}

}
