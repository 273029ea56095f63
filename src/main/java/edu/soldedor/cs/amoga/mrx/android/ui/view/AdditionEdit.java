package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.TextView;

import edu.soldedor.cs.amoga.mrx.android.R;

/**
 * This is a class for an EditText-View. It´s only difference from a normal EditText-View
 * is that at creation a string can be passed, that will be attached to the editetext,
 * but won´t be managed by the user. So it will be displayed and not changeable by
 * the user in-app or a query which has undefinable text to the left and right of
 * this one can easily be put together with the extision(the method getText() and setText(CharSequence text)
 * handle only the text added by the user, without the addition)
 *
 */

public class AdditionEdit extends TextView
{
	//**************************
	// A tag of the name for Log-Messages. Handed to the SyGoLog-class.
	
	private static final String mName = "MrX " + AdditionEdit.class.getSimpleName();
	
	//**************************
	// The addition defined at creation, handed to the editor as text.
	// Nevertheless this text will be ignored by methods like getText().
	
	private String addition = "";
	
	//**************************
	// The text added by the user.
	
	private String realText = "";
	
    public AdditionEdit(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		
		//apply the additional thex defined in the ui
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdditionEdit);
		// A space is always put before the attribute value, so an addition of "km" displays as "5
		// km".
		addition = " " + a.getString(R.styleable.AdditionEdit_addition);        
        a.recycle();
    }
    
    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after)
    {
    	    	
    }
    
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
    	super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

	@Override
	public void setText(CharSequence text, BufferType type)
	{
		// setText may run from the TextView constructor, before this class's field initializers,
		// so addition can still be null here.
		realText = text != null ? text.toString() : null; 
		
		// Removing every copy of the addition keeps it from being doubled when displayed text is
		// fed back in. With addition " km", setText("5 km") stores "5" and shows "5 km".
		if (realText == null)
			realText = "";
		else if (addition != null && realText.contains(addition))
			realText =  realText.replace(addition, "");

		super.setText(addition != null ? realText + addition : realText, type);
	}

	@Override
	public Editable getText()
	{
		// Returns a fresh Editable holding only the user text, so edits to it do not change the
		// view.
		return Editable.Factory.getInstance().newEditable(realText); 
	}
}
