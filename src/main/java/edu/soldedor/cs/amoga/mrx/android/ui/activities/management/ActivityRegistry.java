/*
 * Tracks the app's activities in a static stack plus one "on top" reference, and uses their
 * lifecycle calls to decide whether a transition is running and whether the app is in the
 * background. Activities register and unregister themselves. setOnTop ends a transition: it clears
 * the flags, marks the app as foreground and tells ActivityStarter. removeOnTop starts one.
 * setAboutToStartTransition marks an outgoing start, so the next removeOnTop counts as an in-app
 * transition and userSendToBackground ignores the back hint. All state is static and shared by
 * every caller.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities.management;

import android.app.Activity;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.MrXActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ActivityRegistry {
	
	private static final boolean DEBUG       = true;
	
	private static final String TAG          = "MrX lifecycle";
	
	/**
	 * Activities are pushed on register and removed from wherever they sit on unregister, so the
	 * order is registration order with the newest on top.
	 */
	private static Stack<Activity>  	      runningActivities = new Stack<Activity>(); // This includes an activity stack, so we can get past activities.
	
	/**
	 * Set by setOnTop and cleared by removeOnTop, so it is null while one activity has left the
	 * top and the next has not yet arrived.
	 */
	private static Activity          				 onTop = null;
	
	/**
	 * Starts true, so isInTransition reports a transition until the first setOnTop.
	 */
	private static boolean            	     inTransition = true;
	
	private static boolean  			  aboutToStartTransition = false;
	
	private static boolean                      inAppTransition = true;
	
	/**
	 * Starts true, so the first setOnTop flips it to false and notifies any listener.
	 */
	private static boolean                       appInBackground = true;
	
	private static AppInBackgroundListener 	 backgroundListener = null;
	
	private ActivityRegistry() { /* not to be instantiated*/ }
	
	public static boolean isAppInBackground() {
		return appInBackground;
	}
	
	/**
	 * The listener is called only on a real change, so repeated calls with the same state are
	 * silent.
	 */
	private static void setAppInBackground(boolean state) {
		if(appInBackground != state) {
			appInBackground = state;
			if (backgroundListener != null) {
				backgroundListener.appStatusChanged(state);
			}
		}
	}
	
	public static void setBackgroundListener(AppInBackgroundListener backgroundListener) {
		ActivityRegistry.backgroundListener = backgroundListener;
	}
	
	public static void clearBackgroundListener() {
		ActivityRegistry.backgroundListener = null;
	}
	
	/**
	 * Duplicates are not checked, so registering the same activity twice pushes it twice.
	 */
	public static void registerActivity(Activity activity) {
		if (activity != null) {
			runningActivities.add(activity);
			if(DEBUG) printStack(false, activity);
		}
	}
	
	/**
	 * Stack.remove(Object) drops only the first occurrence. An empty stack or an unknown activity
	 * is logged as an error and leaves the stack unchanged.
	 */
	public static void unregisterActivity(Activity activity) {
		if (activity != null) {
			Activity currentTopInStack = runningActivities.isEmpty() ? null : runningActivities.peek();
			if(currentTopInStack != null && runningActivities.contains(activity)) {
				if(DEBUG) printStack(true, activity);
				runningActivities.remove(activity);
			} else {
				SyGoLog.e(TAG, "Activity " + activity.getClass().getSimpleName() + "@" + activity.getClass().hashCode() + " tried to unregister as on top, but currentTop was " + currentTopInStack);
			}
		}
	}

	
	
	/**
	 * The expected case is no current onTop, a non-empty stack, and every activity above the given
	 * one finishing. Otherwise it logs a warning, lists the non-finishing activities above it, and
	 * still sets onTop. Both paths end the transition.
	 */
	public static void setOnTop(Activity activity) {
		String resumingActivity = activity == null ? "null" : activity.getClass().getSimpleName();
		String oldOnTopName = onTop == null ? "null" :onTop.getClass().getSimpleName();
		if(DEBUG) SyGoLog.v(TAG, "OnTop: \t " + resumingActivity);
		Activity currentTopInStack = runningActivities.isEmpty() ? null : runningActivities.peek();
		if(onTop == null && currentTopInStack != null && childsAreFinishing(activity)) {
			onTop = activity;
		} else {
			SyGoLog.w(TAG, "Activity " + resumingActivity + " tried to replace " + oldOnTopName + " as on top activity. top was " + currentTopInStack.getClass().getSimpleName() + "@" + currentTopInStack.hashCode());
			reportBadChilds(activity);
			onTop = activity;
		}
		transitionDone();
		
	}
	
	/**
	 * Walks down from the stack top, collecting non-finishing activities until it meets topMost.
	 * Example: stack [A, B, C] with C on top and topMost A checks C, then B.
	 */
	private static void reportBadChilds(Activity topMost) {
		List<Activity> invalidStack = new ArrayList<Activity>();
		Stack<Activity> clone = new Stack<Activity>();
		clone.addAll(runningActivities);
		Activity cur = clone.pop();
		while(cur != topMost) {
			if(!cur.isFinishing()) {
				invalidStack.add(cur);
			}
			cur = clone.pop();
			if(cur == topMost) break;
		}
		String invalidString = "";
		for(Activity a : invalidStack) {
			invalidString += " ," + a.getClass().getSimpleName() + "@" + a.hashCode();
		}
		SyGoLog.w(TAG, "Bad childs: " + invalidString);
	}
	
	/**
	 * Ending a transition also clears a pending start and the in-app flag, then marks the app as
	 * foreground.
	 */
	private static void transitionDone() {
		inTransition = false;
		aboutToStartTransition = false;
		inAppTransition = false;
		
		setAppInBackground(false);
	
		ActivityStarter.transitionDone();
	}
	
	// True if the activity is registered and every activity above it in the stack is finishing.
	private static boolean childsAreFinishing(Activity pushedActivity) {
		boolean res = false;
		if (runningActivities.contains(pushedActivity)) {
			Stack<Activity> clone = new Stack<Activity>();
			clone.addAll(runningActivities);
			res = true;
			// Example: stack [A, B, C] with A pushed requires C and B to be finishing. With C
			// pushed, the loop never runs and the result is true.
			Activity cur = clone.pop();
			while (cur != pushedActivity) {
				if (!cur.isFinishing()) {
					res = false;
					break;
				}
				cur = clone.pop();
				if(cur == pushedActivity) break;
			}
		}
		return res;
	}
	
	
	/**
	 * Opens a transition. It counts as in-app only if setAboutToStartTransition(true) came first,
	 * and that flag is used up here. onTop is cleared only when the given activity matches it.
	 */
	public static void removeOnTop(Activity ontop) {
		inTransition = true;
		if(aboutToStartTransition) {
			// The activity was called from the activity that was removed as onTop,
			// so we will stay in-app after the transition.
			inAppTransition = true;
		} else {
			inAppTransition = false;
		}
		aboutToStartTransition = false;
		String activityName = ontop == null ? "null" : ontop.getClass().getSimpleName();
		String oldOnTopName = onTop == null ? "null" :onTop.getClass().getSimpleName();
		if(onTop == ontop) {
			if(DEBUG) SyGoLog.v(TAG, "OnTop: \tremoved " + activityName);
			onTop = null;
		} else {
			SyGoLog.w(TAG, "Activity " + activityName + " tried to remove " + oldOnTopName + " from top");
		}
		
	}
	
	
	public static boolean isInTransition() {
		// Also true once a start has been announced but the old activity has not yet been removed.
		return inTransition || aboutToStartTransition;
	}
	
	public static void setAboutToStartTransition(boolean aboutToStartTransition) {
		// Read by removeOnTop and userSendToBackground, then cleared by removeOnTop or
		// transitionDone.
		ActivityRegistry.aboutToStartTransition = aboutToStartTransition;
	}
	
	
	/**
	 * unregisterActivity calls this before removing, so the leaving activity still appears, marked
	 * with the left arrow.
	 */
	private static void printStack(boolean remove, Activity changedActivity) {
		if (DEBUG) {
			SyGoLog.v(TAG, "Printing Activity Stack:");
			for (Activity a : runningActivities) {
				String desc = "\t\t";
				if (a == changedActivity) {
					if (remove) {
						desc += "<---------";
					} else {
						desc += "+++++++++>";
					}
				}
				desc += a.getClass().getSimpleName() + "@" + a.hashCode();
				SyGoLog.v(TAG, desc);
			}
		}
	}
	
	/**
	 * @return the runningActivities
	 */
	@SuppressWarnings("unchecked")
	public static Stack<Activity> getRunningActivities() {
		// A new Stack is returned, so callers can't change the registry's order through it.
		Stack<Activity> ret = new Stack<Activity>();
		ret.addAll(runningActivities);
		return ret;
	}

	/**
	 * @param runningActivities the runningActivities to set
	 */
	public static void setRunningActivities(Stack<Activity> runningActivities) {
		// The given stack object is stored as-is, so the caller's later changes to it affect the
		// registry.
		ActivityRegistry.runningActivities = runningActivities;
	}

	/**
	 * @return the onTop
	 */
	public static Activity getOnTop() {
		return onTop;
	}

	/**
	 * @param onTop the onTop to set
	 */
	public static void overrideOnTop(Activity onTop) {
		// Skips every check and does not end a transition, unlike setOnTop.
		ActivityRegistry.onTop = onTop;
	}
	
	/**
	 * The app goes to the background only when the given activity is on top and no start or in-app
	 * transition is pending. Otherwise each blocking reason is logged.
	 */
	public static void userSendToBackground(Activity fromOnBackPressed) {
		if (fromOnBackPressed == onTop && !aboutToStartTransition && !inAppTransition) {
			setAppInBackground(true);
		} else {
			if (fromOnBackPressed != onTop) {
				SyGoLog.i(TAG, "Ignoring User Hint: Activity was not onTop");
			}
			if (aboutToStartTransition) {
				SyGoLog.i(TAG, "Ignoring User Hint: Was starting another activity");
			}
			if (inAppTransition) {
				SyGoLog.i(TAG, "Ignoring User Hint: Is in App transition");
			}
		}
	}
	
	
	public static boolean isActivityUpAndNotFinishing(Class<? extends MrXActivity> activityClazz) {
		// Matching uses the exact runtime class name, so a subclass instance does not count, and
		// finishing activities are skipped.
		String className = activityClazz.getName();
		for(Activity a : runningActivities) {
			if(!a.isFinishing()) {
				String otherClassName = a.getClass().getName();
				if (otherClassName.equals(className)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static abstract class AppInBackgroundListener {
		public abstract void appStatusChanged(boolean appInBackGround);
	}
}
