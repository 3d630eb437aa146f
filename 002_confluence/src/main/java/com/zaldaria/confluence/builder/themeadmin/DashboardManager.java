/*
 * Keeps the site-wide dashboard wiki markup in the global Bandana context as XStream XML, inside a
 * lazily created singleton. getDashboardContent loads the stored value once and caches it. When
 * nothing usable is stored, it builds and caches a default two-column layout instead.
 * setDashboardContent saves through a transaction, and only for a Confluence administrator. The
 * Bandana and transaction managers are autowired on first creation, and each getter looks one up
 * from the container if it was not injected.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderTransaction;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.thoughtworks.xstream.XStream;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class DashboardManager {
	private static final String DASHBOARD_CONTENT = "com.zaldaria.confluence.builder.dashboardContent";
	private PlatformTransactionManager transactionManager;
	private BandanaManager bandanaManager;
	/**
	 * The same instance serialises data for writes and deserialises it in loadString, so both
	 * sides agree on the XML form.
	 */
	private XStream xStream = new XStream();
	/**
	 * In-memory cache; null means not yet loaded. After loading, only setDashboardContent changes
	 * it.
	 */
	private String dashboardContent;
	
	public void setTransactionManager(
			PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}
	
	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}
	
	private PlatformTransactionManager getPlatformTransactionManager() {
		if (transactionManager == null) {
			transactionManager = (PlatformTransactionManager)ContainerManager.getComponent("transactionManager");
		}
		return transactionManager;
	}
	
	private BandanaManager getBandanaManager() {
		if (bandanaManager == null) {
			bandanaManager = (BandanaManager)ContainerManager.getComponent("bandanaManager");
		}
		return bandanaManager;
	}
	
	/**
	 * Runs BuilderTransaction through the layout manager's transaction template, so the Bandana
	 * write happens inside a transaction.
	 */
	private void write(String key, Object data) {
		LayoutManager.getInstance().getTransactionTemplate().execute(new BuilderTransaction(null, key, data, getBandanaManager(), xStream));
	}

	/**
	 * Returns null when the key holds nothing, holds a non-String, or holds XML that decodes to
	 * something other than a String. getDashboardContent treats null as "use the default".
	 */
	private String loadString(String bandanaKey) {
		Object data = getBandanaManager().getValue(new ConfluenceBandanaContext(), bandanaKey);
		if (data instanceof String) {
			Object deserialisedData = xStream.fromXML((String)data);
			if (deserialisedData instanceof String) {
				return (String)deserialisedData;
			}
		}
		return null;
	}
	
	public String getDashboardContent() {
		// The default is built only on this load path, when the stored value is missing or empty.
		// It is then cached, so the markup is assembled at most once per instance.
		if (dashboardContent == null) {
			dashboardContent = loadString(DASHBOARD_CONTENT);
			if (dashboardContent == null || dashboardContent.length() == 0) {
				// Default markup is a two-column table: the welcome message, space list and quick
				// links on the left; recently updated content and up to 15 favourite pages on the
				// right.
				StringBuffer content = new StringBuffer();
				content.append("{table:width=100%|cellspacing=0|cellpadding=0}\n");
				content.append(" {tr}\n");
				content.append("  {td:width=50%|valign=top}\n");
				content.append("   {builder-welcome-message}\n");
				content.append("   {spaces}\n");
				content.append("   {div:class=tabletitle}Quick Links{div}\n");
				content.append("   {div2:class=quicklinks}\n");
				content.append("    {div}{menuitem:flat=true}{menuicon:earth_add} {menulink:newspace}Create New Space{menulink}{menuitem}{div}\n");
				content.append("    {div}{menuitem:flat=true}{menuicon:magic-wand} {menulink:RSS}RSS Feed Builder{menulink}{menuitem}{div}\n");
				content.append("    {div}{menuitem:flat=true}{menuicon:users3} {menulink:people}People Directory{menulink}{menuitem}{div}\n");
				content.append("   {div2}\n");
				content.append("  {td}\n");
				content.append("  {td:style=padding-left:20px;|valign=top}\n");
				content.append("   {recently-updated-dashboard:showProfilePic=true}\n");
				content.append("   {favpages:maxResults=15}\n");
				content.append("  {td}\n");
				content.append(" {tr}\n");
				content.append("{table}\n");
				dashboardContent = content.toString();
			}
		}
		return dashboardContent;
	}
	
	public void setDashboardContent(String content) {
		// The user comes from the current request's thread. A non-administrator call is ignored
		// without an error and leaves both the store and the cache unchanged.
		User user = AuthenticatedUserThreadLocal.getUser();
		if (BuilderPermissionManager.getInstance().isConfluenceAdministrator(user)) {
			// The write happens before the cache is updated, so if write throws, the cache keeps
			// the old value.
			write(DASHBOARD_CONTENT, content);
			dashboardContent = content;
		}
	}
	
	/**
	 * volatile so the double-checked locking in getInstance publishes the fully constructed
	 * instance to other threads.
	 */
	private static volatile DashboardManager manager;
	private DashboardManager() {
		// Deserialisation resolves classes through this class's loader rather than the default
		// one.
		xStream.setClassLoader(this.getClass().getClassLoader());
	}
	
	/**
	 * Double-checked locking: the unsynchronised check keeps later calls cheap, and the check
	 * inside the lock stops two threads from each creating an instance.
	 */
	public static DashboardManager getInstance() {
		if (manager == null) {
			synchronized(DashboardManager.class) {
				if (manager == null) {
					manager = new DashboardManager();
					ContainerManager.autowireComponent(manager);
				}
			}
		}
		return manager;
	}
}
