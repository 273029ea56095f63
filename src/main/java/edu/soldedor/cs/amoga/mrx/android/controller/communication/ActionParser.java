package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * This class is used to convert xml actions into actions.
 */
public class ActionParser {
	
	private static final String mName = "MrX " + ActionParser.class.getSimpleName();
	/**
	 * actionQueue to use for sequencenumber check
	 */
	private ActionQueue queue;
	/**
	 * saxparser for xml to Action conversion
	 */
	private SAXParser saxParser;
	
	/**
	 * Observers which wait for new actions
	 */
	private HashSet<ActionParserObserver> observers;
	
	/**
	 * Creates a new parser for the given queue.
	 * @throws SAXException 
	 * @throws ParserConfigurationException 
	 */
	public ActionParser(ActionQueue queue) throws ParserConfigurationException, SAXException {
		this.queue = queue;
		this.saxParser = SAXParserFactory.newInstance().newSAXParser();
		
		observers = new HashSet<ActionParserObserver>();
	}
	
	/**
	 * Parses an InputSource as input and updates the action queue
	 * if sequencenumber did not already occur
	 * @param is
	 * @throws SAXException 
	 * @throws IOException 
	 */
	public void parse(InputSource is) throws SAXException, IOException {
		
		// A new handler per parse, so level, the text buffer and actionList start empty for every
		// document.
		ActionSaxHandler handler = new ActionSaxHandler();
		
		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setContentHandler(handler);
		// external entities are never loaded
		xmlReader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// If parsing throws, no observer is notified and setCommunicationComplete is not called.
		// Actions gathered so far are discarded.
		xmlReader.parse(is);
		if(ServerCommunicator.getInstanceWhenPresent() != null) {
			ServerCommunicator.getInstanceWhenPresent().setCommunicationComplete();
		}
		// Observers are notified only after the whole document is parsed: started once, then each
		// accepted action in document order, then done once.
		actionProcessingStarted();
		for (Action action : handler.actionList) {
			processActionByObservers(action);
		}
		actionProcessingDone();
	}
	
