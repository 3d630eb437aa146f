/*
 * Exposes remote-callable reads and writes of a few properties of a page, a space or the whole
 * site, chosen by the form of the id. A numeric id is looked up as a content entity. Any other id
 * lands in the NumberFormatException branch, where "@DASHBOARD@" selects the global settings and
 * anything else is used as a space key. Every manager is fetched lazily from the container and
 * cached in a field. Results are PropData values made of a name, a value and the type "string".
 */
package com.zaldaria.confluence.builder.pagepanel;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.pagepanel.model.PropData;
import com.zaldaria.confluence.builder.sortedpages.SortedPageManager;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import java.util.ArrayList;

public class PagePanelDWR {
	
	/**
	 * All three title names are "Title", so a propId of "title" in any case matches whichever of
	 * the page, space or site branches the id selects.
	 */
	private final static String PAGE_TITLE = "Title";
	private final static String SPACE_TITLE = "Title";
	private final static String SITE_TITLE = "Title";
	private final static String SORT_ID = "Sort Id";

	private PageManager pageManager;
	private ContentEntityManager contentEntityManager;
	private PermissionManager permissionManager;
	private SpaceManager spaceManager;
	private SettingsManager settingsManager;
	private BootstrapManager bootstrapManager;
	
	private PageManager getPageManager() {
		if (pageManager == null) {
			pageManager = (PageManager)ContainerManager.getComponent("pageManager");
		}
		return pageManager;
	}

	private ContentEntityManager getContentEntityManager() {
		if (contentEntityManager == null) {
			contentEntityManager = (ContentEntityManager)ContainerManager.getComponent("contentEntityManager");
		}
		return contentEntityManager;
	}
	
	private PermissionManager getPermissionManager() {
		if (permissionManager == null) {
			permissionManager = (PermissionManager)ContainerManager.getComponent("permissionManager");
		}
		return permissionManager;
	}

	private SpaceManager getSpaceManager() {
		if (spaceManager == null) {
			spaceManager = (SpaceManager)ContainerManager.getComponent("spaceManager");
		}
		return spaceManager;
	}

	private SettingsManager getSettingsManager() {
		if (settingsManager == null) {
			settingsManager = (SettingsManager)ContainerManager.getComponent("settingsManager");
		}
		return settingsManager;
	}
	
	private BootstrapManager getBootstrapManager() {
		if (bootstrapManager == null) {
			bootstrapManager = (BootstrapManager)ContainerManager.getComponent("bootstrapManager");
		}
		return bootstrapManager;
	}
	
	/**
	 * Returns an empty list when the entity is missing, is not content, or cannot be viewed by the
	 * current user, and also when the space is unknown or not viewable. Pages additionally report
	 * their sort id from SortedPageManager.
	 */
	public ArrayList getProps(String id) {
		ArrayList props = new ArrayList();
		try {
			long pageid = Long.valueOf(id).longValue();
			Object entity = getContentEntityManager().getById(pageid);
			if (entity instanceof ContentEntityObject && this.getPermissionManager().hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, entity)) {
				ContentEntityObject ceo = (ContentEntityObject)entity;
				props.add(new PropData(PAGE_TITLE, ceo.getTitle(), "string"));
				if (entity instanceof Page) {
					props.add(new PropData(SORT_ID, SortedPageManager.getInstance().getSortId((Page)ceo), "string"));
				}
			}
		} catch (NumberFormatException e) {
			// This branch is reached for any id that is not a decimal long, including null,
			// because Long.valueOf throws NumberFormatException for both.
			if ("@DASHBOARD@".equalsIgnoreCase(id)) {
				Settings settings = this.getSettingsManager().getGlobalSettings();
				if (settings != null) {
					props.add(new PropData(SITE_TITLE, settings.getSiteTitle(), "string"));
				}
			} else {
				Space space = this.getSpaceManager().getSpace(id);
				if (space != null && this.getPermissionManager().hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, space)) {
					props.add(new PropData(SPACE_TITLE, space.getName(), "string"));
				}
			}
		}
		return props;
	}
	
	/**
	 * Returns a PropData that echoes the new value when the change is applied. It returns null
	 * when permission is lacking, when the entity is not a Page, when propId matches nothing, or
	 * when cloning fails.
	 */
	public PropData setProp(String id, String propId, String value) {
		PropData prop = null;
		User user = AuthenticatedUserThreadLocal.getUser();
		try {
			long pageid = Long.valueOf(id).longValue();
			Object entity = getContentEntityManager().getById(pageid);
			// EDIT permission is checked on whatever entity was found, before the Page type test.
			// Non-page entities therefore fall through and return null.
			if (this.getPermissionManager().hasPermission(user, Permission.EDIT, entity)) {
				Page original;
				boolean save = false;
				if (entity instanceof Page) {
					Page page = (Page)entity;
					try {
						// The clone records the page's state before mutation, because
						// saveContentEntity is given both the changed page and this original.
						original = (Page)page.clone();
					} catch (CloneNotSupportedException e) {
						return null;
					}
					if (PAGE_TITLE.equalsIgnoreCase(propId)) {
						page.setTitle(value);
						save = true;
						prop = new PropData(PAGE_TITLE, value, "string");
					}
					// The sort id is stored through SortedPageManager and does not set save, so
					// changing only the sort id does not re-save the page through the page
					// manager.
					if (SORT_ID.equalsIgnoreCase(propId)) {
						SortedPageManager.getInstance().setSortId(page, value);
						prop = new PropData(SORT_ID, value, "string");
					}
					if (save) {
						getPageManager().saveContentEntity(page, original, new DefaultSaveContext());
					}
				}
			}
		} catch (NumberFormatException e) {
			if ("@DASHBOARD@".equalsIgnoreCase(id)) {
				Settings settings = this.getSettingsManager().getGlobalSettings();
				// Changing the site title requires the Confluence administrator check from
				// BuilderPermissionManager, and settings that are null are left alone.
				if (settings != null && BuilderPermissionManager.getInstance().isConfluenceAdministrator(user)) {
					boolean save = false;
					if (SITE_TITLE.equalsIgnoreCase(propId)) {
						settings.setSiteTitle(value);
						save = true;
						prop = new PropData(SITE_TITLE, value, "string");
					}
					if (save) {
						this.getSettingsManager().updateGlobalSettings(settings);
					}
				}
			} else {
				Space space = this.getSpaceManager().getSpace(id);
				// Renaming a space requires ADMINISTER permission on that space, not just EDIT.
				if (space != null && this.getPermissionManager().hasPermission(user, Permission.ADMINISTER, space)) {
					boolean save = false;
					if (SPACE_TITLE.equalsIgnoreCase(propId)) {
						space.setName(value);
						save = true;
						prop = new PropData(SPACE_TITLE, value, "string");
					}
					if (save) {
						this.getSpaceManager().saveSpace(space);
					}
				}
			}
		}
		return prop;
	}
	
}
