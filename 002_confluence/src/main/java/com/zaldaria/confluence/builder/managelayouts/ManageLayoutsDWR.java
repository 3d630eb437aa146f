/*
 * Serves layout management to a remote browser client: it reads the layout hierarchy and single
 * layouts, saves, reparents and deletes layouts, clears one layout property, copies layout
 * resources, and reports permissions, colours and groups. Each method that changes data first
 * checks the global "manageLayouts" permission for the space, then the layout-level permission it
 * needs. Failures come back as a message string, where null means success, or as false from the
 * copy methods. Storage is delegated to the LayoutManager and BuilderResourceManager singletons.
 * Platform components are looked up lazily from the container and cached in fields.
 */
package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.layouts.model.LayoutResource;
import com.zaldaria.confluence.builder.managelayouts.model.ManagedLayout;
import com.zaldaria.confluence.builder.resources.BuilderResourceManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import ognl.Ognl;
import ognl.OgnlException;

@Deprecated
public class ManageLayoutsDWR
{
	/**
	 * Each component field stays null until its getter first looks it up by bean name in the
	 * container; after that the cached instance is reused.
	 */
	private WebResourceManager webResourceManager;
	private BootstrapManager bootstrapManager;
	private I18NBeanFactory i18NBeanFactory;
	private LocaleManager localeManager;

	/**
	 * The locale and i18n bean are cached per instance on first use and never refreshed, so they
	 * follow whichever user was authenticated when they were first built.
	 */
	private Locale userLocale;
	private I18NBean i18NBean;

	private WebResourceManager getWebResourceManager()
	{
		if (webResourceManager == null)
			webResourceManager = (WebResourceManager) ContainerManager.getComponent("webResourceManager");

		return webResourceManager;
	}

	private BootstrapManager getBootstrapManager()
	{
		if (bootstrapManager == null)
			bootstrapManager = (BootstrapManager) ContainerManager.getComponent("bootstrapManager");

		return bootstrapManager;
	}

	private I18NBeanFactory getI18NBeanFactory()
	{
		if (i18NBeanFactory == null)
			i18NBeanFactory = (I18NBeanFactory) ContainerManager.getComponent("i18NBeanFactory");

		return i18NBeanFactory;
	}

	private LocaleManager getLocaleManager()
	{
		if (localeManager == null)
			localeManager = (LocaleManager) ContainerManager.getComponent("localeManager");

		return localeManager;
	}


	/**
	 * Builds the bundle on first call from getLocale(), which in turn resolves the current user's
	 * locale.
	 */
	private I18NBean getI18n()
	{
		if (i18NBean == null)
		{
			i18NBean = getI18NBeanFactory().getI18NBean(getLocale());
		}

		return i18NBean;
	}

	private User getRemoteUser()
	{
		return AuthenticatedUserThreadLocal.getUser();
	}

	/**
	 * Resolves the locale for the thread's authenticated user through LocaleManager and stores it
	 * for later calls.
	 */
	private Locale getLocale()
	{
		if (userLocale == null)
			userLocale = getLocaleManager().getLocale(getRemoteUser());

		return userLocale;
	}
	
	
	/**
	 * Runs no permission check and returns LayoutManager's hierarchy map as is.
	 */
	@Deprecated
	public Map getHierarchy()
	{
		return LayoutManager.getInstance().getHierarchy();
	}


	/**
	 * Returns null on success, otherwise a message; checks run in order: global permission, edit
	 * permission on the layout, then existence.
	 */
	@Deprecated
	public String deleteLayout(String layoutId, String spaceKey)
	{
		User user = getRemoteUser();

		if (!BuilderPermissionManager.getInstance().hasGlobalPermission(user, "manageLayouts", spaceKey))
			return "You do not have permission to use this interface";

		if (!BuilderPermissionManager.getInstance().hasLayoutPermission(user, "editPermission", layoutId, spaceKey))
			return "You do not have permission to delete this layout";

		// Unknown ids get an explicit "Invalid layoutId" message instead of reaching the manager's
		// delete.
		if (LayoutManager.getInstance().getLayout(layoutId) != null)
		{
			try
			{
				LayoutManager.getInstance().deleteLayout(layoutId, spaceKey);
			}
			catch (BuilderException e)
			{
				return e.getMessage();
			}
		}
		else
			return "Invalid layoutId: " + layoutId;

		return null;
	}


