/*
 * Serializes activity launches through a priority queue so that only one transition runs at a
 * time. Each start request is wrapped in an IntentContainer and handed to addToQueueExecutor,
 * which drops equal queued containers, cancels launches of single-instance activities already
 * running, and calls startWorking. startWorking picks the first launchable container and runs
 * processContainer on the single workOnExecutor thread, which takes the lockTransitions permit,
 * starts the activity from its parent and blocks on topMonitor until transitionDoneImpl notifies.
 * transitionDoneImpl then queues another startWorking behind that job, so the queue drains one
 * launch per finished transition.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities.management;

import android.app.Activity;
import android.content.Intent;

import edu.soldedor.cs.amoga.mrx.android.RequestsAndResults;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.DialogActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.DiscoveryActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.GameActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.GameCreationActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.InitApplicationActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.InventoryActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.LoginActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.OtherPlayerSetupActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.OwnPlayerSetupActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.SendSignalsActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.SettingsActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.TeamActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.WebActivity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.WelcomeActivity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class QueuedActivityStarter extends ActivityStarter  
implements RequestsAndResults {
	private final static String TAG = "MrX lifecycle"; 
	
	/**
	 * Activity classes that may appear only once; shouldOverwrite treats any two intents for one
	 * of these as the same, so a new request replaces a queued one and is canceled if a
	 * non-finishing instance is already running.
	 */
	private static final List<String> classesStackContainsOnlyOneTimes = Arrays.asList(new String[]{
			InitApplicationActivity.class.getName(),
			LoginActivity.class.getName(),
			OwnPlayerSetupActivity.class.getName(),
			GameCreationActivity.class.getName(),
			WelcomeActivity.class.getName(),
			SendSignalsActivity.class.getName(),
			OtherPlayerSetupActivity.class.getName(),
			SettingsActivity.class.getName(),
			DiscoveryActivity.class.getName(),
			GameActivity.class.getName(),
			InventoryActivity.class.getName(),
			TeamActivity.class.getName(),
			WebActivity.class.getName()
	});		
	/**
	 * Milliseconds executeIntent pauses on this object's monitor before each launch.
	 */
	private static final int WAIT_FOR_IDLE = 50;
	
	/**
	 * Runs the queue edits from addToQueue so callers never block on intentQueueLock;
	 * clearQueueImpl replaces it with a single-thread executor.
	 */
	private ExecutorService addToQueueExecutor = Executors.newCachedThreadPool();
	/**
	 * One thread, so launch jobs and the startWorking runs queued by transitionDoneImpl execute
	 * strictly in submission order, never two at once.
	 */
	private ExecutorService workOnExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Ordered by IntentContainer.compareTo, so the highest priority number is at the head.
	 */
	private Queue<IntentContainer> intentQueue = new PriorityQueue<IntentContainer>();
	/**
	 * Fair lock guarding intentQueue; being reentrant, findNextExecutableIntent can take it again
	 * while startWorking already holds it.
	 */
	private ReentrantLock intentQueueLock = new ReentrantLock(true);
	/**
	 * Single fair permit held across each launch and the wait for its transition.
	 */
	private Semaphore lockTransitions = new Semaphore(1,true);
	/**
	 * Monitor that waitForTransitionToComplete waits on and transitionDoneImpl notifies.
	 */
	private Object topMonitor = new Object();
	/**
	 * True while a launch job is scheduled or running; read and written under workingLock.
	 */
	private boolean isWorking = false;
	private ReentrantLock workingLock = new ReentrantLock();

	@Override
	public IntentFuture startActivityFromBackgroundImpl(final Intent toStart) {
		SyGoLog.v(TAG, "startActivityFromBackgroundImpl() was called");
		IntentContainer newContainer = addToQueue(null,toStart,REQUEST_NOTHING);
		// The future is returned before the container reaches the queue, since insertion happens
		// later on addToQueueExecutor.
		return newContainer.getFuture();
	}

	@Override
	public IntentFuture startActivityImpl(Activity parent, Intent toStart){
		SyGoLog.v(TAG, "startActivityImpl() was called");
		IntentContainer newContainer = addToQueue(parent,toStart,REQUEST_NOTHING);
		return newContainer.getFuture();
	}
	
	@Override
	public IntentFuture startActivityForResultImpl(Activity parent, Intent toStart, int request) {
		SyGoLog.v(TAG, "startActivityForResultImpl() was called");
		// Any request code other than REQUEST_NOTHING makes the container launch with
		// startActivityForResult.
		IntentContainer newContainer = addToQueue(parent,toStart,request);
		return newContainer.getFuture();
	}
	
	@Override
	public void clearQueueImpl(){
		SyGoLog.v(TAG, "clearQueueImpl() was called");
		// Interrupts running queue insertions and discards submitted ones not yet started, so
		// requests made just before the clear may never be queued.
		addToQueueExecutor.shutdownNow();
		try {
			addToQueueExecutor.awaitTermination(100, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// The replacement is single-threaded, so later insertions run one after another behind the
		// clearing task.
		addToQueueExecutor = Executors.newSingleThreadExecutor();
		// Clearing runs as a task on the new executor so it happens before any insertion submitted
		// afterwards.
		addToQueueExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				try{
					intentQueueLock.lock();
					intentQueue.clear();
					intentQueueLock.unlock();
				}
				catch(RuntimeException e){
					SyGoLog.e(TAG, "clearQueueImpl failed due to RuntimeException",e);
				}
				
			}
		});
	}
	
	@Override
	public void transitionDoneImpl(){
		SyGoLog.v(TAG, "transitionDoneImpl() was called");
		// Wakes the launch job blocked in waitForTransitionToComplete.
		synchronized(topMonitor){
			topMonitor.notifyAll();
		}
		
		// Queued on the same single thread as the launch job, this runs only after that job's
		// finally has reset isWorking, so startWorking can pick the next container.
		workOnExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				try{
					startWorking();
				}
				catch(RuntimeException e){
					SyGoLog.e(TAG, "transitionDoneImpl failed due to RuntimeException",e);
				}
				
			}
		});
	}
	
	@Override
	public void lockTransitionsImpl(){
		try {
			// The check only decides whether to log; acquire blocks whenever no permit is free.
			if(lockTransitions.availablePermits()==0){
				SyGoLog.v(TAG,"Thread " + Thread.currentThread().getName() + " is waiting for lock");
			}
			lockTransitions.acquire();
			SyGoLog.v(TAG,"Thread " + Thread.currentThread().getName() + " acquired lock for launch ");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void releaseTransitionsLockImpl(){
		lockTransitions.release();
		SyGoLog.v(TAG,"Thread " + Thread.currentThread().getName() + " released lock for launch ");
	}
	
	/**
	 * Add a new Intent container with the given data to the Queue 
	 */
	private IntentContainer addToQueue(final Activity parent,final Intent toStart, final int request){
		// Priority is fixed at creation: 0 for a DialogActivity with the window extra, 1 for other
		// DialogActivity intents, 2 for everything else.
		int priority = getPriority(parent, toStart);
		IntentFuture future = new IntentFuture();
		final IntentContainer container = new IntentContainer(parent, toStart, request, priority, future);
		addToQueueExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				try{
					intentQueueLock.lock();
					// Removes every queued container equal to the new one, e.g. an earlier intent
					// for the same single-instance activity or a dialog with the same id extra, so
					// the newest request wins; this happens even if the new one is canceled below.
					Iterator<IntentContainer> iterator = intentQueue.iterator();
					while(iterator.hasNext()){
						IntentContainer c = iterator.next();
						if(c.equals(container)){
							SyGoLog.i(TAG,"Intentcontainer overwriting: " + Utils.generateActivityString(c.getIntent()) + " with " + Utils.generateActivityString(container.getIntent()));
							iterator.remove();
						}
					}
					// A canceled container is never queued, so no launch is attempted for it.
					if(isAlreadyRunningAndShouldBeOnlyVisibleOnce(toStart)){
						SyGoLog.i(TAG,"Canceling Intent launch: Activity already started");
						container.setCanceled(true);
						intentQueueLock.unlock();
					}
					else{
						SyGoLog.i(TAG,"Adding new intent " + Utils.generateActivityString(toStart) + " to queue");
						intentQueue.add(container);
						intentQueueLock.unlock();
						// Triggers a scheduling attempt; if a launch is already in flight the call
						// is skipped and the next attempt comes from transitionDoneImpl.
						startWorking();
					}
				}
				catch(RuntimeException e){
					SyGoLog.e(TAG, "addToQueue failed due to RuntimeException", e);
					intentQueueLock.unlock();
				}
			}
		});
		return container;
	}
	
	/**
	 * @return True if the Activity should only occur once on the Set of currently visible activity windows.
	 */
	private boolean onlyVisibleOnce(Intent toStart){
		// Null-safe check of the intent's target class against the single-instance list.
		boolean result = false;
		
		if(toStart!=null && toStart.getComponent()!=null && toStart.getComponent().getClassName()!=null){
			String className = toStart.getComponent().getClassName();
			result = classesStackContainsOnlyOneTimes.contains(className);
		}
		return result;
	}
	
	/**
	 * Scans registered activities that are not finishing for one of the intent's class and returns
	 * shouldOverwrite for the first whose intent is non-null: true for any single-instance class,
	 * for DialogActivity only when the id or request id extras match, false otherwise.
	 */
	private boolean isAlreadyRunningAndShouldBeOnlyVisibleOnce(Intent toStart){
		if(toStart!=null && toStart.getComponent()!=null && toStart.getComponent().getClassName()!=null){
			String toStartName = toStart.getComponent().getClassName();

			Collection<Activity> runningActivities = ActivityRegistry.getRunningActivities();
			for(Activity inStack : runningActivities){
				if(!inStack.isFinishing()){
					
					String runningName = inStack.getClass().getName();
					if(runningName.equals(toStartName)){
						Intent otherIntent = inStack.getIntent();
						if(otherIntent!=null){
							return shouldOverwrite(toStart, otherIntent); // otherIntent = running activities intent
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Start working on the Queue. At the end of the working process isWorking is false again
	 */
	private void startWorking(){
		// isWorking keeps at most one launch job scheduled; a caller arriving while it is true
		// just logs and returns.
		workingLock.lock();
		if(!isWorking){
			isWorking = true;
			intentQueueLock.lock();
			SyGoLog.d(TAG,"Start working on the Intent queue");
			if(!intentQueue.isEmpty()){
				// Null when every queued container is scheduled or waits on a parent that is
				// finishing or not on top; isWorking is then reset so a later call can retry.
				final IntentContainer nextContainer = findNextExecutableIntent();				
				if(nextContainer!=null){
					// Start container-process Job
					nextContainer.setScheduled(true);
					// The scheduled flag set just above keeps findNextExecutableIntent from
					// picking this container again while it is in flight.
					SyGoLog.v(TAG, "Scheduling new Container launch: " + Utils.generateActivityString(nextContainer.getIntent()));
					Future<Activity> submit = workOnExecutor.submit(new Callable<Activity>() {
						@Override
						public Activity call() throws Exception {
							
							try{
								// Exceptions are logged and turn into a null result for the
								// executor Future.
								return processContainer(nextContainer);
							}
							catch(RuntimeException e){
								SyGoLog.e(TAG, "startWorking failed due to RuntimeException",e);
								return null;
							}
							finally{
								// Reset even on failure so the next startWorking can schedule;
								// nothing here starts it, that comes from transitionDoneImpl or a
								// new addToQueue.
								workingLock.lock();
								isWorking = false;
								workingLock.unlock();
								intentQueueLock.lock();
								Iterator<IntentContainer> iterator = intentQueue.iterator();
								while(iterator.hasNext()){
									// this very container: an equal one may be its queued replacement
									if(iterator.next() == nextContainer){
										iterator.remove();
									}
								}
								intentQueueLock.unlock();
							}
						}
					});
					
					// The executor Future is attached after submit returns, so the job may already
					// be running when the IntentFuture receives it.
					nextContainer.getFuture().setScheduled(true);
					nextContainer.getFuture().setFuture(submit);
				}else{
					isWorking = false;
					SyGoLog.v(TAG,"No suitable intent to launch found, waiting ...");
				}
			}else{
				SyGoLog.v(TAG, "Nothing to work on");
				isWorking = false;
			}
			intentQueueLock.unlock();
			workingLock.unlock();
			SyGoLog.d(TAG,"Stop working on the Intent queue");
		}
		else{
			SyGoLog.i(TAG,"working scheduled, but already working. Call skipped");
			workingLock.unlock();
		}
		

	}
	
	private Activity processContainer(IntentContainer container){
		SyGoLog.v(TAG, "processing new Container " + Utils.generateActivityString(container.getIntent()));
		Activity startedActivity;
		if(lockTransitions.availablePermits()==0){
			SyGoLog.v(TAG,"Thread " + Thread.currentThread().getName() + " acquiering lock for launch of "
					+ Utils.generateActivityString(container.getIntent()));
		}
		// Held until the finally below, across the launch call and the wait for its transition.
		lockTransitions();
		try{
			SyGoLog.v(TAG,"Thread " + Thread.currentThread().getName() + " acquired lock for launch of "
					+ Utils.generateActivityString(container.getIntent()));
			startedActivity = executeNextIntentAndReturnStartedActivity(container);
			SyGoLog.v(TAG, "finished processing Container " + Utils.generateActivityString(container.getIntent()));
		}
		finally{
			releaseTransitionsLock();									
		}
		SyGoLog.v(TAG, "Thread " + Thread.currentThread().getName() + " released lock");
		// Compares the activity on top after the transition with the intent's target class; a
		// mismatch only logs a warning.
		if(container.getIntent().getComponent() != null
				&& !container.getIntent().getComponent().getClassName().equals(startedActivity.getClass().getName())){
			SyGoLog.w(TAG, "Started Activity is not the activity the intent was created for!");
		}
		return startedActivity;
	}
	
	/**
	 * Lower numbers are served later: compareTo sorts descending, so a plain activity (2) runs
	 * before an ordinary dialog (1) and a window dialog (0) runs last.
	 */
	private int getPriority(Activity parent, Intent toStart) {
		int priority = 1;
		if(toStart != null && toStart.getComponent() != null 
				&& toStart.getComponent().getClassName() != null
				&& toStart.getComponent().getClassName().equals(DialogActivity.class.getName())){
			if(toStart.getExtras() != null 
					&& toStart.getExtras().getBoolean("org.cs3.csi.sy2go.android.GivingUpDialog.window_extra", false)){
				//Window should be started
				priority = 0;
			}else {
				priority = 1;
			}
		}else{
			priority = 2;
		}
		return priority;		
	}

	/**
	 * The registry's top activity after the wait is taken as the started one; an interrupt while
	 * waiting yields null.
	 */
	private Activity executeNextIntentAndReturnStartedActivity(IntentContainer container){
		Activity result = null;
		IntentContainer nextAction = container;
		if(nextAction!=null){
			executeIntent(nextAction);
			try{
				waitForTransitionToComplete();
			}
			catch(InterruptedException e)
			{
				SyGoLog.e(TAG, "Interrupted while waiting for Activity transition to complete",e);
				return null;
			}
			result = ActivityRegistry.getOnTop();
		}
		else{
			SyGoLog.w(TAG,"Next Action null?!");
		}
		return result;
	}
	
	/**
	 * Queue entry for one launch request; equality is target class plus shouldOverwrite, which is
	 * what addToQueue uses to replace duplicates.
	 */
	private class IntentContainer implements Comparable<IntentContainer>{
		private Activity parent;
		private Intent intent;
		private int requestCode;
		private int priority;
		private IntentFuture future;
		private boolean canceled = false;
		private boolean isRequest;
		private boolean scheduled = false;
		
		/**
		 * REQUEST_NOTHING marks a plain start; any other code sets isRequest and keeps the code
		 * for startActivityForResult.
		 */
		public IntentContainer(Activity parent, Intent intent, int requestCode, int priority, IntentFuture future) {
			this(parent, intent, priority, future);
			if(requestCode == REQUEST_NOTHING){
				this.setRequest(false);
			} else {
				this.setRequest(true);
				this.setRequestCode(requestCode);
			}
		}
		
		public IntentContainer(Activity parent, Intent intent, int priority, IntentFuture future){
			this.setIntent(intent);
			this.setParent(parent);
			this.setPriority(priority);
			this.setRequest(false);
			this.setFuture(future);
		}
		
		public String getClassNameToStart(){
			// Empty string when there is no component, so comparisons with real class names never
			// match.
			return (this.intent != null && this.intent.getComponent() != null) ? this.intent.getComponent().getClassName() : "";
		}

		@Override
		public int compareTo(IntentContainer another) {
			// Reversed subtraction: for priorities 2 and 0 it returns -2, so the priority-2 entry
			// sorts first; values stay within 0 to 2, so it cannot overflow.
			return another.getPriority() - this.getPriority();
		}
		
		@Override
		public boolean equals(Object o) {
			if(o instanceof IntentContainer){
				IntentContainer otherContainer = (IntentContainer) o;
				if(this.intent!=null && otherContainer.intent!=null
						&& this.intent.getComponent()!=null && otherContainer.intent.getComponent()!=null){
					String ownClass = this.intent.getComponent().getClassName();
					String otherClass = otherContainer.intent.getComponent().getClassName();
					if(ownClass.equals(otherClass)){
						// For example two DialogActivity intents with the same id extra are equal
						// even if their other extras differ.
						if(shouldOverwrite(intent, otherContainer.getIntent())){
							return true;	
						}
					}
				}
			}
			// Falls back to identity for other classes or non-matching dialogs.
			return super.equals(o);
		}
		
		public void setParent(Activity parent) {
			this.parent = parent;
		}

		public Activity getParent() {
			return parent;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		public int getPriority() {
			return priority;
		}

		public void setFuture(IntentFuture future) {
			this.future = future;
		}

		public IntentFuture getFuture() {
			return future;
		}

		public void setRequestCode(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public void setRequest(boolean isRequest) {
			this.isRequest = isRequest;
		}

		public boolean isRequest() {
			return isRequest;
		}

		public void setIntent(Intent intent) {
			this.intent = intent;
		}

		public Intent getIntent() {
			return intent;
		}
		
		/**
		 * Canceled means this container won't get executed
		 */
		public void setCanceled(boolean canceled) {
			this.canceled = canceled;
		}
		
		public boolean isCanceled(){
			return canceled;
		}

		public boolean isScheduled() {
			return scheduled;
		}

		public void setScheduled(boolean scheduled) {
			this.scheduled = scheduled;
		}
		
	}
	
	/**
	 * Returns null if no intent is executable, else returns the next executeable intent.
	 */
	private IntentContainer findNextExecutableIntent(){
		
		// Works on a copy so the live queue lock is held only while copying; entries stay in
		// intentQueue until their launch job removes them.
		Queue<IntentContainer> currentQueue = new PriorityQueue<QueuedActivityStarter.IntentContainer>();
		intentQueueLock.lock();
			currentQueue.addAll(intentQueue);
		intentQueueLock.unlock();
		IntentContainer nextContainer = null;
		// Walks the copy in priority order, taking the first entry not yet scheduled whose parent
		// can launch it.
		for(IntentContainer next= currentQueue.peek(); next!=null; next = currentQueue.poll()){
			if(!next.isScheduled()){
				// A parentless background entry adopts the current top activity as parent,
				// provided isParentValid accepts it.
				if(next.getParent() == null){
					if(!isParentValid(next)){				
						continue;
					}
					
					Activity parent = ActivityRegistry.getOnTop();
					next.setParent(parent);
					nextContainer = next;
					break;
				}
				else{
					// An entry whose parent is finishing is skipped on every pass and stays queued
					// until cleared or replaced.
					if((next.getParent().isFinishing() ||  !isOnTop(next.getParent()))){
						if(next.getParent().isFinishing()){
							SyGoLog.w(TAG, "Intent was queued but parent was finishing! The intent will never be executed. Parent: " + next.getParent().getClass().getSimpleName() + " intent: " + Utils.generateActivityString(next.getIntent()));
						}
						continue;
					}
					
					nextContainer = next;
					break;
				}
			}
		}
		return nextContainer;
	}
	
	/**
	 * next is ignored; only whether any activity is on top matters.
	 */
	private boolean isParentAvailable(IntentContainer next){
		return ActivityRegistry.getOnTop() != null;
	}
	
	/**
	 * Valid when some activity is on top, except that a DialogActivity over another DialogActivity
	 * needs the window extra and a blind-screen top.
	 */
	private boolean isParentValid(IntentContainer next){
		boolean valid = false;
		if(isParentAvailable(next)){
			Activity parent = ActivityRegistry.getOnTop();
			if(next.getClassNameToStart().equals(DialogActivity.class.getName())
					&& parent instanceof DialogActivity){
				DialogActivity topDialog = (DialogActivity) parent;
				// On top of another dialog only a window dialog may start, and only over a blind screen
				if(next.getIntent().getBooleanExtra("org.cs3.csi.sy2go.android.GivingUpDialog.window_extra", false) && topDialog.isBlindScreen()){
					valid = true;
				}
			}
			else {
				valid = true;
			}
		}
		return valid;
	}
	
	private boolean isOnTop(Activity parent){
		return parent == ActivityRegistry.getOnTop();
	}
	
	private void executeIntent(IntentContainer nextAction){
		ActivityRegistry.setAboutToStartTransition(true);
		String activityName = Utils.generateActivityString(nextAction.getIntent());
		synchronized(this){
			try {
				// Waits up to WAIT_FOR_IDLE ms; an interrupt just ends the pause early.
				this.wait(WAIT_FOR_IDLE);
			} catch (InterruptedException e) {
			}
		}
		SyGoLog.i(TAG,"Starting new Activity " + activityName);
		// Parent is non-null here, set by the caller or by findNextExecutableIntent.
		if(nextAction.isRequest()){
			nextAction.getParent().startActivityForResult(nextAction.getIntent(), nextAction.getRequestCode());
		}
		else {
			nextAction.getParent().startActivity(nextAction.getIntent());
		}
	}
	
	private void waitForTransitionToComplete() throws InterruptedException{
		synchronized(topMonitor){
			// Waits only if the registry reports a transition in progress, otherwise the job
			// continues at once; a single notify from transitionDoneImpl ends the wait.
			if(ActivityRegistry.isInTransition()){
				SyGoLog.d(TAG,"Start waiting for topMonitor");
				topMonitor.wait();
				SyGoLog.d(TAG,"Stop waiting for topMonitor (was notified)");
			}			
		}
	}
	
	/**
	 * True when intent may replace otherIntent: always for single-instance classes, for
	 * DialogActivity only if both carry the same non-null id extra or the same non-null request
	 * id, false for any other class; ids "a" and "a" match, "a" and null do not.
	 */
	private boolean shouldOverwrite(Intent intent, Intent otherIntent){
		boolean overwrite = true;
		String className = intent.getComponent().getClassName();
		if(!classesStackContainsOnlyOneTimes.contains(className)){
			if(className.equals(DialogActivity.class.getName())){
				String ownHid = intent.getStringExtra("org.cs3.csi.sy2go.android.GivingUpDialog.id_extra");
				String ownRequestId = intent.getStringExtra("org.cs3.csi.sy2go.android.GivingUpDialog.request_id");
				String otherHid = otherIntent.getStringExtra("org.cs3.csi.sy2go.android.GivingUpDialog.id_extra");
				String otherRequestId = otherIntent.getStringExtra("org.cs3.csi.sy2go.android.GivingUpDialog.request_id");
				if((ownHid!=null && otherHid!=null && ownHid.equals(otherHid))
						|| ownRequestId!=null && otherRequestId!=null && ownRequestId.equals(otherRequestId)){
					
				}
				else
				{
					overwrite = false;
				}
			}
			else
			{
				overwrite = false;
			}
		}
		return overwrite;
	}

}
