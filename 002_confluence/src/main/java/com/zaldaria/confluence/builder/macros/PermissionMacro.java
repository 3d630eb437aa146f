/*
 * Abstract block-macro base that answers permission and environment questions for the current user
 * while a page renders, and builds the URLs that menu macros link to. Each check first looks in
 * the render context's cache under a key scoped to the site, the space or the content, then asks
 * the injected Confluence managers only on a miss, and stores the answer for later macros in the
 * same render. Most checks return false outright when the render context is not a PageContext. The
 * URL helpers read the space key, entity and servlet request from the render context and merge
 * query strings by parameter name.
 */
package com.zaldaria.confluence.builder.macros;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.substitution.SubstitutorFactory;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.mail.MailAccountManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.user.User;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * A base class for macros that check the current user's permissions, caching the results in the render context.
 */
public abstract class PermissionMacro extends FlagCheckMacro{

	/**
	 * Single render mode shared by every instance and subclass, handed out by getBodyRenderMode
	 * for the macro body.
	 */
	private static final RenderMode RENDER_MODE = RenderMode.suppress(256L);
		
	/**
	 * Each of these names is the base of a cache key that getContentCacheKey, getSpaceCacheKey or
	 * getSiteCacheKey extends with scope parts, so the same name can hold different answers for
	 * different spaces, entities or users.
	 */
	final protected static String HAS_EXPORT_PERMISSION = "zaldaria-builder.menulink.hasExportPermission";
	
	final protected static String HAS_MAIL_ACCOUNTS = "zaldaria-builder.menulink.hasMailAccounts";
	
	final protected static String HAS_MAIL_SERVERS = "zaldaria-builder.menulink.hasMailServers";

	final protected static String CAN_CREATE_LABEL = "zaldaria-builder.menulink.canCreateLabel";
	
	final protected static String CAN_CREATE_PAGE = "zaldaria-builder.menulink.canCreatePage";

	final protected static String CAN_ATTACH_FILE = "zaldaria-builder.menulink.canAttachFile";

	final protected static String CAN_CREATE_BLOGPOST = "zaldaria-builder.menulink.canCreateBlogPost";
	
	final protected static String CAN_CREATE_SPACE = "zaldaria-builder.menulink.canCreateSpace";

	final protected static String CAN_CREATE_COMMENT = "zaldaria-builder.menulink.canCreateComment";

	final protected static String CAN_USE_CONFLUENCE = "zaldaria-builder.menulink.canUseConfluence";

	final protected static String CAN_EDIT_PAGE = "zaldaria-builder.menulink.canEditPage";

	final protected static String CAN_VIEW_SPACE = "zaldaria-builder.menulink.canViewSpace";

	final protected static String CAN_REMOVE_PAGE = "zaldaria-builder.menulink.canRemovePage";

	final protected static String IS_DENY_PUBLIC_SIGNUP = "zaldaria-builder.menulink.isDenyPublicSignup";
	
	final protected static String IS_SPACE_ADMIN = "zaldaria-builder.menulink.isSpaceAdmin";

	final protected static String IS_ADMIN = "zaldaria-builder.menulink.isAdmin";

	final protected static String PAGE_ID = "zaldaria-builder.menulink.pageId";

	/**
	 * Unlike the cache names above, ENTITY and SPACE_KEY are the render context parameter names
	 * that entity() and spaceKey() read directly.
	 */
	final protected static String ENTITY = "zaldaria-builder.menulink.entity";

	final protected static String SPACE = "zaldaria-builder.menulink.space";
	
	final protected static String SPACE_KEY = "zaldaria-builder.menulink.spacekey";
	
	final protected static String MENU_SHOWICONS = "zaldaria-builder.menulink.menu_showIcons";

	final protected static String MENU_LAZY = "zaldaria-builder.menulink.menu_lazy";

	final protected static String CURRENT_URL = "zaldaria-builder.menulink.currentURL";

	final protected static String HOMEPAGE = "zaldaria-builder.menulink.homepage";

