/*
 * Turns a received blind action into a blind with a message, an optional delay, final and
 * hide-on-activation flags, and an end time. The end time is derived from the delay and timing
 * values. getIntent packs these values into Intent extras for a dialog.
 */
package edu.soldedor.cs.amoga.mrx.android.model.actions;

import android.content.Intent;
import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;

public class BlindAction extends Action {

	
	private boolean finalblind = false;
	private boolean countDown = false;
	private String message;
	private long delay;
	private boolean hideOnAppActivation;
	private long timeReceived;
	private long passedTime;
	/**
	 * Stays -1 unless a positive delay is set in the parsing constructor or through setEndTime.
	 */
	private long endTime = -1;

	public BlindAction(Action a, long timeReceived, long passedTime) {
		super(ProtocolConstants.ACTION_BLIND);
		// Final only when the "f" parameter is exactly "1"; absent or any other value leaves it
		// false.
		if (a.getParameters().get("f") != null){
			finalblind = a.getParameters().get("f").equals("1");
		}
		// The message parameter must be present, because the contains call below throws
		// NullPointerException on null.
		message = a.getParameters()
				.get(ProtocolConstants.ACTION_BLIND_PARAM_MESSAGE);
		if (a.getParameters().get(ProtocolConstants.ACTION_BLIND_PARAM_DELAY) != null) {
			// The delay text is scaled by 1000 and truncated to long, so "2.5" becomes 2500; with
			// no delay parameter, delay stays 0.
			delay = (long) (1000 * (a.getParameters().get(
					ProtocolConstants.ACTION_BLIND_PARAM_DELAY) != null ? Double
					.parseDouble(a.getParameters().get(
							ProtocolConstants.ACTION_BLIND_PARAM_DELAY))
					: Double.NaN));

		}
		
		// With a positive delay the "%d" placeholder is kept and countDown is set; otherwise "Wait
		// %d seconds" becomes "Wait some seconds".
		if (message.contains("%d")){
			if(delay > 0){
				countDown=true;
			}
			else{
				message = message.replace("%d","some");
			}
		}
		
		hideOnAppActivation = a.getParameters().get(
				ProtocolConstants.ACTION_BLIND_PARAM_HIDE_ON_ACTIVATION) != null ? a
				.getParameters()
				.get(ProtocolConstants.ACTION_BLIND_PARAM_HIDE_ON_ACTIVATION)
				.equals("1") : false;

		this.passedTime = passedTime;
		this.timeReceived = timeReceived;
		
		if (delay > 0){
			// Example: delay 2500, timeReceived 10000 and passedTime 500 give an end time of
			// 12000.
			endTime = delay + timeReceived - passedTime;
		}
		
	}

	/**
	 * Unlike the parsing constructor, this leaves countDown and finalblind false and endTime at
	 * -1.
	 */
	public BlindAction(String message, long delay,
			boolean hideOnAppActivation, long timeReceived, long passedTime) {
		super(ProtocolConstants.ACTION_BLIND);

		this.message = message;
		this.delay = delay;
		this.hideOnAppActivation = hideOnAppActivation;
		this.timeReceived = timeReceived;
		this.passedTime = passedTime;

	}
	
	public boolean isCountDown() {
		return countDown;
	}

	public String getMessage() {
		return message;
	}

	public long getDelay() {
		return delay;
	}

	public boolean isHideOnAppActivation() {
		return hideOnAppActivation;
	}

	public long getTimeReceived() {
		return timeReceived;
	}
	
	public boolean isFinal() {
		return finalblind;
	}

	@Override
	public boolean equals(Object o) {
		// Equality rests only on timeReceived, so two blinds with different messages but the same
		// receive time compare equal.
		if (o instanceof BlindAction) {
			BlindAction b = (BlindAction) o;
			if (b.timeReceived == timeReceived) {
				return true;
			}
		}
		return false;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public Intent getIntent(){
		Intent blindIntent=new Intent();
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.window_extra", false);
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.text_under_extra", getMessage());
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.spinner_extra", true);
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.id_extra",getIdentifier());
		// finalblind feeds both the cancelable extra and the is_final extra below.
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.cancelable_extra",finalblind);
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.text_bold_extra",true);
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.center_bottom_text",true);
		// The end-time extra is added only when the delay is nonzero.
		if (delay!=Double.NaN && delay!=0){
			blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.delay_extra", getEndTime());
		}
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.is_final", finalblind);
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.countdown", isCountDown());
		blindIntent.putExtra("org.cs3.csi.sy2go.android.GivingUpDialog.close_on_restart", isHideOnAppActivation());
		return blindIntent;
	}
	

}
