// Stand-in for the host: a space's or the site's colour scheme changed.
package com.atlassian.confluence.themes.events;

import com.atlassian.confluence.event.events.ConfluenceEvent;

public class ColourSchemeChangedEvent extends ConfluenceEvent {
    public ColourSchemeChangedEvent(Object source) { super(source); }
}