	/**
	 * Moving a layout needs edit rights on the layout itself and child rights on the new parent.
	 */
	@Deprecated
	public String reparentLayout(String layoutId, String parentId, String spaceKey)
	{
		User user = getRemoteUser();

		if (!BuilderPermissionManager.getInstance().hasGlobalPermission(user, "manageLayouts", spaceKey))
			return "You do not have permission to use this interface";

		if (!BuilderPermissionManager.getInstance().hasLayoutPermission(user, "editPermission", layoutId, spaceKey))
			return "You do not have permission to reparent this layout";

		if (!BuilderPermissionManager.getInstance().hasLayoutPermission(user, "childPermission", parentId, spaceKey))
			return "You do not have permission to create child layouts of the new parent";

		Layout settings = LayoutManager.getInstance().getLayout(layoutId);

		if (settings != null)
		{
			// Changes the Layout object fetched above; the change is stored only when setLayout
			// succeeds.
			settings.setParentId(parentId);

			try
			{
				LayoutManager.getInstance().setLayout(settings, spaceKey);
			}
			catch (BuilderException e)
			{
				return e.getMessage();
			}
		}
		else
			return "Invalid layoutId: " + layoutId;

		return null;
	}


	/**
	 * Returns null for an unknown id. Otherwise it bundles the flattened layout, the layout's own
	 * stored overlay, the parent's flattened layout and the four layout permissions of the current
	 * user, each checked with a null space key.
	 */
	@Deprecated
	public ManagedLayout getLayout(String layoutId)
	{
		Layout flattened = LayoutManager.getInstance().getFlattenedLayout(layoutId);

		if (flattened != null)
		{
			Layout overlay = LayoutManager.getInstance().getLayout(layoutId);
			Layout parentFlattened = LayoutManager.getInstance().getFlattenedLayout(overlay.getParentId());

			User user = getRemoteUser();
			return new ManagedLayout(
				flattened,
				overlay,
				parentFlattened,
				BuilderPermissionManager.getInstance().hasLayoutPermission(user, "viewPermission", layoutId, null),
				BuilderPermissionManager.getInstance().hasLayoutPermission(user, "editPermission", layoutId, null),
				BuilderPermissionManager.getInstance().hasLayoutPermission(user, "editPanelPermission", layoutId, null),
				BuilderPermissionManager.getInstance().hasLayoutPermission(user, "childPermission", layoutId, null));
		}
		return null;
	}


	/**
	 * Child permission is checked against the parent id carried in the submitted settings, so each
	 * save needs child rights on that parent even when it is unchanged.
	 */
	@Deprecated
	public String setLayout(Layout settings, String spaceKey)
	{
		User user = getRemoteUser();
		if (!BuilderPermissionManager.getInstance().hasGlobalPermission(user, "manageLayouts", spaceKey))
			return "You do not have permission to use this interface";

		if (!BuilderPermissionManager.getInstance().hasLayoutPermission(user, "editPermission", settings.getLayoutId(), spaceKey))
			return "You do not have permission to edit this layout";

		if (!BuilderPermissionManager.getInstance().hasLayoutPermission(user, "childPermission", settings.getParentId(), spaceKey))
			return "You do not have permission to create child layouts of the new parent";

		try
		{
			LayoutManager.getInstance().setLayout(settings, spaceKey);
		}
		catch (BuilderException e)
		{
			return e.getMessage();
		}
		return null;
	}


	/**
	 * Resets one property of a stored layout to null and saves it. The property path goes through
	 * isPropertyPath before it is handed to OGNL.
	 */
	@Deprecated
	public String clearValue(String layoutId, String property, String spaceKey)
	{
		User user = getRemoteUser();
		if (!BuilderPermissionManager.getInstance().hasGlobalPermission(user, "manageLayouts", spaceKey))
			return "You do not have permission to use this interface";

		if (!BuilderPermissionManager.getInstance().hasLayoutPermission(user, "editPermission", layoutId, spaceKey))
			return "You do not have permission to clear this layout parameter";

		Layout settings = LayoutManager.getInstance().getLayout(layoutId);

		if (settings != null)
		{
			// property is an OGNL expression naming the setting to reset to null
			if (!isPropertyPath(property))
				return "Invalid property: " + property;

			try
			{
				// OGNL parses the path and assigns null to the property it names on the layout,
				// for example the nested property reached by "header.title".
				Ognl.setValue(property, settings, null);
			}
			catch (OgnlException e)
			{
				return e.getMessage();
			}

			try
			{
				// The cleared value is only kept once the layout is saved again.
				LayoutManager.getInstance().setLayout(settings, spaceKey);
			}
			catch (BuilderException e)
			{
				return e.getMessage();
			}

		}
		else
			return "Unable to locate layout with id: " + layoutId;

		return null;
	}


