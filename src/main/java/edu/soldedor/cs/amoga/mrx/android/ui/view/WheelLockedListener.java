/*
 * Callback that receives the dial value LockWheelView reports when a drag is released.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

public interface WheelLockedListener {
	public void update(int value);
}
