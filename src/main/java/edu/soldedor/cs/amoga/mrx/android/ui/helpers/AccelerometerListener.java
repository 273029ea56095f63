package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

/**
 * 
 * Interface for a class to receive notification when a shake is detected.
 * 
 */
public interface AccelerometerListener 
{
	/**
	 * The device was shaken. 
	 */
	public void shaken();
}
