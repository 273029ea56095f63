package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ActionQueue {
	
	/**
	 * queue of non-uploaded actions.
	 */
	private ArrayList<Action> actions;
	
	/**
	 * next sequence number to use when a new action is being enqueued
	 */
	private long nextSequenceNumber;
	/**
	 * last sequence number received from MrX servers 
	 */
	private long lastReceivedSequenceNumber;
	/**
	 * date when the queue has been merged last;
	 */
	private long queueMergedTime;
	
	/**
	 * Returns a new ActionQueue
	 */
	public ActionQueue() {
		lastReceivedSequenceNumber = 0;
		actions = new ArrayList<Action>();
		// Counted in 10 ms units, so a queue created later starts higher. Example: 1,234,567,890
		// ms gives 123,456,789.
		nextSequenceNumber = new Date().getTime() / 10; // milliseconds divided by 10
	}
	
	/**
	 * Enqueues a copy of the Action to the queue and sets its sequencenumber.
	 * 
	 * @param action
	 * 			Action to proceed
	 */
	public synchronized void enqueueAction(Action action) {
		try {
			// The queue keeps a copy, so later changes to the caller's action do not affect it. If
			// cloning fails, the action is dropped and no number is consumed.
			Action actionCopy = action.clone();
			actionCopy.setSequenceNumber(nextSequenceNumber);
			nextSequenceNumber += 1;
			
			actions.add(actionCopy);
					
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>return queue of non-uploaded actions.<p/>
	 * @return  <code>actions</code> to send to the server.
	 * @uml.property  name="actions"
	 */
	public List<Action> getActions() {
		// Returns the live list, not a copy.
		return actions;
	}
	
	/**
	 * All actions with a sequenceNumber lower or equal to the given one are removed
	 * from the start of the queue.
	 * @param receivedSequenceNumber
	 */
	public void removeOldActions(long receivedSequenceNumber) {
		// Relies on ascending numbers from enqueue order and stops at the first number above the
		// received one. Example: queue 10, 11, 12 with received 11 removes 10 and 11.
		int size = actions.size();
		
		int i = 0;
		while(i <= size) {
			if(i == size) {
				break;
			}
			if(actions.get(i).getSequenceNumber() > receivedSequenceNumber) {
				break;
			} else {
				i++;
			}
		}
		if(i != 0) {
			// There are actions to delete
			actions.subList(0, i).clear();
		}
	}
	
	/**
	 * @return
	 * <code>actions</code> to send to the server.<br>
	 * Duplicates are merged into one action, newer parameter values take precedence.
	 */
	public List<Action> getMergedActions() {
		// Walks backwards so the newest occurrence is copied first and its values win. Older
		// duplicates only add keys it lacks. Example: A(x=1), B, A(x=2, y=3) gives B, A(x=2, y=3),
		// with A's sequence number taken from the newest occurrence.
		ArrayList<Action> mergedQueue = new ArrayList<Action>();
			
		HashMap<String, Action> lookupHash = new HashMap<String, Action>();
		
		//it is enough to simply step through the list backwards. if the Action is unique, it is copied into the merged queue,
		//if a duplicate is found its missing parameters are merged into the copy.
		
		for (int i = actions.size() - 1; i >= 0; i--) {
			Action action = actions.get(i);
			
			Action actionCopy = lookupHash.get(action.hashString()); 
			if (actionCopy == null) {
				try {
					actionCopy = action.clone();
					mergedQueue.add(0, actionCopy);
					lookupHash.put(action.hashString(), actionCopy);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			} else {
				for (String key : action.getParameters().keySet()) {
					if (! actionCopy.getParameters().containsKey(key)) {
						actionCopy.getParameters().put(key, action.getParameters().get(key));
						// The secured flag travels with the merged value.
						if(action.isParameterSecured(key)) {
							actionCopy.secureParameter(key);
						}
					}
				}
			}
		}
		
		queueMergedTime = new Date().getTime();
		return mergedQueue;
	}
	
	public long getLastQueueMerged() {
		return queueMergedTime;
	}
	
	/**
	 * @return The sequence number received from server which has been processed last
	 */
	public long getLastReceivedSequenceNumber() {
		return lastReceivedSequenceNumber;
	}

	/**
	 * Returns true if given seqnum is bigger than lastreceivedsequencenumber. 
	 * In this case the lastreceivedsequencenumber is replaced
	 * @param seqnum
	 * 			Sequenznumber to check
	 */
	public boolean shouldProceed(long seqnum) {
		// Equal numbers are rejected as already seen.
		if (seqnum <= this.lastReceivedSequenceNumber) {
			return false;
		} else {
			this.lastReceivedSequenceNumber = seqnum;
			return true;
		}
	}
	
	/**
	 * Resets the counters and clears the queue
	 */
	public void resetQueue() {
		lastReceivedSequenceNumber = 0;
		// Unlike the constructor, this restarts numbering at 1, not from the clock.
		nextSequenceNumber = 1;
		actions.clear();
	}
	
	/**
	 * Resets counter of received sequencenumber
	 */
	public void resetLastReceivedSequenceNumber() {
		lastReceivedSequenceNumber = 0;
	}
}