	/**
	 * Accepts only dot-separated chains of Java identifiers. This keeps OGNL operators, calls and
	 * indexing out of the expression. Example: "header.title" splits into "header" and "title",
	 * both valid, so it passes; "a[0]" fails on '['.
	 */
	private static boolean isPropertyPath(String expression)
	{
		if (expression == null || expression.length() == 0)
			return false;

		// The -1 limit keeps trailing empty parts, so "a." yields "a" and "" and is rejected, as
		// are "a..b" and ".a".
		for (String part : expression.split("\\.", -1))
		{
			if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0)))
				return false;

			for (int i = 1; i < part.length(); i++)
			{
				if (!Character.isJavaIdentifierPart(part.charAt(i)))
					return false;
			}
		}
		return true;
	}


	/**
	 * Each permission is checked with a null space key, and the map keys match the permission
	 * names passed in.
	 */
	@Deprecated
	public HashMap getGlobalPermissions()
	{
		HashMap data = new HashMap();
		User user = getRemoteUser();

		data.put("manageLayouts", BuilderPermissionManager.getInstance().hasGlobalPermission(user, "manageLayouts", null));
		data.put("editAdvanced", BuilderPermissionManager.getInstance().hasGlobalPermission(user, "editAdvanced", null));
		data.put("editCSS", BuilderPermissionManager.getInstance().hasGlobalPermission(user, "editCSS", null));

		return data;
	}


	@Deprecated
	public HashMap getColourScheme(String spacekey)
	{
		// BuilderUtils resolves the colour scheme for the given space key.
		ColourScheme cs = BuilderUtils.getColourScheme(spacekey);
		HashMap colours = new HashMap();
		// Copies every key in ColourScheme.ORDERED_KEYS with its colour; the HashMap does not keep
		// that order.
		for (Iterator iterator = ColourScheme.ORDERED_KEYS.iterator(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			colours.put(key, cs.get(key));
		}
		return colours;
	}


	@Deprecated
	public String getBackgroundImage(String img)
	{
		// Delegates to LayoutManager, which produces the CSS for the given image.
		return LayoutManager.getInstance().getImageCSS(img);
	}


	/**
	 * Returns the names of all groups after filtering out those the current user cannot access.
	 */
	@Deprecated
	public ArrayList getGroups()
	{
		// The accessor is looked up on each call rather than cached like the other components.
		UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
		User user = AuthenticatedUserThreadLocal.getUser();

		Pager pg = userAccessor.getGroups();
		Pager accessibleGroups = userAccessor.filterUnaccessibleGroups(pg, user);

		ArrayList groups = new ArrayList();
		for (Iterator iterator = accessibleGroups.iterator(); iterator.hasNext();)
		{
			Group group = (Group) iterator.next();
			groups.add(group.getName());
		}
		return groups;
	}


	/**
	 * Returns false when permission is denied or when either layout, or the named file in the
	 * source layout, is missing; otherwise true after the copy.
	 */
	@Deprecated
	public Boolean copyResource(String sourceLayoutId, String destLayoutId, String filename, String spaceKey)
	{
		User user = getRemoteUser();
		// Both permissions are checked against the destination layout, the one being written.
		if (!BuilderPermissionManager.getInstance().hasGlobalPermission(user, "manageLayouts", spaceKey)
			|| !BuilderPermissionManager.getInstance().hasLayoutPermission(user, "editPermission", destLayoutId, spaceKey))
			return false;

		Layout sourceLayout = LayoutManager.getInstance().getLayout(sourceLayoutId);
		Layout destLayout = LayoutManager.getInstance().getLayout(destLayoutId);

		if (sourceLayout == null || destLayout == null || sourceLayout.getResources() == null || !sourceLayout.getResources().containsKey(filename))
			return false;

		// Reads the file content from the source through BuilderResourceManager and the content
		// type from the source's LayoutResource entry, then writes both under the same filename on
		// the destination.
		BuilderResourceManager.getInstance().setResource(destLayoutId, filename, BuilderResourceManager.getInstance().getResource(sourceLayoutId, filename), ((LayoutResource) sourceLayout.getResources().get(filename)).getContentType(), spaceKey);

		return true;
	}


	/**
	 * Copies every resource of the source layout to the destination; a source with an empty
	 * resource map copies nothing and still returns true.
	 */
	@Deprecated
	public Boolean copyResources(String sourceLayoutId, String destLayoutId, String spaceKey)
	{
		User user = getRemoteUser();
		if (!BuilderPermissionManager.getInstance().hasGlobalPermission(user, "manageLayouts", spaceKey)
			|| !BuilderPermissionManager.getInstance().hasLayoutPermission(user, "editPermission", destLayoutId, spaceKey))
			return false;

		Layout sourceLayout = LayoutManager.getInstance().getLayout(sourceLayoutId);
		Layout destLayout = LayoutManager.getInstance().getLayout(destLayoutId);

		if (sourceLayout == null || destLayout == null || sourceLayout.getResources() == null)
			return false;

		LayoutResource layoutResource;

		// Each resource's own name is used for both the read from the source and the write to the
		// destination, so files keep their names.
		for (Iterator iterator = sourceLayout.getResources().values().iterator(); iterator.hasNext();)
		{
			layoutResource = (LayoutResource) iterator.next();
			BuilderResourceManager.getInstance().setResource(destLayoutId, layoutResource.getName(), BuilderResourceManager.getInstance().getResource(sourceLayoutId, layoutResource.getName()), layoutResource.getContentType(), spaceKey);
		}

		return true;
	}


}
