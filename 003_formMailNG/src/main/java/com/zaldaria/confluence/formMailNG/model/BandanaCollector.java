package com.zaldaria.confluence.formMailNG.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The shuttles collected for one destination of a "bandana" form, kept as XStream XML in Bandana.
 */
public class BandanaCollector implements Serializable {
	private String destination;
	private List shuttles = new ArrayList();

	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * Never null, and callers add to it in place.
	 */
	public List getShuttles() {
		if (shuttles == null)
			shuttles = new ArrayList();
		return shuttles;
	}
}