	/**
	 * Formatters are static, so one instance of each is shared by every macro instance and
	 * subclass.
	 */
	final protected static SimpleDateFormat DATE = new SimpleDateFormat("dd MMM yyyy");

	final protected static SimpleDateFormat SORTABLE_DATE = new SimpleDateFormat("yyyy MMM dd");

	final protected static SimpleDateFormat SHORT_DATE = new SimpleDateFormat("yy MM dd");
	
	final protected static SimpleDateFormat TIME = new SimpleDateFormat("HH:mm");

	/**
	 * Dependencies are filled in through the setters at the end of the class; until a setter runs,
	 * its field is null and any check that calls it throws NullPointerException.
	 */
	protected PermissionManager permissionManager;

	protected SpacePermissionManager spacePermissionManager;
	
	protected MailAccountManager mailAccountManager;
	
	protected LabelManager labelManager;
	
	protected NotificationManager notificationManager;
	
	protected MailServerManager mailServerManager;
	
	protected PluginAccessor pluginAccessor;

	protected LayoutManager layoutManager;
	
	protected SubstitutorFactory substitutorFactory;
	
	protected BuilderPermissionManager builderPermissionManager; 
	
	/**
	 * Injected dependency used only by isAdmin.
	 */
	public void setBuilderPermissionManager(BuilderPermissionManager builderPermissionManager) {
		this.builderPermissionManager = builderPermissionManager;
	}

	/**
	 * Not inline and with a body: the macro renders as a block that wraps content.
	 */
	@Override
	public boolean isInline() {
		return false;
	}

	@Override
	public boolean hasBody() {
		return true;
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RENDER_MODE;
	}

	/**
	 * Generate a key that caches the right data for the right content page.  Cache using the key, space key, entity id and user.
	 */
	private String getContentCacheKey(final String key, final RenderContext renderContext, final User user) {
		// Example: key "k", space key "ds", entity id 123 and user "bob" give "k-ds-123-bob"; with
		// no entity and no user it is "k-ds". A null space key is appended by StringBuffer as the
		// text "null".
		final StringBuffer output = new StringBuffer(key);
		output.append("-");
		output.append(spaceKey(renderContext));
		if (entity(renderContext) != null) {
			output.append("-");
			output.append(entity(renderContext).getIdAsString());
		}
		if (user != null) {
			output.append("-");
			output.append(user.getName());
		}
		return output.toString();
	}
	
	/**
	 * Callers treat a null result as "not computed yet" and compute and store the value
	 * themselves.
	 */
	protected Object getContentData(final String key, final RenderContext renderContext, final User user ) {
		return BuilderUtils.getBuilderData(renderContext, getContentCacheKey(key, renderContext, user));
	}
	
	protected void setContentData(final String key, final Object value, final RenderContext renderContext, final User user) {
		BuilderUtils.setBuilderData(renderContext, getContentCacheKey(key, renderContext, user), value);
	}
	
	/**
	 * Generate a key that caches the right data for the right space.  Cache using the key, space key and user.
	 */
	private String getSpaceCacheKey(final String key, final RenderContext renderContext, final User user) {
		// Example: key "k", space key "ds" and user "bob" give "k-ds-bob", so the answer is shared
		// by all content in that space for that user.
		final StringBuffer output = new StringBuffer(key);
		output.append("-");
		output.append(spaceKey(renderContext));
		if (user != null) {
			output.append("-");
			output.append(user.getName());
		}
		return output.toString();
	}
	
	protected Object getSpaceData(final String key, final RenderContext renderContext, final User user ) {
		return BuilderUtils.getBuilderData(renderContext, getSpaceCacheKey(key, renderContext, user));
	}

	protected void setSpaceData(final String key, final Object value, final RenderContext renderContext, final User user) {
		BuilderUtils.setBuilderData(renderContext, getSpaceCacheKey(key, renderContext, user), value);
	}
	
