/*
 * Renders a nested HTML `<ul>` tree that expands only along the path to the content being viewed.
 * The tree starts either from a start page's children or, when no start page resolves, from the
 * spaces the user can see, nested by parent-space metadata. `execute` turns the macro parameters
 * into a `Config` and collects the "selves": the viewed page, its ancestor pages and the spaces
 * above it. It then calls `recurseChildPages` or `recurseChildSpaces`. Those call `renderChild`,
 * which recurses back into `recurseChildPages` while depth is below `maxDepth`. `getClasses` and
 * `getChildHtml` turn each node into list-item markup whose CSS classes mark its role and
 * position.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.zaldaria.confluence.builder.managers.MetadataManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceType;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SortedChildrenMacro extends BuilderMacro {

	/**
	 * Injected through the setter below; it filters child lists down to what the current user may
	 * view, so rendering fails if it is never set.
	 */
	private PermissionManager permissionManager;

	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	/**
	 * @see com.atlassian.renderer.v2.macro.Macro#isInline()
	 */
	public boolean isInline() {
		return false;
	}

	/**
	 * @see com.atlassian.renderer.v2.macro.Macro#hasBody()
	 */
	public boolean hasBody() {
		return false;
	}

	/**
	 * @see com.atlassian.renderer.v2.macro.Macro#getBodyRenderMode()
	 */
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	/**
	 * Settings and the precomputed path for one `execute` call, passed to every render method so
	 * that nothing is kept in macro fields between renders.
	 */
	private class Config {

		/**
		 * Keyed by space key; it is set only in the dashboard branch of `execute`, and
		 * `recurseChildSpaces` reads it, so it is null when rendering from a start page.
		 */
		private Map<String, Space> permittedSpaces;

		private Space destinationSpace;
		private ContentEntityObject destinationPage;

		/**
		 * The viewed page, its ancestor pages up to the root, then the descriptions of its space
		 * and of each parent space; membership decides which branches expand and which nodes get
		 * the "current" class.
		 */
		private List<ContentEntityObject> selves;

		private int maxDepth;
		private boolean showPageSiblings;
		private boolean showSpaceSiblings;
		private boolean countParentPages;
		private boolean countParentSpaces;

		private String cssClass;

		public Config() {

		}

		public Map<String, Space> getPermittedSpaces() {
			return permittedSpaces;
		}

		public void setPermittedSpaces(Map<String, Space> permittedSpaces) {
			this.permittedSpaces = permittedSpaces;
		}

		public Space getDestinationSpace() {
			return destinationSpace;
		}

		public void setDestinationSpace(Space destinationSpace) {
			this.destinationSpace = destinationSpace;
		}

		public ContentEntityObject getDestinationPage() {
			return destinationPage;
		}

		public void setDestinationPage(ContentEntityObject destinationPage) {
			this.destinationPage = destinationPage;
		}

		public List<ContentEntityObject> getSelves() {
			return selves;
		}

		public void setSelves(List<ContentEntityObject> selves) {
			this.selves = selves;
		}

		public int getMaxDepth() {
			return maxDepth;
		}

		public void setMaxDepth(int maxDepth) {
			this.maxDepth = maxDepth;
		}

		public boolean isShowPageSiblings() {
			return showPageSiblings;
		}

		public void setShowPageSiblings(boolean showPageSiblings) {
			this.showPageSiblings = showPageSiblings;
		}

		public boolean isShowSpaceSiblings() {
			return showSpaceSiblings;
		}

		public void setShowSpaceSiblings(boolean showSpaceSiblings) {
			this.showSpaceSiblings = showSpaceSiblings;
		}

		public boolean isCountParentPages() {
			return countParentPages;
		}

		public void setCountParentPages(boolean countParentPages) {
			this.countParentPages = countParentPages;
		}

		public boolean isCountParentSpaces() {
			return countParentSpaces;
		}

		public void setCountParentSpaces(boolean countParentSpaces) {
			this.countParentSpaces = countParentSpaces;
		}

		public String getCssClass() {
			return cssClass;
		}

		public void setCssClass(String cssClass) {
			this.cssClass = cssClass;
		}

	}

	/**
	 * Pages give their sorted children, and space descriptions give their space's top-level pages,
	 * which is how a space node leads into its page tree. Any other type gives null, which
	 * `recurseChildPages` treats as having no children.
	 */
	@SuppressWarnings("unchecked")
	private List getSortedChildren(ContentEntityObject ceo) {

		// get the sorted children

		// permission filter the children

		User user = AuthenticatedUserThreadLocal.getUser();

		if (ceo instanceof Page) {
			return permissionManager.getPermittedEntities(user, Permission.VIEW, ((Page)ceo).getSortedChildren());
		}

		else if (ceo instanceof SpaceDescription) {
			return permissionManager.getPermittedEntities(user, Permission.VIEW, pageManager.getTopLevelPages(((SpaceDescription)ceo).getSpace()));
		}

		return null;

	}

	/**
	 * @param config
	 * @param currentpage
	 * @param type
	 * @return classes to add to the element
	 */
	private String getClasses(Config config, ContentEntityObject currentpage, String type) {
		// Builds one class attribute. For example, type "child" on an on-path, root-level page
		// titled "Team Notes" yields ` class="child current page rootlevel title-Team_Notes"`.
		// "actual" is added when the page is the one being viewed.
		StringBuffer output = new StringBuffer();
		output.append(" class=\"");
		output.append(type);

		if (config.getSelves().contains(currentpage)) {
			output.append(" current");
		}

		if (config.getCssClass() != null) {
			output.append(" ");
			// The class comes straight from the macro parameter, so it is HTML-encoded before
			// going into the attribute.
			output.append(HtmlUtil.htmlEncode(config.getCssClass()));
		}

		// A null node stands for the dashboard root, which has no page or space flags.
		if (currentpage == null) {
			output.append(" dashboard");
		}

		else {

			if (currentpage.equals(config.getDestinationPage())) {
				output.append(" actual");
			}

			if (currentpage.isNew()) {
				output.append(" new");
			}

			if (currentpage instanceof Page) {
				output.append(" page");

				if (((Page)currentpage).isHomePage()) {
					output.append(" homepage");
				}

				if (((Page)currentpage).isRootLevel()) {
					output.append(" rootlevel");

					if (type.equals("child")) {
						output.append(" title-");
						// Every character outside letters, digits, underscore and hyphen becomes
						// an underscore, so "Q&A 2" becomes "Q_A_2" and stays a single class
						// token.
						output.append(currentpage.getDisplayTitle().replaceAll("[^_a-zA-Z0-9-]", "_"));
					}
				}
			}

			else if (currentpage instanceof SpaceDescription) {
				output.append(" space");

				if (((SpaceDescription)currentpage).isPersonalSpace()) {
					output.append(" personal");
				} else {
					output.append(" global");
				}

			}

		}

		output.append("\"");

		return output.toString();

	}

	/**
	 * @param config
	 * @param currentpage
	 * @param type
	 * @return html for the specific child, with the li left open
	 */
	private String getChildHtml(Config config, ContentEntityObject currentpage, String type) {
		// Opens the `<li>` and writes the link, leaving the `<li>` open so the caller can nest a
		// child list before closing it; every caller must append `</li>` itself.
		StringBuffer output = new StringBuffer();

		output.append("<li");

		output.append(" id=\"sc");
		output.append(currentpage.getIdAsString());
		output.append("\"");

		// Called twice with different types so the `<li>` and its `<a>` carry the same flags but
		// different leading class names.
		output.append(getClasses(config, currentpage, type));

		// add the view page link

		output.append("><a href=\"");
		output.append(bootstrapManager.getWebAppContextPath());
		output.append(currentpage.getUrlPath());
		output.append("\"");
		output.append(getClasses(config, currentpage, "link"));
		output.append(">");

		// add the page title

		output.append(HtmlUtil.htmlEncode(currentpage.getDisplayTitle()));

		// finish off

		output.append("</a>");

		return output.toString();

	}

	/**
	 * @param config
	 * @param currentpage
	 * @param depth
	 * @return li with as much as possible
	 */
	private String renderChild(Config config, ContentEntityObject currentpage, int depth) {
		StringBuffer output = new StringBuffer();

		output.append(getChildHtml(config, currentpage, "child"));

		// With the default `maxDepth` of 1, a child rendered at depth 1 gets no nested list, while
		// one at depth 0 is expanded one level.
		if (depth < config.getMaxDepth()) {
			output.append(recurseChildPages(config, currentpage, depth));
		}

		output.append("</li>\n");

		return output.toString();

	}

	/**
	 * @param parents
	 * @param page
	 */
	@SuppressWarnings("unchecked")
	private void recurseParentPages(List<ContentEntityObject> parents, Page page) {

		// add this page

		parents.add(page);

		// recurse the hierarchy

		if (page.getParent() != null) {
			// Pages are added nearest first, from the page itself up to the root; only membership
			// in the list is used later, not its order.
			recurseParentPages(parents, page.getParent());
		}

	}

	/**
	 * The `contains` check stops at a space already added, so a loop in parent-space metadata ends
	 * instead of recursing forever; a null space ends the chain.
	 */
	private void recurseParentSpaces(List<ContentEntityObject> parents, Space space) {

		// add this space

		if (space != null && !parents.contains(space.getDescription())) {

			parents.add(space.getDescription());

			// recurse the hierarchy

			if (MetadataManager.getInstance().hasParentSpace(space)) {
				recurseParentSpaces(parents, MetadataManager.getInstance().getParentSpace(space));
			}

		}

	}

	/**
	 * @param config
	 * @param currentpage
	 * @param depth
	 * @return html
	 */
	private String recurseChildPages(Config config, ContentEntityObject currentpage, int depth) {
		// Returns an empty string when there are no children or none are viewable, so no empty
		// `<ul>` is written.
		List children = getSortedChildren(currentpage);

		if (children != null && children.size() > 0) {

			List permitted = permissionManager.getPermittedEntities(getRemoteUser(), Permission.VIEW, children);

			if (permitted != null && permitted.size() > 0) {

				StringBuffer output = new StringBuffer();

				output.append("\n<ul");
				output.append(getClasses(config, currentpage, "children"));
				output.append(">\n");

				int newdepth = depth + 1; // assume we're counting all pages

				if (!config.isCountParentPages()) {
					// When `countParentPages` is false, levels above the viewed page cost no
					// depth. At depth 0 a non-viewed parent passes 0 to its children. Only once
					// the viewed page is reached, or depth is already above 0, does depth grow, so
					// `maxDepth` 1 shows the viewed page's children but not its grandchildren.
					newdepth = depth + (depth <= 0 && !currentpage.equals(config.getDestinationPage()) ? 0 : 1);
				}

				for (Iterator iterator = permitted.iterator(); iterator.hasNext();) {

					ContentEntityObject ceo = (ContentEntityObject)iterator.next();

					// Nodes on the path, or anywhere below the viewed page, go through
					// `renderChild` and may expand. Every other node is a sibling: it is written
					// as a closed, unexpanded item, and only when `showPageSiblings` is on.
					if (config.getSelves().contains(ceo) || (ceo instanceof Page && ((Page)ceo).getAncestors().contains(config.getDestinationPage()))) {

						// if it's in the desired hierarchy

						output.append(renderChild(config, ceo, newdepth));

					}

					else {

						// render it as a seperate branch

						if (config.isShowPageSiblings()) {
							output.append(getChildHtml(config, ceo, "sibling"));
							output.append("</li>\n");
						}

					}

				}

				output.append("</ul>\n");

				return output.toString();

			}

		}

		return "";

	}

	/**
	 * @param config
	 * @param currentspace
	 * @param depth
	 * @return html
	 */
	private String recurseChildSpaces(Config config, Space currentspace, int depth) {
		// Child keys from the metadata are kept in their given order, but only those present in
		// the permitted-space map from the space query survive.
		List children = MetadataManager.getInstance().getChildSpacekeys(currentspace);

		List<String> permittedChildren = new ArrayList<String>();

		if (children != null) {
			for (Iterator<String> iterator = children.iterator(); iterator.hasNext();) {
				String child = iterator.next();
				if (config.getPermittedSpaces().containsKey(child)) {
					permittedChildren.add(child);
				}
			}
		}

		// Space levels cost depth only when `countParentSpaces` is true; otherwise `maxDepth` is
		// spent entirely inside the destination space's page tree.
		int newdepth = depth + (config.isCountParentSpaces() ? 1 : 0);

		StringBuffer output = new StringBuffer();

		if (permittedChildren.size() != 0) {

			output.append("\n<ul");
			output.append(getClasses(config, currentspace == null ? null : currentspace.getDescription(), "children"));
			output.append(">\n");

			for (Iterator<String> iterator = permittedChildren.iterator(); iterator.hasNext();) {

				String spaceKey = iterator.next();

				Space space = config.getPermittedSpaces().get(spaceKey);

				if (space != null) {

					// The destination space is rendered through its description, whose children
					// are its top-level pages, so the tree continues from spaces into pages here.
					if (space.equals(config.getDestinationSpace())) { // it's the desired hierarchy

						output.append(renderChild(config, space.getDescription(), newdepth));

					} else { // render it as a separate branch

						// A space on the path above the destination is written and expanded even
						// when space siblings are hidden. The open and close conditions below must
						// stay identical, or the `<li>` tags will not balance.
						boolean onpath = config.getSelves().contains(space.getDescription());

						if (onpath || config.isShowSpaceSiblings()) {
							output.append(getChildHtml(config, space.getDescription(), "child"));

						}

						if (onpath) {
							output.append(recurseChildSpaces(config, space, newdepth));
						}

						if (onpath || config.isShowSpaceSiblings()) {
							output.append("</li>\n");
						}

					}

				}

			}

			output.append("</ul>\n");

		}

		else {

			// If the destination space itself has no permitted child spaces, it wraps itself in a
			// list so that its page tree still appears.
			if (currentspace != null && currentspace.equals(config.getDestinationSpace())) { // it's the desired hierarchy, but there's no others

				output.append("\n<ul");
				output.append(getClasses(config, currentspace.getDescription(), "children"));
				output.append(">\n");
				output.append(renderChild(config, currentspace.getDescription(), newdepth));
				output.append("</ul>\n");

			}

		}

		return output.toString();

	}

	/**
	 * @see com.atlassian.renderer.v2.macro.Macro#execute(java.util.Map, java.lang.String, RenderContext)
	 */
	@SuppressWarnings("unchecked")
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

		Config config = new Config();

		// Siblings are shown unless the parameter is literally "false" in any case; a missing
		// parameter leaves them on.
		config.setShowPageSiblings(!"false".equalsIgnoreCase((String)parameters.get("showPageSiblings"))); // show them by default
		config.setShowSpaceSiblings(!"false".equalsIgnoreCase((String)parameters.get("showSpaceSiblings"))); // show them by default

		// Counting parent levels is off unless the parameter is "true" in any case.
		config.setCountParentPages("true".equalsIgnoreCase((String)parameters.get("countParentPages")));
		config.setCountParentSpaces("true".equalsIgnoreCase((String)parameters.get("countParentSpaces")));

		// May be null, in which case `getClasses` adds no extra class.
		config.setCssClass((String)parameters.get("class"));

		// collect the current page, its ancestors and the spaces above it,
		// and get the ceo to default to

		List<ContentEntityObject> parents = new ArrayList<ContentEntityObject>();

		Space destinationSpace = null;

		ContentEntityObject self = null;

		// Outside a page context, `self` stays null and the selves list stays empty, so nothing is
		// marked "current" or "actual".
		if (renderContext instanceof PageContext) {

			self = ((PageContext)renderContext).getEntity();

			if (self instanceof Page) {
				recurseParentPages(parents, (Page)self);
			}

			// For space-bound content, the space chain is appended after any page ancestors, so
			// selves mixes pages and space descriptions.
			if (self instanceof SpaceContentEntityObject) {

				destinationSpace = ((SpaceContentEntityObject)self).getSpace();
				recurseParentSpaces(parents, destinationSpace);

			}

		}

		config.setDestinationPage(self);
		config.setDestinationSpace(destinationSpace);

		config.setSelves(parents);

		// get the maximum depth

		int maxDepth = 1;

		String depth = (String)parameters.get("depth");

		if (depth != null) {
			try {
				maxDepth = Integer.valueOf(depth);
			} catch (NumberFormatException e) {
				throw new MacroException("Invalid depth: " + e.getMessage());
			}
		}

		config.setMaxDepth(maxDepth);

		// get the start page

		ContentEntityObject startpage = getCEO(parameters, renderContext, "@self");

		StringBuffer output = new StringBuffer();

		// With `showRoot`, the root `<li>` is left open and closed at the end, and recursion
		// starts at depth 1, so the root counts as one level.
		boolean showRoot = "true".equalsIgnoreCase((String)parameters.get("showRoot"));

		// from a page

		if (startpage != null) {

			if (showRoot) {

				output.append("<ul");
				output.append(getClasses(config, startpage, "root"));
				output.append(">\n");

				output.append(getChildHtml(config, startpage, "root"));

			}

			// For example, `showRoot` with `maxDepth` 1 calls this with depth 1. The children then
			// get depth 2 and are not expanded. Without `showRoot` the call starts at depth 0.
			output.append(recurseChildPages(config, startpage, showRoot ? 1 : 0));

		}

		// from the dashboard

		else {

			// get the list of spaces to iterate through

			List permittedSpacesList = null;

			SpacesQuery.Builder queryBuilder = SpacesQuery.newQuery();
			queryBuilder.forUser(getRemoteUser());

			String type = (String)parameters.get("filter");

			// Both the plain and "@"-prefixed forms select a type; any other value, or none,
			// leaves the query unfiltered by type.
			if ("global".equalsIgnoreCase(type) || "@global".equalsIgnoreCase(type)) {

				queryBuilder.withSpaceType(SpaceType.GLOBAL);

			} else if ("personal".equalsIgnoreCase(type) || "@personal".equalsIgnoreCase(type)) {

				queryBuilder.withSpaceType(SpaceType.PERSONAL); // no need to ignore personal spaces - you won't see them if you don't have perms

			}

			ListBuilder permittedSpacesListBuilder = spaceManager.getSpaces(queryBuilder.build());

			// Fetches every available result as a single page, so all visible spaces are
			// considered.
			permittedSpacesList = permittedSpacesListBuilder.getPage(0, permittedSpacesListBuilder.getAvailableSize());

			// With no visible spaces the output stays empty, which also skips the closing tags
			// appended below.
			if (permittedSpacesList.size() != 0) {

				Map<String, Space> permittedSpaces = new HashMap<String, Space>();

				for (Iterator iterator = permittedSpacesList.iterator(); iterator.hasNext();) {
					Space space = (Space)iterator.next();
					permittedSpaces.put(space.getKey(), space);
				}

				config.setPermittedSpaces(permittedSpaces);

				if (showRoot) {

					output.append("<ul");
					output.append(getClasses(config, null, "root"));
					output.append(">\n");

					output.append("<li");
					output.append(getClasses(config, null, "root"));
					output.append("><a href=\"");
					output.append(bootstrapManager.getWebAppContextPath());
					output.append("/dashboard.action\"");
					output.append(getClasses(config, null, "link"));
					output.append(">");
					output.append(getText("dashboard.name"));
					output.append("</a>");

				}

				// A null current space asks the metadata for the top of the space hierarchy.
				output.append(recurseChildSpaces(config, null, showRoot ? 1 : 0));

			}

		}

		// Closes the li and ul opened for the root (none were when no space is permitted).
		if (showRoot && output.length() > 0) {
			output.append("</li>\n</ul>");
		}

		return output.toString();

	}

}
