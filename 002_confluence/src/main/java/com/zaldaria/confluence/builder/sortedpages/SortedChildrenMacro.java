/*
 * Renders a nested HTML list of the children of a start entity or, when no start entity resolves,
 * of every space the remote user may view. execute first collects the current page, its ancestors
 * and the current space description, so that the rendered output can mark them as "current".
 * recurseChildren then fetches children in the chosen sort mode and filters them by view
 * permission. It calls renderChild for each child, and renderChild recurses back into
 * recurseChildren while the depth is below the maximum. getClasses builds the class attribute
 * shared by list, item and link elements.
 */
package com.zaldaria.confluence.builder.sortedpages;

import com.zaldaria.confluence.builder.BuilderMacro;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Display the children of the current page, or of a given page
 * (@dashboard is the default)
 */
public class SortedChildrenMacro extends BuilderMacro {

	/**
	 * Injected through its setter; recurseChildren dereferences it, so it must be set before any
	 * render.
	 */
	private PermissionManager permissionManager;
	
	public SortedChildrenMacro() {
	}

	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}
	
	public boolean isInline() {
		return false;
	}
	
	public boolean hasBody() {
		return false;
	}
	
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}
	
	/**
	 * Returns a class attribute with a leading space: the base class plus markers for the entity's
	 * state and kind. E.g. a root-level page titled "My Page!" rendered as "child" gets
	 * class="child page root title-My_Page_", plus current, new or homepage where those hold.
	 */
	private String getClasses(ContentEntityObject ceo, List selves, String cssClass) {
		StringBuffer output = new StringBuffer();
		output.append(" class=\"");
		output.append(cssClass);
		// selves holds the current page, every ancestor and the current space description, so the
		// whole path to the current page is marked.
		if(selves.contains(ceo)) {
			output.append(" current");
		}
		if(ceo.isNew()) {
			output.append(" new");
		}
		if(ceo instanceof Page) {
			output.append(" page");
			if(((Page) ceo).isHomePage()) {
				output.append(" homepage");			
			}
			if(((Page) ceo).isRootLevel()) {
				output.append(" root");
				// The title class is added only to list items, not to links or nested lists.
				// Replacing each character outside letters, digits, underscore and hyphen keeps it
				// a single class token.
				if(cssClass.equals("child")) {
					output.append(" title-" + ceo.getDisplayTitle().replaceAll("[^_a-zA-Z0-9-]", "_"));				
				}
			}
		} else if(ceo instanceof SpaceDescription) {
			output.append(" space");
			if(((SpaceDescription) ceo).isPersonalSpace()) {
				output.append(" personal");
			} else {
				output.append(" global");
			}
		}
		
		output.append("\"");
		
		return output.toString();
	}
	
	/**
	 * Builds one list item whose id is "sc" plus the entity id and whose link is the web app
	 * context path followed by the entity's URL path. The link title is HTML-encoded. depth is
	 * this item's own level.
	 */
	private String renderChild(ContentEntityObject ceo, List selves, String sortmode, int depth, int maxDepth) {
		
		StringBuffer output = new StringBuffer();
		
		output.append("<li");
		output.append(" id=\"sc" + ceo.getIdAsString() + "\"");
		output.append(getClasses(ceo, selves, "child"));
		output.append("><a href=\"");
		
		output.append(bootstrapManager.getWebAppContextPath());
		
		output.append(ceo.getUrlPath());
		output.append("\"");
		output.append(getClasses(ceo, selves, "link"));
		output.append(">");
		output.append(HtmlUtil.htmlEncode(ceo.getDisplayTitle()));
		output.append("</a>");
		
		// With maxDepth 2, items at depth 1 recurse once, and their children render at depth 2
		// with no further nesting.
		if(depth < maxDepth) {
			output.append(recurseChildren(ceo, selves, sortmode, depth, maxDepth));
		}
		
		output.append("</li>\n");
		
		return output.toString();
	}
	
	/**
	 * A null or "ordered" mode uses the sorted order, "natural" uses the natural order and
	 * "confluence" keeps the manager's unsorted order, all compared case-insensitively. Any other
	 * value leaves children null and yields an empty string.
	 */
	private String recurseChildren(ContentEntityObject startpage, List selves, String sortmode, int depth, int maxDepth) {
		List children = null;
		if(sortmode == null || "ordered".equalsIgnoreCase(sortmode)) {
			children = SortedPageManager.getInstance().getSortedChildren(startpage);
		}
		if("natural".equalsIgnoreCase(sortmode)) {
			children = SortedPageManager.getInstance().getNaturalSortedChildren(startpage);
		}
		if("confluence".equalsIgnoreCase(sortmode)) {
			children = SortedPageManager.getInstance().getChildren(startpage);
		}
		if(children != null && children.size() > 0) {
			// If nothing is visible to the remote user, "" is returned so no empty ul element is
			// emitted.
			List permitted = this.permissionManager.getPermittedEntities(getRemoteUser(), Permission.VIEW, children);
			if (permitted != null && permitted.size() > 0) {
				StringBuffer output = new StringBuffer();
				output.append("\n<ul");
				output.append(getClasses(startpage, selves, "children"));
				output.append(">\n");
				int newdepth = depth + 1;
				Iterator iterator = permitted.iterator();
				while(iterator.hasNext()) {
					ContentEntityObject ceo = (ContentEntityObject) iterator.next();
					output.append(renderChild(ceo, selves, sortmode, newdepth, maxDepth));
				}
				output.append("</ul>\n");	

				return output.toString();
			}
		}
		return "";
	}
	
	/**
	 * Adds the page first, then each parent in turn up to a page with no parent.
	 */
	private void recurseSelves(List selves, Page self) {
		selves.add(self);
		if(self.getParent() != null) {
			recurseSelves(selves, self.getParent());
		}
	}
	
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

		List selves = new ArrayList();
		if(renderContext instanceof PageContext) {
			ContentEntityObject self = ((PageContext) renderContext).getEntity();
			if(self instanceof Page) {
				recurseSelves(selves, (Page) self);
			}
			// Adding the space description lets the space entry in a space listing be marked
			// current.
			if(self instanceof SpaceContentEntityObject) {
				selves.add(((SpaceContentEntityObject)self).getSpace().getDescription());
			}	
		}
		// A missing "depth" parameter keeps maxDepth at 1, so only direct children are listed; a
		// non-numeric depth fails the render.
		String sortmode = (String) parameters.get("sort");
		int maxDepth = 1;
		String depth = (String) parameters.get("depth");
		if(depth != null) {
			try {			
				maxDepth = Integer.valueOf(depth);
			} catch(NumberFormatException e) {
				throw new MacroException("Invalid depth: " + e.getMessage());		
			}
        }
		// "@dashboard" is the default handed to getCEO. A null result switches to listing spaces.
		ContentEntityObject startPage = getCEO(parameters, renderContext, "@dashboard");
		
		if(startPage != null) {
			return recurseChildren(startPage, selves, sortmode, 0, maxDepth);		
		} else {
			// Each space description renders as an item at depth 1. With the default maxDepth of 1
			// only space names appear; larger values also list each space's top-level pages.
			List spaces = this.spaceManager.getPermittedSpaces(getRemoteUser());
			
			StringBuffer output = new StringBuffer();
			output.append("<ul class=\"children\">\n");
			Iterator iterator = spaces.iterator();
			while(iterator.hasNext()) {
				Space space = (Space) iterator.next();
				output.append(renderChild(space.getDescription(), selves, sortmode, 1, maxDepth));
			}
			output.append("</ul>\n");
			
			return output.toString();			
		}
	}

}