	/**
	 * Generate a key that caches the right data for the right site.  Cache using the key and user.
	 */
	private String getSiteCacheKey(final String key, final RenderContext renderContext, final User user) {
		// Example: key "k" and user "bob" give "k-bob"; with a null user it is just "k", shared by
		// everyone in this render context.
		final StringBuffer output = new StringBuffer(key);
		if (user != null) {
			output.append("-");
			output.append(user.getName());
		}
		return output.toString();
	}
	
	protected Object getSiteData(final String key, final RenderContext renderContext, final User user ) {
		return BuilderUtils.getBuilderData(renderContext, getSiteCacheKey(key, renderContext, user));
	}
	
	protected void setSiteData(final String key, final Object value, final RenderContext renderContext, final User user) {
		BuilderUtils.setBuilderData(renderContext, getSiteCacheKey(key, renderContext, user), value);
	}
	
	/**
	 * Determine from the context if the current space has any mail accounts
	 */
	protected boolean hasMailAccounts(final RenderContext renderContext) {
		// Cached per space with a null user, so every user in the render sees the same answer;
		// outside a PageContext the answer is false.
		Boolean permission = (Boolean) getSpaceData(HAS_MAIL_ACCOUNTS, renderContext, null );
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				final Space space = space(renderContext);
				final List accounts = mailAccountManager.getMailAccounts(space);
				permission = Boolean.valueOf(accounts.size() > 0);
			} else {
				permission = Boolean.FALSE;				
			}
			setSpaceData(HAS_MAIL_ACCOUNTS, permission, renderContext, null);
		}
		return permission.booleanValue();
	}

	/**
	 * Determine if any mail servers are configured for the site
	 */
	protected boolean hasMailServers(final RenderContext renderContext) {
		// Looks servers up through the static MailFactory. A MailException yields false, and that
		// false is cached like any other result, so the lookup is not repeated for this render
		// context.
		Boolean permission = (Boolean) getSiteData(HAS_MAIL_SERVERS, renderContext, null );
		if (permission == null) {
			try {
				final List servers = MailFactory.getServerManager().getServerNames();
				permission = Boolean.valueOf(servers != null && servers.size() > 0);
			} catch(final MailException ex) {
				permission = Boolean.FALSE;
			}
			setSiteData(HAS_MAIL_SERVERS, permission, renderContext, null);
		}
		return permission.booleanValue();
	}

	/**
	 * Determine from the context if the current user has export permission
	 */
	protected boolean hasExportPermission(final RenderContext renderContext) {
		// Each one-argument check delegates to its two-argument form with getRemoteUser(), so the
		// answer is cached under that user's name.
		return hasExportPermission(renderContext, getRemoteUser());
	}
	
	/**
	 * Determine from the context if the current user has export permission
	 */
	protected boolean hasExportPermission(final RenderContext renderContext, final User user) {
		// Only a Page or a SpaceDescription entity can yield true; any other entity type, or no
		// entity, gives false. The result is cached per content and user.
		Boolean permission = (Boolean) getContentData(HAS_EXPORT_PERMISSION, renderContext, user );
		if (permission == null) {
			boolean bPermission = false;
			if (renderContext instanceof PageContext) {
				final ContentEntityObject entity = entity(renderContext);
				if (entity instanceof Page) {
					bPermission = (permissionManager.hasPermission(user, Permission.EXPORT, entity));
				}
				if (entity instanceof SpaceDescription) {
					bPermission = (permissionManager.hasPermission(user, Permission.EXPORT, entity));
				}
			}
			permission = Boolean.valueOf(bPermission);
			setContentData(HAS_EXPORT_PERMISSION, permission, renderContext, user);
		}
		return permission.booleanValue();
	}
	
	protected boolean canCreatePage(final RenderContext renderContext) {
		return canCreatePage(renderContext, getRemoteUser());
	}
	
	protected boolean canCreatePage(final RenderContext renderContext, final User user) {
		// Cached at space scope per user, so every page of one space shares the answer;
		// hasCreatePermission's boolean is autoboxed into permission.
		Boolean permission = (Boolean) getSpaceData(CAN_CREATE_PAGE, renderContext, user );
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				permission = permissionManager.hasCreatePermission(user, space(renderContext), Page.class);
			} else {
				permission = Boolean.FALSE;				
			}
			setSpaceData(CAN_CREATE_PAGE, permission, renderContext, user);
		}
		return permission.booleanValue();
	}

	protected boolean canCreateLabel(final RenderContext renderContext) {
		return canCreateLabel(renderContext, getRemoteUser());
	}
	
	protected boolean canCreateLabel(final RenderContext renderContext, final User user) {
		Boolean permission = (Boolean) getSpaceData(CAN_CREATE_LABEL, renderContext, user );
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				permission = permissionManager.hasCreatePermission(user, space(renderContext), Label.class);
			} else {
				permission = Boolean.FALSE;				
			}
			setSpaceData(CAN_CREATE_LABEL, permission, renderContext, user);
		}
		return permission.booleanValue();
	}

	protected boolean canCreateBlogPost(final RenderContext renderContext) {
		return canCreateBlogPost(renderContext, getRemoteUser());
	}
	
	protected boolean canCreateBlogPost(final RenderContext renderContext, final User user) {
		Boolean permission = (Boolean) getSpaceData(CAN_CREATE_BLOGPOST, renderContext, user );
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				permission = Boolean.valueOf(permissionManager.hasCreatePermission(user, space(renderContext), BlogPost.class));
			} else {
				permission = Boolean.FALSE;				
			}
			setSpaceData(CAN_CREATE_BLOGPOST, permission, renderContext, user);
		}
		return permission.booleanValue();
	}
	
	protected boolean canCreateSpace(final RenderContext renderContext) {
		return canCreateSpace(renderContext, getRemoteUser());
	}
	
	protected boolean canCreateSpace(final RenderContext renderContext, final User user) {
		Boolean permission = (Boolean) getSiteData(CAN_CREATE_SPACE, renderContext, user );
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				// Asks against the whole application rather than a space, so the answer is cached
				// at site scope per user.
				permission = permissionManager.hasCreatePermission(user, PermissionManager.TARGET_APPLICATION, Space.class);
			} else {
				permission = Boolean.FALSE;				
			}
			setSiteData(CAN_CREATE_SPACE, permission, renderContext, user);
		}
		return permission.booleanValue();
	}

	protected boolean canCreateComment(final RenderContext renderContext) {
		return canCreateComment(renderContext, getRemoteUser());
	}

	protected boolean canCreateComment(final RenderContext renderContext, final User user) {
		Boolean permission = (Boolean) getContentData(CAN_CREATE_COMMENT, renderContext, user );
		if (permission == null) {
			// The space is looked up before the PageContext test; a missing space or a non-page
			// context gives false. Although the question is about the space, the result is cached
			// per content and user.
			final Space space = space(renderContext);
			if (space == null || !(renderContext instanceof PageContext)) {
				permission = Boolean.FALSE;				
			} else {
				permission = Boolean.valueOf(permissionManager.hasCreatePermission(user, space, Comment.class));
			}
			setContentData(CAN_CREATE_COMMENT, permission, renderContext, user);
		}
		return permission.booleanValue();
	}
	
	protected boolean canUseConfluence(final RenderContext renderContext) {
		return canUseConfluence(renderContext, getRemoteUser());
	}
	
	protected boolean canUseConfluence(final RenderContext renderContext, final User user) {
		Boolean permission = (Boolean) getSiteData(CAN_USE_CONFLUENCE, renderContext, user );
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				// A null space makes this a check of the global "USECONFLUENCE" permission rather
				// than a space permission.
				permission = Boolean.valueOf(spacePermissionManager.hasPermission("USECONFLUENCE", null, user));
			} else {
				permission = Boolean.FALSE;				
			}
			setSiteData(CAN_USE_CONFLUENCE, permission, renderContext, user);
		}
		return permission.booleanValue();
	}
	
	protected boolean canViewSpace(final RenderContext renderContext) {
		return canViewSpace(renderContext, getRemoteUser());
	}
	
	protected boolean canViewSpace(final RenderContext renderContext, final User user) {
		Boolean permission = (Boolean) getSpaceData(CAN_VIEW_SPACE, renderContext, user );
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				permission = Boolean.valueOf(permissionManager.hasPermission(user, Permission.VIEW, space(renderContext)));
			} else {
				permission = Boolean.FALSE;				
			}
			setSpaceData(CAN_VIEW_SPACE, permission, renderContext, user);
		}
		return permission.booleanValue();
	}
	

	protected boolean canEditPage(final RenderContext renderContext) {
		return canEditPage(renderContext, getRemoteUser());
	}
	
	protected boolean canEditPage(final RenderContext renderContext, final User user) {
		Boolean permission = (Boolean) getContentData(CAN_EDIT_PAGE, renderContext, user );
		if (permission == null) {
			// Only Page and BlogPost entities are checked; any other entity type, or none, leaves
			// the answer false.
			boolean bPermission = false;
			if (renderContext instanceof PageContext) {
				final ContentEntityObject entity = entity(renderContext);
				if (entity instanceof Page) {
					bPermission = permissionManager.hasPermission(user, Permission.EDIT, entity);
				}
				if (entity instanceof BlogPost) {
					bPermission = permissionManager.hasPermission(user, Permission.EDIT, entity);
				}
			}
			permission = Boolean.valueOf(bPermission);
			setContentData(CAN_EDIT_PAGE, permission, renderContext, user);
		}
		return permission.booleanValue();
	}
	
	protected boolean canAttachFile(final RenderContext renderContext) {
		return canAttachFile(renderContext, getRemoteUser());
	}
	
	protected boolean canAttachFile(final RenderContext renderContext, final User user) {
		Boolean permission = (Boolean) getContentData(CAN_ATTACH_FILE, renderContext, user );
		if (permission == null) {
			boolean bPermission = false;
			if (renderContext instanceof PageContext) {
				final ContentEntityObject entity = entity(renderContext);
				// Uses the space that owns the entity itself, not the one named by the render
				// context's space key.
				if (entity instanceof SpaceContentEntityObject) {
					bPermission = spacePermissionManager.hasPermission("CREATEATTACHMENT", ((SpaceContentEntityObject)entity).getSpace(), user);
				}
			}
			permission = Boolean.valueOf(bPermission);
			setContentData(CAN_ATTACH_FILE, permission, renderContext, user);
		}
		return permission.booleanValue();
	}

	protected boolean canRemovePage(final RenderContext renderContext) {
		return canRemovePage(renderContext, getRemoteUser());
	}
	
	protected boolean canRemovePage(final RenderContext renderContext, final User user) {
		Boolean permission = (Boolean) getContentData(CAN_REMOVE_PAGE, renderContext, user );
		if (permission == null) {
			boolean bPermission = false;
			if (renderContext instanceof PageContext) {
				final ContentEntityObject entity = entity(renderContext);
				// No entity type test here: in a PageContext whatever entity the context holds is
				// passed to the permission manager.
				bPermission = permissionManager.hasPermission(user, Permission.REMOVE, entity);
			}
			permission = Boolean.valueOf(bPermission);
			setContentData(CAN_REMOVE_PAGE, permission, renderContext, user);
		}
		return permission.booleanValue();
	}
	
	protected boolean isSpaceAdmin(final RenderContext renderContext) {
		return isSpaceAdmin(renderContext, getRemoteUser());
	}
	
	protected boolean isSpaceAdmin(final RenderContext renderContext, final User user) {
		Boolean permission = (Boolean) getSpaceData(IS_SPACE_ADMIN, renderContext, user );
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				permission = Boolean.valueOf(permissionManager.hasPermission(user, Permission.ADMINISTER, space(renderContext)));
			} else {
				permission = Boolean.FALSE;				
			}
			setSpaceData(IS_SPACE_ADMIN, permission, renderContext, user);
		}
		return permission.booleanValue();
	}
	
	protected boolean isAdmin(final RenderContext renderContext) {
		return isAdmin(renderContext, getRemoteUser());
	}
	
	protected boolean isAdmin(final RenderContext renderContext, final User user) {
		Boolean permission = (Boolean) getSiteData(IS_ADMIN, renderContext, user );
		if (permission == null) {
			// Unlike the other checks, this one does not require a PageContext; it is computed in
			// any render context and cached site-wide per user.
			permission = builderPermissionManager.isConfluenceAdministrator(user);
			setSiteData(IS_ADMIN, permission, renderContext, user);
		}
		return permission.booleanValue();
	}
	
	protected boolean isDenyPublicSignup(final RenderContext renderContext) {
		Boolean permission = (Boolean) getSiteData(IS_DENY_PUBLIC_SIGNUP, renderContext, null );
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				// Global settings apply to all users, so the answer is cached at site scope with a
				// null user.
				final Settings settings = settingsManager.getGlobalSettings();
				permission = Boolean.valueOf(settings.isDenyPublicSignup());
			} else {
				permission = Boolean.FALSE;				
			}
			setSiteData(IS_DENY_PUBLIC_SIGNUP, permission, renderContext, null);
		}
		return permission.booleanValue();
	}

	protected String contextPath() {
		return bootstrapManager.getWebAppContextPath();
	}

	/**
	 * Read straight from the render context on every call and never cached; returns null when the
	 * parameter is absent.
	 */
	protected String spaceKey(final RenderContext renderContext) {
		return (String) renderContext.getParam(SPACE_KEY);
	}
	
	protected ContentEntityObject entity(final RenderContext renderContext) {
		return (ContentEntityObject) renderContext.getParam(ENTITY);
	}
	
	protected Space space(final RenderContext renderContext) {
		// Cached at space scope with a null user. With no space key nothing is looked up or stored
		// and null is returned. If the lookup finds no space, null is stored, which reads back as
		// a miss, so the lookup runs again next time.
		Space space = (Space) getSpaceData(SPACE, renderContext, null );
		if (space == null) {
			final String spaceKey = spaceKey(renderContext);
			if (spaceKey != null) {
				space = spaceManager.getSpace(spaceKey);
				setSpaceData(SPACE, space, renderContext, null);
			}
		}
		return space;
	}

	/**
	 * Returns null when the render context carries no entity.
	 */
	protected String pageId(final RenderContext renderContext) {
		final ContentEntityObject entity = entity(renderContext);
		if (entity != null) {
			return entity.getIdAsString();
		}
		return null;
	}
	
	protected String homepage(final RenderContext renderContext) {
		// Resolution order: a space key gives the space's display URL; otherwise the user's
		// homepage property is used, then the site homepage when that is missing or
		// "siteHomepage", then the dashboard when still missing or "dashboard". Example: context
		// path "/wiki", property "profile", user "bob" gives
		// "/wiki/users/viewuserprofile.action?username=bob". Any other value v gives
		// "/wiki/display/v".
		String homepage = (String) getContentData(HOMEPAGE, renderContext, null );		
		if (homepage == null) {
			final String spaceKey = spaceKey(renderContext);
			if (spaceKey != null) {
				homepage = contextPath() + "/display/" + spaceKey;
			} else {
				User user = getRemoteUser();
				final Settings settings = settingsManager.getGlobalSettings();
				String username = null;
				if (user != null) {
					homepage = userAccessor.getPropertySet(user).getString("confluence.user.site.homepage");
					username = user.getName();
				}
				if (homepage == null || "siteHomepage".equalsIgnoreCase(homepage)) {
					homepage = settings.getSiteHomePage();
				}
				if (homepage == null || "dashboard".equalsIgnoreCase(homepage)) {
					homepage = contextPath() + "/dashboard.action";
				} else if ("profile".equalsIgnoreCase(homepage) && username != null) {
					username = GeneralUtil.doubleUrlEncode(username);
					homepage = contextPath() + "/users/viewuserprofile.action?username=" + username;
				} else {
					homepage = contextPath() + "/display/" + homepage;
				}
			}
			setContentData(HOMEPAGE, homepage, renderContext, null);
		}
		return homepage;
	}
	
	/**
	 * Delegates with no names to remove.
	 */
	protected String combineQueryString(final String url, final String add) {
		return combineQueryString(url, add, null);
	}
	
	/**
	 * Parameters are merged by name: first the URL's items, then add, then remove. A name in add
	 * replaces the same name from the URL, and remove drops a name whatever its value. For
	 * example, "/x?a=1&amp;b=2#top" with add "b=3" gives "/x?", then "a=1" and "b=3" joined by
	 * "&amp;", then "#top". Items come out in HashMap order, not their original order.
	 */
	protected String combineQueryString(final String url, String add, final String remove) {
		final StringBuffer output = new StringBuffer();
		// qp is the index just after the first "?", or 0 when there is none, so qp > 0 means the
		// URL already has a query.
		final int qp = url.indexOf("?") + 1;
		if (qp > 0) {
			final HashMap query = new HashMap();
			String requestString = url.substring(qp);
			String anchor = null;
			// The URL's anchor is cut off before splitting so it is not mistaken for part of the
			// last parameter, and it is added back at the end.
			if (requestString.indexOf("#") > -1) {
				final int i = requestString.indexOf("#");
				anchor = requestString.substring(i);
				requestString = requestString.substring(0, i);
			}
			// Items may be separated by "&amp;" or by "&"; both split the same way. The output is
			// always joined with "&amp;".
			final String[] requests = requestString.replaceAll("&amp;", "&").split("&");
			for (int i=0; i<requests.length; i++) {
				final String request = requests[i];
				// Items are keyed by name, so a repeated name in the URL keeps only its last item.
				query.put(getParamName(request), request);
			}
			if (add != null && add.length() > 0) {
				// An anchor in add replaces any anchor taken from the URL.
				if (add.indexOf("#") > -1) {
					final int i = add.indexOf("#");
					anchor = add.substring(i);
					add = add.substring(0, i);
				}
				final String[] addRequests = add.replaceAll("&amp;", "&").split("&");
				for (int i=0; i<addRequests.length; i++) {
					final String request = addRequests[i];
					query.put(getParamName(request), request);
				}
			}
			// Only names matter here: remove "b=5" drops parameter b whatever its value.
			if (remove != null) {
				final String[] removeRequests = remove.replaceAll("&amp;", "&").split("&");
				for (int i=0; i<removeRequests.length; i++) {
					query.remove(getParamName(removeRequests[i]));
				}
			}
			// Everything up to and including the "?" is kept verbatim before the merged items.
			output.append(url.substring(0,qp));
			final Iterator iterator = query.entrySet().iterator();
			while (iterator.hasNext()) {
				output.append(((Map.Entry)iterator.next()).getValue());
				if (iterator.hasNext()) {
					output.append("&amp;");
				}
			}
			if (anchor != null) {
				output.append(anchor);
			}
		} else {
			// With no "?", url and add are joined verbatim: "/x" and "a=1" give "/x?a=1". Add is
			// not parsed on this path, and remove is ignored.
			output.append(url);
			output.append("?");
			output.append(add);
		}
		return output.toString();
	}
	
	/**
	 * Only AbstractPage entities have a page URL; any other entity, or none, gives null.
	 */
	protected String currentPageUrl(final RenderContext renderContext) {
		final ContentEntityObject entity = entity(renderContext);
		if (entity instanceof AbstractPage) {
			return contextPath() + GeneralUtil.getPageUrl((AbstractPage)entity);
		}
		return null;
	}

	/**
	 * Returns null rather than building a query when the current entity has no page URL.
	 */
	protected String currentPageUrl(final RenderContext renderContext, String addRequest) {
		final String url = currentPageUrl(renderContext);
		return url == null ? null : combineQueryString(url, addRequest);
	}
		
	/**
	 * Example: "a=1" gives "a", "flag" with no "=" gives "flag", and "=x" gives the empty name.
	 */
	protected String getParamName(final String request) {
		final int equalsIndex = request.indexOf("=");
		if (equalsIndex != -1) {
			return request.substring(0, equalsIndex);
		}
		return request;
	}

	/**
	 * Gets the URL that the request was originally to, eg /display/ds/Home if
	 * the page Home in ds was viewed
	 */
	protected String currentUrl(final RenderContext renderContext) {
		// Cached per content with a null user. A null request leaves data null, which is stored
		// but reads back as a miss, so the next call tries again.
		String data = (String) getContentData(CURRENT_URL, renderContext, null );
		if (data == null) {
			final ServletRequest req = BuilderUtils.getRequest(renderContext);
			if (req != null) {
				data = (String) req.getAttribute("atlassian.core.seraph.original.url");
				// Without the original-URL attribute, the servlet path plus query is used, which
				// carries no context path: servlet path "/display" and query "a=1" give
				// "/display?a=1".
				if (data == null && req instanceof HttpServletRequest) {
					String query = "";
					if (((HttpServletRequest) req).getQueryString() != null) {
						query = "?" + ((HttpServletRequest) req).getQueryString();
					}
					data = ((HttpServletRequest) req).getServletPath() + query;
				} else {
					// When the attribute is found it is prefixed with the context path:
					// "/display/ds/Home" under "/wiki" becomes "/wiki/display/ds/Home".
					data = contextPath() + data;
				}
			}
			setContentData(CURRENT_URL, data, renderContext, null);
		}		
		return data;
	}

	protected String currentUrl(final RenderContext renderContext, String addRequest) {
		final String url = currentUrl(renderContext);
		// Returns null rather than building a query when no current URL could be found.
		return url == null ? null : combineQueryString(url, addRequest);
	}
	
	protected String loopbackUrl(final RenderContext renderContext) {
		String currentURL = currentUrl(renderContext);
		if (contextPath() != null && currentURL != null) {
			// Strips a leading context path so the URL is relative to the web application:
			// "/wiki/display/ds" becomes "/display/ds". The context path is used as a regular
			// expression here.
			currentURL = currentURL.replaceAll("^"+contextPath(), "");
		}
		return currentURL;
	}
	
	protected boolean showIcons(final RenderContext renderContext) {
		// Defaults to true when there is no flattened layout for this render context; otherwise
		// the layout's horizontal menu setting decides. The result is cached per content with a
		// null user.
		Boolean showIcons = (Boolean) getContentData(MENU_SHOWICONS, renderContext, null );
		if (showIcons == null) {
			showIcons = Boolean.TRUE;
			final Layout layout = layoutManager.getFlattenedLayout(renderContext);
			if (layout != null) {
				showIcons = layout.getHmenu().getShowIcons();
			}
			setContentData(MENU_SHOWICONS, showIcons, renderContext, null);
		}
		return showIcons.booleanValue();
	}

	
	/**
	 * Setters for the injected managers; each only stores its argument, so a missing setter call
	 * leaves its field null.
	 */
	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	public void setSpacePermissionManager(
			SpacePermissionManager spacePermissionManager) {
		this.spacePermissionManager = spacePermissionManager;
	}
	
	public void setMailAccountManager(MailAccountManager mailAccountManager) {
		this.mailAccountManager = mailAccountManager;
	}

	public void setLabelManager(LabelManager labelManager) {
		this.labelManager = labelManager;
	}

	public void setNotificationManager(NotificationManager notificationManager) {
		this.notificationManager = notificationManager;
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	public void setMailServerManager(MailServerManager mailServerManager) {
		this.mailServerManager = mailServerManager;
	}
	
	public void setPluginAccessor(PluginAccessor pluginAccessor) {
		this.pluginAccessor = pluginAccessor;
	}
	
	public void setSubstitutorFactory(SubstitutorFactory substitutorFactory) {
		this.substitutorFactory = substitutorFactory;
	}
}
