package com.zaldaria.confluence.builder.pagetree;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Renders the page tree through the pagetree Velocity template. The root is a page, a space (its
 * description) or, for any other root object, the dashboard.
 */
public class PageTreeMacro extends BuilderMacro {
	
	//Root id used when the tree is rooted at the dashboard
	public static final String DASHBOARD = "@DASHBOARD@";

	private PermissionManager permissionManager;
	private BuilderPermissionManager builderPermissionManager;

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
     * Returns the quoted ids of the page's ancestors below the root, then the page itself, comma
     * separated, with the root left out. With root R and page C under B under R the result is
     * 'B','C'. If the root is never reached, the climb stops at the top-level page.
     */
    private String generatePreloadPages(ContentEntityObject page, ContentEntityObject rootpage) {
    	//Recursively climb the tree until the root page, building up a list of ancestors
    	
		if (page.equals(rootpage)) {
			return "";
		}
		else {
			StringBuffer output = new StringBuffer();
			if (page instanceof Page) {
				Page parent = ((Page) page).getParent();
				if (parent != null) {
					String parentStr = generatePreloadPages(parent, rootpage);
					// An empty result means the parent is the root, so no separator is added.
					if (parentStr.length() > 0) {
						output.append(parentStr);
						output.append(",");
					}
				}
			}
			else if (page instanceof BlogPost) {
				// Blog posts have no parent page. They sit under news, year, month and day groups
				// built from the last modification date in the default time zone. A post in space
				// DOC modified on 5 March 2009 gives
				// '@news-DOC','@newsY-DOC-2009','@newsM-DOC-2009-03','@newsD-DOC-2009-03-05', then
				// the post id.
				String spacekey = ((AbstractPage) page).getSpaceKey();
				Date date = page.getLastModificationDate();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				String year = String.valueOf(calendar.get(Calendar.YEAR));
				// Calendar months start at 0, hence the +1. Month and day are padded to two
				// digits.
				String month = String.valueOf(1 + calendar.get(Calendar.MONTH));
				if (month.length() < 2) month = "0" + month; 
				String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
				if (day.length() < 2) day = "0" + day;
				output.append("'@news-").append(spacekey).append("'");
				output.append(",'@newsY-").append(spacekey).append("-").append(year).append("'");
				output.append(",'@newsM-").append(spacekey).append("-").append(year).append("-").append(month).append("'");
				output.append(",'@newsD-").append(spacekey).append("-").append(year).append("-").append(month).append("-").append(day).append("',");
			}
			else if (page instanceof Comment) {
				// A comment is replaced by the content it belongs to, and the comment's own id is
				// not listed.
				return generatePreloadPages(((Comment) page).getPage(), rootpage);
			}
			output.append("'");
			output.append(page.getIdAsString());
			output.append("'");
			return output.toString();
		}
    }

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		
    	//Get the root page
		ContentEntityObject rootpage = getCEO(parameters, renderContext, "@space");
		
		//Get current page, if any
		ContentEntityObject self = null;
		if (renderContext instanceof PageContext) {
			self = ((PageContext) renderContext).getEntity();
		}
		
		//Retrieve all parameters from the macro, or their defaults if not supplied.
		
		//Ancestors of the current page, up to the root, are preloaded
		String preloadpages = null;
		// Stays null when there is no current page or the current page is the root.
		if (self != null && !self.equals(rootpage)) preloadpages = generatePreloadPages(self, rootpage);
		
		//Get whether root is shown or not: defaults to true
		boolean showRoot = ! "false".equalsIgnoreCase((String) parameters.get("showRoot"));
			