	/**
	 * Notifies observers that the processing of actions from InputSource will start
	 */
	public void actionProcessingStarted() {
		for (ActionParserObserver listener : observers) {
			listener.actionProcessingStarted();
		}
	}
	/**
	 * Notifies observers that the processing of actions from InputSource has been done
	 */
	public void actionProcessingDone() {
		for (ActionParserObserver listener : observers) {
			listener.actionProcessingDone();
		}
	}
	/**
	 * Informs all Observers about the recently parsed Action
	 * @param action
	 * 			Action to report
	 */
	public void processActionByObservers(Action action) {
		// An exception from one listener is printed and the remaining listeners still get the
		// action. The outer catch also ends the loop if the observer set changes during iteration,
		// for example through ConcurrentModificationException.
		try {
			for (ActionParserObserver listener : observers) {
				try {
					listener.parsedAction(action);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Adds a new Observer to the listener list
	 * @param observer
	 * 			Observer to add to listener queue.
	 */
	public void addObserver(ActionParserObserver observer) {
		// A HashSet, so adding the same observer twice has no effect, and the order in which
		// observers are called is unspecified.
		this.observers.add(observer);
	}

	/**
	 * Removes an existing Observer from the listener list
	 * @param observer
	 * 			Observer to remove from listener queue.
	 */
	public void removeObserver(ActionParserObserver observer) {
		this.observers.remove(observer);
	}

	/**
	 * Adds all Observers of the given collection to listener list
	 * @param observers
	 * 			Collection of observer to add to listener queue.
	 */
	public void addObservers(Collection<ActionParserObserver> observers) {
		this.observers.addAll(observers);
	}

	/**
	 * Removes all Observers in the given collection from the listener list
	 * @param observers
	 * 			Collection of observers to remove from listener list.
	 */
	public void removeObservers(Collection<ActionParserObserver> observers) {
		this.observers.removeAll(observers);
	}
	
	
	/**
	 * level counts open elements. The root is read at level 0, actions at level 1 and parameter
	 * elements at level 2. Parameter text is handled at level 3 in proceedCharacters, which runs
	 * before level is decremented.
	 */
	private class ActionSaxHandler extends DefaultHandler {
		/**
		 * nest level of xml file
		 */
		private int level = 0;
		private StringBuffer sb = new StringBuffer();
		private Action currentAction = null;
		private String currentTag;
		
		protected boolean parameterSecured;
		
		protected ArrayList<Action> actionList = new ArrayList<Action>();
		
		/**
		 * Creates a new handler.
		 */
		public ActionSaxHandler() {
			super();
		}
		
		@Override
		/**
		 * Starts an element
		 * on level 0 the sequencenumber is read out and removeOldActions is called with it.
		 * If an "a" element is found on level 0 or 1 the Action gets created with its type,
		 * identifier and sequence number. If the type is "rst" the received sequence number
		 * of the queue is reset.
		 * On level 2 it is read out whether the parameter is secured.
		 */
		public void startElement(String namespaceURI, String localName, String qName,
                Attributes atts) throws SAXException {
			currentTag = qName.length() > 0 ? qName : localName;
			switch (level) {
			case 0:
				try {
					// A missing "s" makes parseLong throw NumberFormatException, so
					// removeOldActions is skipped.
					long receivedSequenceNumber = Long.parseLong(atts.getValue("s"));
					queue.removeOldActions(receivedSequenceNumber);
				} catch (NumberFormatException e) {
				}
				
			// Case 0 falls through on purpose, so a root element named "a" is also read as an
			// action.
			case 1:
				if ("a".equals(localName) || "a".equals(qName)) {
					
					try {
						// A missing or non-numeric "n" skips this action, and so does an empty or
						// missing "t". Its parameters are then ignored because currentAction stays
						// null.
						long sequenceNumber = Long.parseLong(atts.getValue("n"));
						String type = (atts.getValue("t") != null) ? atts.getValue("t") : null;
						if(type != null && !"".equals(type)) {
							currentAction = new Action(type);
							String id = (atts.getValue("id") != null) ? atts.getValue("id") : null;
							if(id != null && !"".equals(id)) {
								currentAction.setIdentifier(id);
							}
							currentAction.setSequenceNumber(sequenceNumber);
							// The reset happens before this action's own shouldProceed check. So
							// an rst is accepted for any n above 0. Example: last received 500,
							// rst with n=3, reset to 0, accepted, last becomes 3.
							if(type.equals("rst")) {
								// received sequence numbers start over
								queue.resetLastReceivedSequenceNumber();
							}
						}
					} catch (NumberFormatException e) {
						// Not a valid responds from server: no sequencenumber
					}
					
				}
				break;
			case 2:
				// Only s="1" marks a parameter as secured. A missing or other value means plain
				// text.
				String secured = (atts.getValue("s") != null) ? atts.getValue("s") : null;
				if(secured != null) {
					parameterSecured = secured.equals("1");
				} else {
					parameterSecured = false;
				}
				break;
			default:
				break;
			}
			level ++;
		}

		@Override
		/**
		 * Ends the element. This method also decreases the level counter.
		 * In case a first level element is closed and a corresponding action has been found, this
		 * action is added to the action list if the queue accepts its sequence number.
		 * In all cases the content of the StringBuffer is processed first. 
		 */
	    public void endElement(String uri, String localName, String name)
	    {
			// Text must be flushed before the decrement, so parameter text is still handled at
			// level 3.
			proceedCharacters();
			
			level --;
			switch (level) {
			case 1:
				if(currentAction != null) {
					// shouldProceed also raises the last received number. Within one document the
					// numbers must therefore rise. For n = 5, 7, 6, the action with 6 is dropped.
					if(queue.shouldProceed(currentAction.getSequenceNumber())) { 
						actionList.add(currentAction);						
					}
					currentAction = null;
				}
				break;
			default:
				break;
			}
	    }
	    
	    @Override
	    /**
	     * Appends given characters to an internal string buffer  
	     */
	    public void characters(char[] ch, int start, int length)
	    {
	       // SAX may deliver one element's text in several calls, so it is accumulated until the
	       // element ends.
	       for (int i = start; i < (start + length); i++) 
	       {
	    	   sb.append(ch[i]);
	       }
	    }
	    
	    /**
	     * Preprocesses the String from the stringbuffer and calls the needed method to deal with it depending on the level
	     */
	    private void proceedCharacters() {
	    	// Whitespace-only text between elements trims to empty and is ignored. The buffer is
	    	// cleared either way, so text never carries into the next element.
	    	String s = sb.toString().trim();
			if(s.length() > 0) {
				switch (level) {
				case 3:
					if(this.currentAction != null) {
						if(parameterSecured) {
							// Secured parameter values arrive encrypted and are stored decrypted.
							s = Encryption.sharedInstance().decrypt(s);
						}
						currentAction.getParameters().put(currentTag, s);
					}
					break;
				default:	
					break;
				}
			}
			sb.delete(0, sb.length());
	    }
	}
}
