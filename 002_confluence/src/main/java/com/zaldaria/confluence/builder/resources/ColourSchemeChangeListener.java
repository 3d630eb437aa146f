/*
 * Asks the shared CssCacheManager to clear its caches whenever a colour scheme change event
 * arrives, because the cached CSS fragments have colour scheme values substituted into them.
 */
package com.zaldaria.confluence.builder.resources;

import com.atlassian.confluence.themes.events.ColourSchemeChangedEvent;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;

/**
 * Listener for picking up any colour scheme changes
 */
public class ColourSchemeChangeListener implements EventListener {

	/**
	 * The listener declares this single event class through getHandledEventClasses.
	 */
	@SuppressWarnings("rawtypes")
	private static final Class[] HANDLED_EVENTS = { ColourSchemeChangedEvent.class };

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.atlassian.event.EventListener#getHandledEventClasses()
	 */
	@SuppressWarnings("rawtypes")
	public Class[] getHandledEventClasses() {
		return HANDLED_EVENTS;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.atlassian.event.EventListener#handleEvent(com.atlassian.event. Event)
	 */
	public void handleEvent(Event event) {
		// The type check keeps any other event passed in from clearing the caches.
		if (event instanceof ColourSchemeChangedEvent) {
			CssCacheManager.getInstance().clearCaches();
		}
	}
}