		//Get any initialDepth, applied to current page
		String initialDepth = (String) parameters.get("initialDepth");
		// initialDepth only trims an existing preload list. Otherwise it is ignored, even when it
		// is not a number.
		if (initialDepth != null && preloadpages != null && preloadpages.length() > 0) {
			try {
				int iDepth = Integer.valueOf(initialDepth);
				
				//The root counts towards the depth, so drop one level when it is not shown
				if (!showRoot) iDepth--;
				String[] preload = preloadpages.split(", *");
				// Keeps the first iDepth-1 entries. With initialDepth 3, the root shown and
				// 'A','B','C','D' preloaded, 'A','B' remain. A list no longer than iDepth, or an
				// iDepth of zero or less, is left whole. initialDepth 1 with the root shown and
				// more than one entry empties the list.
				if (preload.length > iDepth && iDepth > 0) {
					iDepth--;
					StringBuffer preloadBuffer = new StringBuffer();
					for (int i=0; i<iDepth; i++) {
						if (preloadBuffer.length() > 0) preloadBuffer.append(",");
						preloadBuffer.append(preload[i]);
					}
					preloadpages = preloadBuffer.toString();
				}
			}
			catch (NumberFormatException e) {
				// A non-numeric initialDepth fails the whole macro rather than falling back to a
				// default.
				throw new MacroException("Invalid initialDepth: " + initialDepth);
			}
		}
			    
		//Get attributes related to the root page
        String rootpageId, title, type, tooltip, urlpath;
		// Each root branch below must assign all of these.
		boolean editPermission, createPermission, administerPermission;

		//Get the current user
    	User user = AuthenticatedUserThreadLocal.getUser();
    	
    	//If root is a page...
		if (rootpage instanceof Page) {
			rootpageId = rootpage.getIdAsString();
			title = GeneralUtil.escapeForJavascript(rootpage.getTitle());
			type = ((Page) rootpage).isHomePage() ? "homepage" : "page";
			tooltip = GeneralUtil.escapeForJavascript("Modified by '" + rootpage.getLastModifierName() + "' on " + rootpage.getLastModificationDate());
			urlpath = bootstrapManager.getWebAppContextPath() + rootpage.getUrlPath();
			editPermission = permissionManager.hasPermission(user, Permission.EDIT, rootpage);
			createPermission = permissionManager.hasCreatePermission(user, ((Page)rootpage).getSpace(), Page.class);
			// Administer rights are only offered for space and dashboard roots.
			administerPermission = false;
		}
		//The root is a space
		else if (rootpage instanceof SpaceDescription) {
			Space space = ((SpaceDescription) rootpage).getSpace();
			// A space root is identified by its key rather than a numeric id.
			rootpageId = space.getKey();
			title = GeneralUtil.escapeForJavascript(space.getName());
			type = "space";
			tooltip = GeneralUtil.escapeForJavascript("Modified by '" + rootpage.getLastModifierName() + "' on " + rootpage.getLastModificationDate());
			urlpath = bootstrapManager.getWebAppContextPath() + "/display/" + space.getKey();
			editPermission = permissionManager.hasPermission(user, Permission.EDIT, space);
			createPermission = permissionManager.hasCreatePermission(user, space, Page.class);
			administerPermission = permissionManager.hasPermission(user, Permission.ADMINISTER, space);
		}
		//The root is the dashboard
		else {
			// Nothing can be edited or created at the dashboard root.
			rootpageId = DASHBOARD;
			title = getText("dashboard.name");
			type = "dashboard";
			Settings settings = settingsManager.getGlobalSettings();
			tooltip = GeneralUtil.escapeForJavascript(settings.getSiteTitle());
			urlpath = bootstrapManager.getWebAppContextPath() + "/dashboard.action";
			//In the dashboard variant, the space of the current page is preloaded too
			if (self instanceof SpaceContentEntityObject) {
				// This is added after the initialDepth trimming, so the current space is always
				// preloaded and does not count toward the depth.
				String spacePreload = "'" + ((SpaceContentEntityObject) self).getSpaceKey() + "'";
				preloadpages = (preloadpages == null || preloadpages.length() == 0) ? spacePreload : spacePreload + "," + preloadpages;
			}
			editPermission = false;
			createPermission = false;
			// At the dashboard, administer means Confluence-wide administrator rights, not space
			// rights.
			administerPermission = builderPermissionManager.isConfluenceAdministrator(user);
		}
			
		//Get "target" parameter: defaults to "_self"
		String target = (String) parameters.get("target");
		if (target == null) target = "_self";
		
		//Get whether icons are to be shown: defaults to true
		boolean showIcons = !"false".equalsIgnoreCase((String) parameters.get("showIcons"));
			        
        //Get selection mode: defaults to "node"
		String selectionMode = (String) parameters.get("selectionMode");
		if (selectionMode == null) selectionMode = "node";
		
