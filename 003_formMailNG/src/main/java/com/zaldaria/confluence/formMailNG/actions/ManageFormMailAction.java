/*
 * Backs an administrative page that exposes the stored form mails and their destination collectors
 * as JSON. execute does no work; the page pulls its data through the getters, which load lazily
 * from FormMailManager and cache results on this action instance, so repeated calls hit the
 * manager once. Because XStream uses a Jettison driver, toXML emits JSON rather than XML.
 */
package com.zaldaria.confluence.formMailNG.actions;

import com.zaldaria.confluence.formMailNG.FormMailManager;
import com.zaldaria.confluence.formMailNG.FormMailUtils;
import com.zaldaria.confluence.formMailNG.model.BandanaCollector;
import com.zaldaria.confluence.formMailNG.model.FormMail;
import com.atlassian.confluence.core.Administrative;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.sensatic.jqr.json.JettisonDriver;

public class ManageFormMailAction extends ConfluenceActionSupport implements Administrative {

	private FormMailManager formMailManager;
	private XStream xStream;
	private Map formMails;

	private Map bandanaCollectors = new HashMap();
	private Map allBandanaCollectors;
	
	/**
	 * If setFormMailManager supplied a manager before the first call, that manager is used as is;
	 * otherwise the shared singleton is fetched.
	 */
	public synchronized FormMailManager getFormMailManager() {
		if (formMailManager == null) { 
			formMailManager = FormMailManager.getInstance();
		}
		return formMailManager;
	}

	public void setFormMailManager(FormMailManager formMailManager) {
		this.formMailManager = formMailManager;
	}

	public synchronized XStream getXStream() {
		if (xStream == null) {
			xStream = new XStream(new JettisonDriver());
		}
		return xStream;
	}
	
	public synchronized Map getFormMails() {
		if (formMails == null) {
			formMails = getFormMailManager().loadFormMails(); 
		}
		return formMails;
	}
	
	/**
	 * Each destination's collector is cached after its first load, so the manager loads a given
	 * destination at most once per action.
	 */
	public synchronized BandanaCollector getBandanaCollector(String destination) {
		BandanaCollector collector = (BandanaCollector)bandanaCollectors.get(destination);
		if (collector == null) {
			collector = getFormMailManager().loadBandanaCollector(destination);
			bandanaCollectors.put(destination, collector);
		}
		return collector;
	}
	
	public String getResourcePath() {
		return FormMailUtils.getResourcePath();
	}

	public String getContextPath() {
		return FormMailUtils.getContextPath();
	}
	
	public String getFormMailsAsJSON() {
		// Only the map's values are serialized, as a JSON array, so the keys of the form mail map
		// do not appear in the output.
		return getXStream().toXML(new ArrayList(getFormMails().values()));
	}
	
	/**
	 * Built once per action. A destination shared by several form mails is stored a single time,
	 * keyed by its name.
	 */
	public synchronized String getBandanaCollectorsAsJSON() {
		if (allBandanaCollectors == null){
			allBandanaCollectors = new HashMap();
			Map formMails = getFormMails();
			for (Iterator iter = formMails.values().iterator(); iter.hasNext();) {
				FormMail formMail = (FormMail)iter.next();
				for (Iterator destinationIter = formMail.getDestinations().iterator(); destinationIter.hasNext();) {
					String destination = (String)destinationIter.next();
					if (!allBandanaCollectors.containsKey(destination))
							allBandanaCollectors.put(destination, getBandanaCollector(destination));
					}
			}
		}
		return getXStream().toXML(allBandanaCollectors);
	}
	
	public String execute() {
		return SUCCESS;
	}
}
