/*
 * Clears the license helper's caches whenever it receives a Confluence license-updated event. The
 * event class is loaded by name on the first request and kept in a static field. If the class
 * cannot be found, NoClassDefFoundError is thrown.
 */
package com.zaldaria.confluence.licensing;

import com.atlassian.event.Event;
import com.atlassian.event.EventListener;

public class ConfluenceLicenseEventListener implements EventListener 
{

    static Class licenceUpdatedEventClass;
    
	public Class[] getHandledEventClasses() 
	{
        return new Class[]{(licenceUpdatedEventClass==null?(licenceUpdatedEventClass = classForName("com.atlassian.confluence.event.events.admin.LicenceUpdatedEvent")):licenceUpdatedEventClass)};
	}

	public void handleEvent(Event event) 
	{
		//clear the license caches
		ConfluenceLicenseHelper.clearCaches();
	}
	
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
