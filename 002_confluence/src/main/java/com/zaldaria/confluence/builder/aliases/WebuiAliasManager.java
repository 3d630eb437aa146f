/*
 * Keeps a map of lower-cased alias names to WebuiAlias records, stored as one XStream XML string
 * in Bandana's global context, and lists the web-item modules of installed plugins grouped by
 * plugin. getAliases loads the map once and caches it, lower-casing keys as it reads them.
 * getAlias, addAlias, removeAlias and removeAliases call getAliases first, so the cache is always
 * loaded before they read or change it. Built-in aliases sit in a separate map and are copied into
 * the stored map the first time one is asked for. Every change goes through write, and the alias
 * methods are synchronized on the instance, so they use the shared cache one call at a time.
 */
package com.zaldaria.confluence.builder.aliases;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderTransaction;
import com.zaldaria.confluence.builder.aliases.model.ModuleData;
import com.zaldaria.confluence.builder.aliases.model.PluginData;
import com.zaldaria.confluence.builder.aliases.model.WebuiAlias;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class WebuiAliasManager
{
	/**
	 * Bandana key under which the whole alias map is kept as a single XML string.
	 */
	private static final String ALIASES = "com.zaldaria.builder.aliases"; //$NON-NLS-1$
	private TransactionTemplate transactionTemplate;

	private BandanaManager bandanaManager;
	private PluginAccessor pluginAccessor;
	private WebInterfaceManager webInterfaceManager;
	/**
	 * The constructor sets this instance's class loader to the one that loaded this class, so
	 * classes named in the stored XML are resolved through it.
	 */
	private XStream xStream = new XStream();
	/**
	 * Cache of lower-case alias name to WebuiAlias. It is null until getAliases first runs, and
	 * nothing in this class sets it back to null.
	 */
	private TreeMap aliases;
	/**
	 * Built-in aliases, filled by initDefaultAliases on first use and never written to Bandana as
	 * a whole.
	 */
	private TreeMap defaultAliases;
	/** Set when the stored aliases could not be read: built-in aliases are then not written over them. */
	private boolean unreadable;
	private BuilderPermissionManager builderPermissionManager;

	public void setBuilderPermissionManager(BuilderPermissionManager builderPermissionManager)
	{
		this.builderPermissionManager = builderPermissionManager;
	}

	public void setBandanaManager(BandanaManager bandanaManager)
	{
		this.bandanaManager = bandanaManager;
	}

	public void setPluginAccessor(PluginAccessor pluginAccessor)
	{
		this.pluginAccessor = pluginAccessor;
	}

	public void setWebInterfaceManager(WebInterfaceManager webInterfaceManager)
	{
		this.webInterfaceManager = webInterfaceManager;
	}

	public void setTransactionTemplate(TransactionTemplate transactionTemplate)
	{
		this.transactionTemplate = transactionTemplate;
	}

	/**
	 * Persists the object under the key by running a BuilderTransaction through the
	 * TransactionTemplate.
	 */
	private synchronized void write(String key, Object object)
	{
		transactionTemplate.execute(new BuilderTransaction(null, key, object, bandanaManager, xStream));
	}

	private User getRemoteUser()
	{
		return AuthenticatedUserThreadLocal.getUser();
	}

	/**
	 * Guards addAlias, removeAlias and removeAliases. getAlias has no such check.
	 */
	private boolean isAdmin()
	{
		return builderPermissionManager.isConfluenceAdministrator(getRemoteUser());
	}

	/**
	 * Each key equals the alias name given to its WebuiAlias and is already lower case, so
	 * getAlias can store a copied default under date.getAlias().
	 */
	private void initDefaultAliases()
	{
		if (defaultAliases == null)
		{
			defaultAliases = new TreeMap();
			defaultAliases.put("themeadmin", new WebuiAlias("themeadmin", "system.admin/zaldaria.builder.admin.web-section", "zaldaria.builder.themeadmin.backup", null, "")); //$NON-NLS-1$ //$NON-NLS-2$ 
			defaultAliases.put("builderadmin", new WebuiAlias("builderadmin", "system.admin/zaldaria.builder.admin.web-section", "zaldaria.builder.themeadmin.backup", null, "")); //$NON-NLS-1$ //$NON-NLS-2$ 
			defaultAliases.put("pagewatcher", new WebuiAlias("pagewatcher", "system.page", "pagewatcher", null, ""));
			defaultAliases.put("newswatcher", new WebuiAlias("newswatcher", "system.news", "newswatcher", null, ""));
			defaultAliases.put("pagefavourites", new WebuiAlias("pagefavourites", "system.page", "pagefavourites", null, ""));
			defaultAliases.put("newsfavourites", new WebuiAlias("newsfavourites", "system.news", "newsfavourites", null, ""));
			defaultAliases.put("emailpage", new WebuiAlias("emailpage", "system.page.operations", "mail-page", null, ""));
			defaultAliases.put("addgliffydiagram", new WebuiAlias("addgliffydiagram", "system.space.actions", "gliffy_system_space_add_diagram_action", null, ""));
			defaultAliases.put("admingliffy", new WebuiAlias("admingliffy", "system.admin/administration", "gliffyshowadminwebitem", null, ""));
			defaultAliases.put("podcastpage", new WebuiAlias("podcastpage", "system.page", "podcast-episode-page-webui", null, ""));
			defaultAliases.put("podcastnews", new WebuiAlias("podcastnews", "system.news", "podcast-episode-blogpost-webui", null, ""));
			defaultAliases.put("podcastchannels", new WebuiAlias("podcastchannels", "system.space", "space-podcast-channel-webui", null, ""));
			defaultAliases.put("customusermanagement", new WebuiAlias("customusermanagement", "system.space", "space-custom-usermanagement", null, ""));
			defaultAliases.put("editgridaddbook", new WebuiAlias("editgridaddbook", "system.space.action", "editgrid-space-add-book", null, ""));
			defaultAliases.put("inviteothersadmin", new WebuiAlias("inviteothersadmin", "system.space.admin/security", "admin.invitelink", null, ""));
			defaultAliases.put("invitelistadmin", new WebuiAlias("invitelistadmin", "system.space.admin/security", "admin.invitelistlink", null, ""));
			defaultAliases.put("inviteothers", new WebuiAlias("inviteothers", "system.space.advanced/advanced", "advanced.invitelink", null, ""));
			defaultAliases.put("invitelist", new WebuiAlias("invitelist", "system.space.advanced/advanced", "advanced.invitelink", null, ""));
			defaultAliases.put("invite", new WebuiAlias("invite", "system.space.actions", "space.invitelink", null, ""));
			defaultAliases.put("review", new WebuiAlias("review", "system.page", "review", null, ""));
			defaultAliases.put("reviewreport", new WebuiAlias("reviewreport", "system.space", "space-markforreview-report", null, ""));
			defaultAliases.put("reviewspaceconfig", new WebuiAlias("reviewspaceconfig", "system.space.admin/security", "configure-markforreview-space", null, ""));
			defaultAliases.put("reviewglobalconfig", new WebuiAlias("reviewglobalconfig", "system.space.admin/security", "configure-markforreview-global", null, ""));
			defaultAliases.put("space-socialbookmarks", new WebuiAlias("space-socialbookmarks", "system.space", "space-socialbookmarks", null, ""));
			defaultAliases.put("addbookmark", new WebuiAlias("addbookmark", "system.space.actions", "addbookmark", null, ""));
			defaultAliases.put("config-approvals", new WebuiAlias("config-approvals", "system.admin", "approvalsWorkflowConfig", null, ""));
			defaultAliases.put("manage-approvals", new WebuiAlias("manage-approvals", "system.space.admin", "editspaceapprovals", null, ""));
			defaultAliases.put("space-approvals", new WebuiAlias("space-approvals", "system.space", "space-approvals", null, ""));
			defaultAliases.put("page-approvals", new WebuiAlias("page-approvals", "system.page", "page-approvals", null, ""));
			defaultAliases.put("released-approvals", new WebuiAlias("released-approvals", "system.page", "released", null, ""));
		}
	}

	/**
	 * Returns the live cached map, not a copy, so callers that change it change the cache.
	 */
	public synchronized Map getAliases()
	{
		if (aliases == null)
		{
			Object webuiAliasXML = bandanaManager.getValue(ConfluenceBandanaContext.GLOBAL_CONTEXT, ALIASES);
			// An absent value, or a value that is not a String, skips decoding and leads to an
			// empty map.
			if (webuiAliasXML instanceof String)
			{
				Object webuiAlias = null;
				try
				{
					// A stored string that cannot be converted is left untouched in Bandana:
					// an empty map is used in memory only.
					webuiAlias = xStream.fromXML((String) webuiAliasXML);
				}
				catch (ConversionException e)
				{
					// This returns before the write further down, so the unconvertible string
					// stays in Bandana. The unreadable flag then stops getAlias from writing
					// defaults over it.
					aliases = new TreeMap();
					unreadable = true;
					return aliases;
				}
				// XML that decodes to something other than a TreeMap leaves aliases null. It then
				// becomes an empty map that is written back, replacing the stored value.
				if (webuiAlias instanceof TreeMap)
				{
					aliases = (TreeMap) webuiAlias;
					boolean writeback = false;
					TreeMap newTree = new TreeMap();
					Iterator i = aliases.entrySet().iterator();
					while (i.hasNext())
					{
						Map.Entry entry = (Map.Entry) i.next();
						String key = (String) entry.getKey();
						// For example, "ThemeAdmin" is stored as "themeadmin". If stored keys
						// differ only by case, the later one in TreeMap order wins: "ThemeAdmin"
						// sorts before "themeadmin", so the value under "themeadmin" is kept.
						if (!key.equals(key.toLowerCase())) 
						{
							// need to fix a lower case key issue
							writeback = true;
							key = key.toLowerCase();
						} 
						newTree.put(key, entry.getValue());
					}
					if (writeback) 
					{
						aliases = newTree;
						write(ALIASES, newTree);
					}
				}
			}
			if (aliases == null)
			{
				// no data in bandana so setup the starting alias data
				aliases = new TreeMap();
			}
			// The map is written back on every first load, including when it was read unchanged.
			write(ALIASES, aliases);
		}
		return aliases;
	}

	/**
	 * Looks in the stored map first, then in the built-in defaults, and returns null if neither
	 * has the name. A null argument throws NullPointerException at toLowerCase.
	 */
	public synchronized WebuiAlias getAlias(String alias)
	{
		getAliases();
		initDefaultAliases();
		alias = alias.toLowerCase();
		if (this.aliases.containsKey(alias))
		{
			return (WebuiAlias) this.aliases.get(alias);
		}
		else
		{
			if (defaultAliases.containsKey(alias))
			{
				// loads defaults into data structure
				WebuiAlias date = (WebuiAlias) defaultAliases.get(alias);
				// Once copied, the stored entry is what later calls return, so addAlias can
				// override a default by using the same name. Removing such a name lets the default
				// come back on the next getAlias.
				aliases.put(date.getAlias(), date);
				// While the stored data is unreadable, the default is cached in memory only.
				if (!unreadable)
					write(ALIASES, aliases);
				return date;
			}
		}
		return null;
	}

	public synchronized boolean addAlias(WebuiAlias alias)
	{
		getAliases();
		// getAliases has already run, so even a refused call loads the cache.
		if (alias == null || alias.getAlias() == null || !isAdmin())
		{
			return false;
		}
		// Only the map key is lower-cased; the WebuiAlias keeps its name as given.
		aliases.put(alias.getAlias().toLowerCase(), alias);
		write(ALIASES, aliases);
		return true;
	}

	public synchronized boolean removeAlias(String alias)
	{
		getAliases();
		// A null name is tolerated here and simply returns false.
		alias = alias == null ? null : alias.toLowerCase(); 
		if (alias != null && isAdmin())
		{
			aliases.remove(alias);
			write(ALIASES, aliases);
			return true;
		}
		return false;
	}

	/**
	 * Removes aliases from the stored list of aliases
	 * 
	 * @param names
	 *            the names of the aliases to remove
	 * @return if successful
	 */
	public synchronized boolean removeAliases(String[] names)
	{
		getAliases();
		if (!isAdmin())
		{
			return false;
		}
		// A null array or a null element throws NullPointerException. Names that are not present
		// are ignored, and the map is written even if nothing was removed.
		for (String name : names)
		{
			aliases.remove(name.toLowerCase());
		}
		write(ALIASES, aliases);
		return true;
	}

	/**
	 * Get the data about the plugins in the system
	 */
	public Map getPluginData()
	{
		// Keyed by plugin key; each PluginData holds a TreeMap of module key to ModuleData.
		// Nothing is cached and the method is not synchronized, so each call reads the plugin
		// accessor afresh.
		Map pluginData = new TreeMap();
		Collection plugins = pluginAccessor.getPlugins();
		for (Iterator i = plugins.iterator(); i.hasNext();)
		{
			Plugin plugin = (Plugin) i.next();
			TreeMap moduleData = new TreeMap();
			Collection modules = plugin.getModuleDescriptors();
			for (Iterator ii = modules.iterator(); ii.hasNext();)
			{
				ModuleDescriptor module = (ModuleDescriptor) ii.next();
				// Only web items count; other module types are skipped, and a plugin with none is
				// left out below.
				if (module instanceof WebItemModuleDescriptor)
				{
					WebItemModuleDescriptor webitem = (WebItemModuleDescriptor) module;
					moduleData.put(module.getKey(), new ModuleData(webitem.getSection(), module.getKey(), module.getName()));
				}
			}
			if (moduleData.size() != 0)
			{ // dont add the plugin if its completely devoid of web ui locations
				pluginData.put(plugin.getKey(), new PluginData(plugin.getKey(), plugin.getName(), moduleData));
			}
		}
		return pluginData;
	}

	public WebuiAliasManager()
	{
		// The class loader must be set before any fromXML call, which is why it happens here in
		// the constructor.
		xStream.setClassLoader(this.getClass().getClassLoader());
	}

	/**
	 * For callers that are not wired: the plugin's webuiAliasManager component.
	 */
	public static WebuiAliasManager getInstance()
	{
		// Looks the component up by the name "webuiAliasManager" and casts it to this class.
		return (WebuiAliasManager) ContainerManager.getComponent("webuiAliasManager");
	}
}
