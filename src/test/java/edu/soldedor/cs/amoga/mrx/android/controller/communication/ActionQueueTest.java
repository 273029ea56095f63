/*
 * Plain JUnit tests of ActionQueue. One checks how getMergedActions folds actions that share type
 * and identifier; the other checks how acknowledgements drop actions and how server sequence
 * numbers are accepted.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

public class ActionQueueTest
{
	private static Action action(String type, String id, String key, String value)
	{
		Action action = new Action(type);
		action.setIdentifier(id);
		action.getParameters().put(key, value);
		return action;
	}

	@Test
	public void mergingKeepsNewestParameterAndOlderOnesMissingFromIt()
	{
		ActionQueue queue = new ActionQueue();
		Action first = action("u", "p1", "n", "old");
		first.getParameters().put("p", "0123");
		// The merged action must keep both this value, which the newer action lacks, and its
		// secured flag.
		first.secureParameter("p");
		queue.enqueueAction(first);
		queue.enqueueAction(action("x", "other", "n", "kept"));
		queue.enqueueAction(action("u", "p1", "n", "new"));

		List<Action> merged = queue.getMergedActions();

		// Three actions enqueued, two merged: both u actions for p1 collapse into one, placed
		// after the x action.
		assertEquals(2, merged.size());
		Action u = merged.get(1);
		assertEquals("u", u.getType());
		assertEquals("new", u.getParameters().get("n"));
		assertEquals("0123", u.getParameters().get("p"));
		assertTrue(u.isParameterSecured("p"));
		// Merging leaves the queue's own list at three.
		assertEquals(3, queue.getActions().size());
	}

	@Test
	public void acknowledgedActionsAreDroppedAndOldServerNumbersIgnored()
	{
		ActionQueue queue = new ActionQueue();
		// The reset makes numbering start so that the third action carries 3, as asserted below.
		queue.resetQueue();
		queue.enqueueAction(action("u", "a", "n", "1"));
		queue.enqueueAction(action("u", "b", "n", "2"));
		queue.enqueueAction(action("u", "c", "n", "3"));

		// Acknowledging 2 drops actions 1 and 2; acknowledging 5, past the last number, empties
		// the queue.
		queue.removeOldActions(2);
		assertEquals(1, queue.getActions().size());
		assertEquals(3, queue.getActions().get(0).getSequenceNumber());
		queue.removeOldActions(5);
		assertTrue(queue.getActions().isEmpty());

		// 4 is taken once; a repeat of it or the older 3 is refused, and 4 stays the last received
		// number.
		assertTrue(queue.shouldProceed(4));
		assertFalse(queue.shouldProceed(4));
		assertFalse(queue.shouldProceed(3));
		assertEquals(4, queue.getLastReceivedSequenceNumber());
	}
}