        //Get the auto-collapse mode: defaults to "false"
		boolean autoCollapse = "true".equalsIgnoreCase((String) parameters.get("autoCollapse"));
		
        //Get the indent mode: defaults to "true"
		boolean indent = ! "false".equalsIgnoreCase((String) parameters.get("indent"));
		
        //Get the branch style
		String branchStyle = (String) parameters.get("branchStyle");
		
		//Get icon style: defaults to "computer"
		String iconStyle = (String) parameters.get("iconStyle");
		if (iconStyle == null) iconStyle = "computer";
		
		//Get any CSS class used to alter the display style
		String className = (String) parameters.get("class");
		 
		//Whether clicking the title opens the page: defaults to "true"
		boolean openpage = !("false".equalsIgnoreCase((String) parameters.get("openpage"))
				|| "false".equalsIgnoreCase((String) parameters.get("openPage")));
		
		//Optional name of the tree
		String treename = (String) parameters.get("treename");
		
		//Whether drag and drop of pages is allowed: defaults to "false"
		boolean allowdrag = 
			"true".equalsIgnoreCase((String) parameters.get("allowdrag")) ||
			"true".equalsIgnoreCase((String) parameters.get("allowDrag"));
		
		//Whether tool-tips are to be shown in the page tree: defaults to "false"
		boolean titletip = 
			"true".equalsIgnoreCase((String) parameters.get("titletip")) ||
			"true".equalsIgnoreCase((String) parameters.get("titleTip"));
		
		//The sort method: defaults to "id"
		String sort = (String) parameters.get("sort");
		if (sort == null) sort = "id";
		
		//Whether to reverse the sort order: defaults to false
		boolean reverse = "true".equalsIgnoreCase((String) parameters.get("reverse"));
				
        //Now put them in a map, for Velocity
        Map velocityContext = MacroUtils.defaultVelocityContext();
        velocityContext.put("contextPath", bootstrapManager.getWebAppContextPath());
        // May be null or empty when nothing is preloaded.
        velocityContext.put("preloadpages", preloadpages);
        velocityContext.put("rootpage", rootpageId); 
        velocityContext.put("title", title); 
        velocityContext.put("type", type); 
        velocityContext.put("tooltip", tooltip); 
        velocityContext.put("urlpath", urlpath); 
        // Unset optional values stay null after escaping, so the template sees them as absent.
        velocityContext.put("target", escapeParameter(target));
        // Booleans reach the template as the strings "true" and "false".
        velocityContext.put("showIcons", showIcons ? "true" : "false");
        velocityContext.put("selectionMode", escapeParameter(selectionMode));
        velocityContext.put("autoCollapse", autoCollapse ? "true" : "false");
        velocityContext.put("indent", indent ? "true" : "false");
        velocityContext.put("showRoot", showRoot  ? "true" : "false");
        velocityContext.put("branchStyle", escapeParameter(branchStyle));
        velocityContext.put("iconStyle", escapeParameter(iconStyle));
        velocityContext.put("iconpath", BuilderUtils.getIconPath());
        velocityContext.put("className", escapeParameter(className));
        velocityContext.put("openpage", openpage  ? "true" : "false");
        velocityContext.put("treename", escapeParameter(treename));
        velocityContext.put("allowdrag", allowdrag ? "true" : "false");
        velocityContext.put("editPermission", editPermission ? "true" : "false");
        velocityContext.put("createPermission", createPermission ? "true" : "false");
        velocityContext.put("administerPermission", administerPermission ? "true" : "false");
        velocityContext.put("titletip", titletip ? "true" : "false");
        velocityContext.put("sort", escapeParameter(sort));
        velocityContext.put("reverse", reverse ? "true" : "false");
        

        return VelocityUtils.getRenderedTemplate("/templates/builder/pagetree/pagetree.vm", velocityContext);		
	}

	private static String escapeParameter(String value) {
		return value == null ? null : GeneralUtil.escapeForJavascript(value);
	}

	public void setBuilderPermissionManager(
			BuilderPermissionManager builderPermissionManager) {
		this.builderPermissionManager = builderPermissionManager;
	}

	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}
	
}
