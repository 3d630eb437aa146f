package com.zaldaria.confluence.builder.resources;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Can handle the following types of templates:
 * template - tries to find a page with the given name in the space. If not found, tries to find the resource '<template>.wiki' on the current layout. If
 * not found, tries to find a page template with the name in the space, then in the global page templates.
 * 
 * page - <spacekey>:<pagename> where spacekey can be @current
 * 
 * layout - <layoutId>:<unused>:<template> where layoutId can be @current or @parent
 * 
 */
public class ResourceTemplateManager {

	private static final Logger log = Logger.getLogger(ResourceTemplateManager.class);
	private static final int TYPE_STANDARD = 0;
	private static final int TYPE_PAGE = 1;
	private static final int TYPE_LAYOUT = 2;

	private PageTemplateManager pageTemplateManager;
	private PageManager pageManager;
	private SpaceManager spaceManager;
	private LayoutManager layoutManager;
	private PermissionManager permissionManager;
	private BuilderResourceManager builderResourceManager;

	public void setBuilderResourceManager(BuilderResourceManager builderResourceManager) {
		this.builderResourceManager = builderResourceManager;
	}

	public PermissionManager getPermissionManager() {
		return permissionManager;
	}

	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	public void setPageTemplateManager(PageTemplateManager pageTemplateManager) {
		this.pageTemplateManager = pageTemplateManager;
	}

	public void setPageManager(PageManager pageManager) {
		this.pageManager = pageManager;
	}

	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}

	private User getRemoteUser() {
		return AuthenticatedUserThreadLocal.getUser();
	}

	/**
	 * Returns a page template content.
	 * 
	 * 
	 * @param template
	 * @param spacekey
	 * @return null if no template found
	 * 
	 */
	private String getTemplateContent(String template, String spacekey) {

		PageTemplate pt = null;

		Space space = spaceManager.getSpace(spacekey);
		if (space != null) {
			pt = pageTemplateManager.getPageTemplate(template, space);
		}

		if (pt == null) {
			// might be a global template
			List pageTemplates = pageTemplateManager.getGlobalPageTemplates();
			Iterator iterator = pageTemplates.iterator();
			while (pt == null && iterator.hasNext()) {
				PageTemplate pageTemplate = (PageTemplate) iterator.next();
				if (pageTemplate.getName().equalsIgnoreCase(template)) {
					pt = pageTemplate;
				}
			}
		}

		if (pt != null) {
			return pt.getContent();
		}

		return null;

	}

	/**
	 * Returns a text resource from the given layout, resolving @current to the space layout
	 * 
	 * @param template
	 * @param layoutId
	 * @param spacekey
	 * @return the resource content
	 */
	private String getResourceContent(String template, String layoutId, String spacekey) {

		// This handles a layoutId argument that is itself @current by resolving it to the given
		// space's layout.
		if ("@current".equalsIgnoreCase(layoutId)) {
			layoutId = layoutManager.getSpaceLayoutId(spacekey, false);
		}

		return builderResourceManager.getTextResource(layoutId, template);
	}

	/**
	 * Returns content of a page in the given space, if it exists and is viewable, null otherwise
	 * 
	 * @param template
	 * @param spacekey
	 */
	private String getPageContent(String template, String spacekey) {

		if (spacekey != null) {

			AbstractPage page = pageManager.getPage(spacekey, template);
			// Content is returned only if the current thread's user may view the page; otherwise
			// null is returned, as if the page did not exist.
			if (page != null && permissionManager.hasPermission(getRemoteUser(), Permission.VIEW, page)) {
				return page.getContent();
			}
		}
		return null;

	}

	/**
	 * Resolves the template by its form, as described on the class, and returns its text, or null
	 * when no source has it.
	 */
	public String getContent(String template, String layoutId, String spacekey) {

		if (template == null) {
			return null;
		}

		// try and determine type of template
		int type = TYPE_STANDARD;
		// Split drops trailing empty parts, so "ds:" yields one part and stays a standard template
		// named "ds:". Four or more parts also stay standard.
		if (template.indexOf(":") > -1) {

			String[] parts = template.split(":");

			// The form is spacekey:page; "@current" keeps the spacekey argument.
			if (parts.length == 2) {
				// page, possibly in another space
				if (!"@current".equalsIgnoreCase(parts[0])) {
					spacekey = parts[0];
				}
				template = parts[1];
				type = TYPE_PAGE;
			}
			else if (parts.length == 3) {
				// resource on a layout
				if ("@parent".equalsIgnoreCase(parts[0])) {
					// get the parent here
					Layout layout = layoutManager.getLayout(layoutId);
					// If the current layout is unknown, layoutId is left unchanged rather than
					// cleared.
					if (layout != null) {
						layoutId = layout.getParentId();
					}
				}
				else {
					if (!"@current".equalsIgnoreCase(parts[0])) {
						layoutId = parts[0];
					}
				}

				// The middle part is ignored; only the first and last parts are used.
				template = parts[2];
				type = TYPE_LAYOUT;
			}
		}

		String content = null;
		if (type == TYPE_STANDARD || type == TYPE_PAGE) {
			// Standard names look for a page first, so a page in the space overrides a layout
			// resource or page template of the same name.
			content = getPageContent(template, spacekey);
		}

		if (content == null && (type == TYPE_STANDARD || type == TYPE_LAYOUT)) {
			// if nothing in the pages, try resources
			content = getResourceContent(template + (type == TYPE_STANDARD ? ".wiki" : ""), layoutId, spacekey);
			if (content == null && type == TYPE_STANDARD) {
				// need to check page templates if type is standard
				content = getTemplateContent(template, spacekey);
			}
		}
		return content;
	}
}
