/*
 * Base for builder macros that answers permission and environment questions about the content
 * being rendered and caches each answer in the render context's builder data through BuilderUtils.
 * Each check reads a cache slot scoped to the site, the space, or the space plus content. On a
 * miss it computes the answer, in most checks only when the context is a PageContext and otherwise
 * false, and stores it so later calls in the same render context skip the lookup. The space key
 * and entity come from render context params, and the injected managers and delegates are set
 * through the setters at the end. Helpers also build placeholder replacement maps, homepage and
 * current URLs, and merge query strings.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.BuilderPermissionManager;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.macros.FlagCheckMacro;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.mail.MailAccountManager;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.delegate.BlogPostPermissionsDelegate;
import com.atlassian.confluence.security.delegate.CommentPermissionsDelegate;
import com.atlassian.confluence.security.delegate.LabellingPermissionsDelegate;
import com.atlassian.confluence.security.delegate.PagePermissionsDelegate;
import com.atlassian.confluence.security.delegate.SpacePermissionsDelegate;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.user.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * An abstract class to be extended by all items in the builder that need to check for
 * permissions
 */
public abstract class PermissionMacro extends FlagCheckMacro {
	
	/**
	 * Should the macro contents be suppressed?
	 */
	private static final RenderMode rm = RenderMode.suppress(256L);

	/*
	 * Keys for storing flags to avoid unnecessary recalculations
	 */
	protected static final String HAS_EXPORT_PERMISSION = "zaldaria-builder.menulink.hasExportPermission";
	protected static final String HAS_MAIL_ACCOUNTS = "zaldaria-builder.menulink.hasMailAccounts";
	protected static final String HAS_MAIL_SERVERS = "zaldaria-builder.menulink.hasMailServers";
	protected static final String CAN_CREATE_LABEL = "zaldaria-builder.menulink.canCreateLabel";
	protected static final String CAN_CREATE_PAGE = "zaldaria-builder.menulink.canCreatePage";
	protected static final String CAN_ATTACH_FILE = "zaldaria-builder.menulink.canAttachFile";
	protected static final String CAN_CREATE_BLOGPOST = "zaldaria-builder.menulink.canCreateBlogPost";
	protected static final String CAN_CREATE_SPACE = "zaldaria-builder.menulink.canCreateSpace";
	protected static final String CAN_CREATE_COMMENT = "zaldaria-builder.menulink.canCreateComment";
	protected static final String CAN_USE_CONFLUENCE = "zaldaria-builder.menulink.canUseConfluence";
	protected static final String CAN_EDIT_PAGE = "zaldaria-builder.menulink.canEditPage";
	protected static final String CAN_VIEW_SPACE = "zaldaria-builder.menulink.canViewSpace";
	protected static final String CAN_REMOVE_PAGE = "zaldaria-builder.menulink.canRemovePage";
	protected static final String IS_DENY_PUBLIC_SIGNUP = "zaldaria-builder.menulink.isDenyPublicSignup";
	protected static final String IS_SPACE_ADMIN = "zaldaria-builder.menulink.isSpaceAdmin";
	protected static final String IS_ADMIN = "zaldaria-builder.menulink.isAdmin";
	protected static final String PAGE_ID = "zaldaria-builder.menulink.pageId";	
	/**
	 * ENTITY and SPACE_KEY are used as render context param names read by entity() and spaceKey(),
	 * not as cache keys. SPACE is the space-scoped cache key under which space() keeps the
	 * looked-up Space.
	 */
	protected static final String ENTITY = "zaldaria-builder.menulink.entity";
	protected static final String SPACE = "zaldaria-builder.menulink.space";
	protected static final String SPACE_KEY = "zaldaria-builder.menulink.spacekey";
	protected static final String MENU_SHOWICONS = "zaldaria-builder.menulink.menu_showIcons";
	protected static final String MENU_LAZY = "zaldaria-builder.menulink.menu_lazy";
	protected static final String CURRENT_URL = "zaldaria-builder.menulink.currentURL";
	protected static final String HOMEPAGE = "zaldaria-builder.menulink.homepage";
	
	/**
	 * SimpleDateFormat instances are not thread-safe. In this class these shared statics are
	 * formatted only inside getReplacements, under a single lock on DATE that covers all four.
	 */
	protected static final SimpleDateFormat DATE = new SimpleDateFormat("dd MMM yyyy");
	protected static final SimpleDateFormat SORTABLE_DATE = new SimpleDateFormat("yyyy MMM dd");
	protected static final SimpleDateFormat SHORT_DATE = new SimpleDateFormat("yy MM dd");
	protected static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm");
	
	/**
	 * These collaborators are filled by the setter methods at the end of the class. A check that
	 * calls one whose setter has not run fails with a NullPointerException.
	 */
	protected PermissionManager permissionManager;
	protected SpacePermissionManager spacePermissionManager;
	protected UserAccessor userAccessor;
	protected MailAccountManager mailAccountManager;
	protected LabelManager labelManager;
	protected NotificationManager notificationManager;
	private MailServerManager mailServerManager;
	protected PagePermissionsDelegate pagePermissionsDelegate;		
	protected BlogPostPermissionsDelegate blogPostPermissionsDelegate;	
	protected CommentPermissionsDelegate commentPermissionsDelegate;		
	protected SpacePermissionsDelegate spacePermissionsDelegate;		
	protected LabellingPermissionsDelegate labellingPermissionsDelegate;
	
		
	/**
	 * @return false as all builder items are block elements
	 */
	@Override
	public boolean isInline() {
		return false;
	}
	
	/**
	 * @return all builder items must have a body so returns true
	 */
	@Override
	public boolean hasBody() {
		return true;
	}
	
	/**
	 * @return the suppressing render mode used for the body
	 */
	@Override
	public RenderMode getBodyRenderMode() {
		return rm;
	}
	
	/**
	 * Builds a cache key scoped to both the space and the content. For example, CAN_EDIT_PAGE in
	 * space "DOC" on content id 123 gives "zaldaria-builder.menulink.canEditPage-DOC-123". With
	 * no entity the id part is left off. A missing space key is appended as the text "null", so
	 * every spaceless lookup of a flag shares one slot.
	 */
	private String getKey(final String key, final RenderContext renderContext) {
		StringBuffer output = new StringBuffer(key);
		output.append("-");
		output.append(spaceKey(renderContext));
		if(entity(renderContext) != null) {
			output.append("-");
			output.append(entity(renderContext).getIdAsString());
		}			

		return output.toString();
	}
	
	/**
	 * Content-scoped cache read, keyed through getKey, so a flag such as edit permission is held
	 * separately for each entity within a space.
	 */
	protected Object getContentData(final String key, final RenderContext renderContext) {
		return BuilderUtils.getBuilderData(renderContext, getKey(key,renderContext));
	}
	
	protected void setContentData(final String key, final Object value, final RenderContext renderContext) {
		BuilderUtils.setBuilderData(renderContext, getKey(key, renderContext), value);
	}
	
	/**
	 * Space-scoped cache read, for example "zaldaria-builder.menulink.canCreatePage-DOC". With no
	 * space key the suffix is "-null", shared by all spaceless lookups.
	 */
	protected Object getSpaceData(final String key, final RenderContext renderContext) {
		return BuilderUtils.getBuilderData(renderContext, key + "-" + spaceKey(renderContext));
	}
	
	protected void setSpaceData(final String key, final Object value, final RenderContext renderContext) {
		BuilderUtils.setBuilderData(renderContext, key + "-" + spaceKey(renderContext), value);
	}
	
	/**
	 * Site-scoped cache read using the bare key, so one value serves every space and entity
	 * rendered with the same builder data.
	 */
	protected Object getSiteData(final String key, final RenderContext renderContext) {
		return BuilderUtils.getBuilderData(renderContext, key);
	}
	
	protected void setSiteData(final String key, final Object value, final RenderContext renderContext) {
		BuilderUtils.setBuilderData(renderContext, key, value);
	}
	
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean hasExportPermission(final RenderContext renderContext) {
		// A null Boolean means not yet computed. Export is granted only for a Page, via the page
		// delegate, or a SpaceDescription, via the space delegate. Any other entity type, a null
		// entity or a non-PageContext yields false, and false is cached just like true.
		Boolean permission = (Boolean) getContentData(HAS_EXPORT_PERMISSION,renderContext);
		if (permission == null) {
			boolean bPermission = false;
			if (renderContext instanceof PageContext) {
				ContentEntityObject entity = entity(renderContext);
				User user = AuthenticatedUserThreadLocal.getUser();			
				if (entity instanceof Page) {
					bPermission = this.pagePermissionsDelegate.canExport(user, entity);
				}
				if (entity instanceof SpaceDescription) {
					bPermission = this.spacePermissionsDelegate.canExport(user, entity);
				}
			}
			permission = bPermission;
			setContentData(HAS_EXPORT_PERMISSION, permission, renderContext);
		}
		return permission.booleanValue();
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean hasMailAccounts(final RenderContext renderContext) {		
		
		// Space-scoped: true when the mail account manager lists at least one account for
		// space(renderContext). A non-PageContext caches false without looking anything up.
		Boolean permission = (Boolean) getSpaceData(HAS_MAIL_ACCOUNTS,renderContext);
		if (permission == null) {
			if (renderContext instanceof PageContext) {
								
				Space space = space(renderContext);				
				List accounts = mailAccountManager.getMailAccounts(space);
				permission = accounts.size() > 0 ? true : false;
			} else {
				permission = Boolean.valueOf(false); 
			}
			
			setSpaceData(HAS_MAIL_ACCOUNTS, permission, renderContext);
		}
		
		
		return permission.booleanValue();	
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean hasMailServers(final RenderContext renderContext) {
		
		// Site-scoped, and computed whatever the context type. A null server list or a
		// MailException both become false, which is cached, so a failing mail server lookup is not
		// retried within the same render context.
		Boolean permission = (Boolean) getSiteData(HAS_MAIL_SERVERS,renderContext);
		
		if (permission==null) {			
			try {
				List servers = mailServerManager.getServerNames();
				permission = servers==null ? false : servers.size()>0;						
			}
			catch (MailException e) {
				permission = false;
			}
			
			setSiteData(HAS_MAIL_SERVERS, permission, renderContext);
		}
		
		
		return permission.booleanValue();	
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean canCreatePage(final RenderContext renderContext) {
		// Space-scoped, because page creation is asked of the current space rather than the
		// entity. space(renderContext) may be null when no space key param is set, and that null
		// is passed to the delegate as it is.
		Boolean permission = (Boolean) getSpaceData(CAN_CREATE_PAGE,renderContext);
		
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				User user = AuthenticatedUserThreadLocal.getUser();
				
				permission =  pagePermissionsDelegate.canCreate(user,space(renderContext));								
			} else {
				permission = Boolean.valueOf(false);
			}
			setSpaceData(CAN_CREATE_PAGE, permission, renderContext);
		}
		
		return permission.booleanValue();	
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean canCreateLabel(final RenderContext renderContext) {
		Boolean permission = (Boolean) getSpaceData(CAN_CREATE_LABEL,renderContext);
		
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				User user = AuthenticatedUserThreadLocal.getUser();
				
				permission =  labellingPermissionsDelegate.canCreate(user,space(renderContext));								
			} else {
				permission = Boolean.valueOf(false);
			}
			setSpaceData(CAN_CREATE_LABEL, permission, renderContext);
		}
		
		return permission.booleanValue();	
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean canCreateBlogPost(final RenderContext renderContext){
		// Same pattern as canCreatePage, but the answer comes from the blog post delegate.
		Boolean permission = (Boolean) getSpaceData(CAN_CREATE_BLOGPOST,renderContext);
		
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				User user = AuthenticatedUserThreadLocal.getUser();			
				permission = blogPostPermissionsDelegate.canCreate(user, space(renderContext));												
		    } else {
				permission = Boolean.valueOf(false);
			}		
			setSpaceData(CAN_CREATE_BLOGPOST, permission, renderContext);
		}
		return permission.booleanValue();
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean canCreateSpace(final RenderContext renderContext) {
		// Site-scoped, because space creation is checked against
		// PermissionManager.TARGET_APPLICATION and not against any space.
		Boolean permission = (Boolean) getSiteData(CAN_CREATE_SPACE,renderContext);
		
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				User user = AuthenticatedUserThreadLocal.getUser();
				permission =  spacePermissionsDelegate.canCreate(user,PermissionManager.TARGET_APPLICATION);
			} else {
				permission = Boolean.valueOf(false);
			}
			
			setSiteData(CAN_CREATE_SPACE, permission, renderContext);
		}
		
		return permission.booleanValue();	
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean canCreateComment(final RenderContext renderContext) {
		// Cached per content, although only the space is passed to the comment delegate. Unlike
		// the other space checks, a missing space gives false before the delegate is called.
		Boolean permission = (Boolean) getContentData(CAN_CREATE_COMMENT,renderContext);
		
		if (permission == null) {			
			Space space = space(renderContext);
			
			if (space != null && renderContext instanceof PageContext) {				
				User user = AuthenticatedUserThreadLocal.getUser();
				permission = commentPermissionsDelegate.canCreate(user, space);							
			} else {
				permission = Boolean.valueOf(false);
			}
			
			setContentData(CAN_CREATE_COMMENT, permission, renderContext);
		}
			
		return permission.booleanValue();	
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean canUseConfluence(final RenderContext renderContext) {
		// Asks the space permission manager for "USECONFLUENCE" with no space, so the result does
		// not depend on the current space and is cached site-wide.
		Boolean permission = (Boolean) getSiteData(CAN_USE_CONFLUENCE,renderContext);
		
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				User user = AuthenticatedUserThreadLocal.getUser();
				
				permission = spacePermissionManager.hasPermission("USECONFLUENCE" , null, user );								
			} else {
				permission = Boolean.valueOf(false);
			}
			
			setSiteData(CAN_USE_CONFLUENCE, permission, renderContext);
		}
		
		return permission.booleanValue();	
	}
	
	/**
	 * Space-scoped view check through the space delegate. A non-PageContext caches false.
	 */
	protected boolean canViewSpace(final RenderContext renderContext) {
		Boolean permission = (Boolean) getSpaceData(CAN_VIEW_SPACE,renderContext);
		
		if (permission == null
		) {
			if (renderContext instanceof PageContext) {
				User user = AuthenticatedUserThreadLocal.getUser();
				
				permission = spacePermissionsDelegate.canView(user, space(renderContext));
			} else {
				permission = Boolean.valueOf(false);
			}		
		
			setSpaceData(CAN_VIEW_SPACE, permission, renderContext);
		}
		
		return permission.booleanValue();	
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean canEditPage(final RenderContext renderContext) {
		// Editing is checked per entity type: a Page goes to the page delegate and a BlogPost to
		// the blog post delegate. Any other type leaves the default false.
		Boolean permission = (Boolean) getContentData(CAN_EDIT_PAGE,renderContext);
		
		if (permission == null) {
			boolean bPermission = false;
			if (renderContext instanceof PageContext) {
				ContentEntityObject entity = entity(renderContext);
				User user = AuthenticatedUserThreadLocal.getUser();
				
				if (entity instanceof Page) {
					bPermission = pagePermissionsDelegate.canEdit(user, entity);
				}
				
				if (entity instanceof BlogPost) {
					bPermission = blogPostPermissionsDelegate.canEdit(user, entity);
				}
			}
		
			
			permission = bPermission;
			
			setContentData(CAN_EDIT_PAGE, permission, renderContext);
		}
		
		return permission.booleanValue();		
	}
	
	/**
	 * Applies to any SpaceContentEntityObject and checks "CREATEATTACHMENT" on the entity's own
	 * space, not on the space named by the space key param. Other entity types get false.
	 */
	protected boolean canAttachFile(final RenderContext renderContext) {
		Boolean permission = (Boolean) getContentData(CAN_ATTACH_FILE,renderContext);
		
		if (permission == null) {
			boolean bPermission = false;
			if (renderContext instanceof PageContext) {
				ContentEntityObject entity = entity(renderContext);
				User user = AuthenticatedUserThreadLocal.getUser();
				
				if (entity instanceof SpaceContentEntityObject) {
					bPermission = spacePermissionManager.hasPermission("CREATEATTACHMENT", ((SpaceContentEntityObject)entity).getSpace(), user );							
				}
			}
			
			permission = bPermission;
			setContentData(CAN_ATTACH_FILE, permission, renderContext);
		}
		
		return permission.booleanValue();	
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean canRemovePage(final RenderContext renderContext) {
		// Mirrors canEditPage, using the delegates' remove checks for Page and BlogPost. Other
		// types, and a non-PageContext, give false.
		Boolean permission = (Boolean) getContentData(CAN_REMOVE_PAGE,renderContext);
		
		if (permission == null) {
			boolean bPermission = false;
			if (renderContext instanceof PageContext) {									
				ContentEntityObject entity = entity(renderContext);
				
				User user = AuthenticatedUserThreadLocal.getUser();			
				
				if (entity instanceof Page)  {
					bPermission =  pagePermissionsDelegate.canRemove(user, entity);
				}
				
				if (entity instanceof BlogPost) {
					bPermission = blogPostPermissionsDelegate.canRemove(user, entity);
				}
			}
			
			permission = bPermission;
		
			setContentData(CAN_REMOVE_PAGE, permission, renderContext);
		}
				
		return permission.booleanValue();	
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean isDenyPublicSignup(final RenderContext renderContext) {
		// Reads the deny-public-signup switch from the global settings and caches it site-wide. A
		// non-PageContext caches false.
		Boolean permission = (Boolean) getSiteData(IS_DENY_PUBLIC_SIGNUP,renderContext);

		if (permission == null) {
			if (renderContext instanceof PageContext) {
				Settings settings = settingsManager.getGlobalSettings();
				permission = settings.isDenyPublicSignup();
			} else {
				permission = Boolean.valueOf(false);
			}
			
			setSiteData(IS_DENY_PUBLIC_SIGNUP, permission, renderContext);
		}
		
		return permission.booleanValue();	
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean isSpaceAdmin(final RenderContext renderContext) {
		Boolean permission = (Boolean) getSpaceData(IS_SPACE_ADMIN,renderContext);
		
		if (permission == null) {
			if (renderContext instanceof PageContext) {
				User user = AuthenticatedUserThreadLocal.getUser();
				permission = spacePermissionsDelegate.canAdminister(user, space(renderContext));
			} else {
				permission = Boolean.valueOf(false);
			}
			
			setSpaceData(IS_SPACE_ADMIN, permission, renderContext);
		}
			
		return permission.booleanValue();	
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The result of the permission check
	 */
	protected boolean isAdmin(final RenderContext renderContext) {
	 	// Unlike most checks, this runs for any render context type. It asks
	 	// BuilderPermissionManager about the current user and caches the answer site-wide.
	 	Boolean permission = (Boolean) getSiteData(IS_ADMIN,renderContext);
				
		if (permission == null) {
		    BuilderPermissionManager defaultPermissionManager = BuilderPermissionManager.getInstance();
			User user = AuthenticatedUserThreadLocal.getUser();
			permission = defaultPermissionManager.isConfluenceAdministrator(user);
			
			setSiteData(IS_ADMIN, permission, renderContext);
		}
		
		return permission.booleanValue();	
	}
	
	/**
	 * @return The context path of the confluence installation	 
	 */
	protected String contextPath() {
		return bootstrapManager.getWebAppContextPath();
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The spacekey of the current site	
	 */
	protected String spaceKey(final RenderContext renderContext) {
		// Null when the render context carries no space key param. Every space-scoped cache key
		// then ends in "-null".
		return (String) renderContext.getParam(SPACE_KEY);	
	}
		
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The content entity being rendered
	 */
	protected ContentEntityObject entity(final RenderContext renderContext) {			
		return (ContentEntityObject) renderContext.getParam(ENTITY);
	}
	
	/**
	 * @param renderContext The RenderContext created by the API
	 * @return The Space object of the current site	
	 */
	protected Space space(final RenderContext renderContext) {			
		// A Space that has been looked up is cached space-scoped, so later calls avoid
		// spaceManager. A null lookup result cannot be told apart from a miss, so the lookup
		// repeats on each call. With no space key nothing is looked up and null is returned.
		Space space = (Space) getSpaceData(SPACE,renderContext);
		
				
		if (space == null) {
			String spaceKey = spaceKey(renderContext);
			if ( spaceKey != null ) {
				space = spaceManager.getSpace(spaceKey) ;
				setSpaceData(SPACE, space, renderContext);
			}
		}
		
		return space;		
	}
	
	
	/**
	 * Null when no entity param is set. Otherwise the entity's id as a string.
	 */
	protected String pageId(final RenderContext renderContext) {		
		ContentEntityObject entity = entity(renderContext);	
		if ( entity != null) {
			return entity.getIdAsString();	
		}
		
		return null;					
	}
	
	/**
	 * The first value for a key wins. A later call with the same key is ignored, so entries
	 * already in the map are never overwritten by the defaults below.
	 */
	protected void addReplacement(final HashMap replacements, final Object key, final Object value)
	{
		if (!replacements.keySet().contains(key))
			replacements.put(key, value);
	}
	
	protected HashMap getReplacements(final RenderContext renderContext)
	{ 
		// If a map is stored under this key, its entries take precedence over every default added
		// here. Otherwise a fresh map is built and is not stored back.
		HashMap replacements = (HashMap)BuilderUtils.getBuilderData(renderContext,"zaldaria.builder.replacements");
		if (replacements == null)
			replacements = new HashMap();	
			

		
		if (entity(renderContext) != null) {
			addReplacement(replacements, "%ceoid%", entity(renderContext).getIdAsString());
			addReplacement(replacements, "%ceotitle%", entity(renderContext).getTitle());
		} else {
			addReplacement(replacements, "%ceoid%", "");
			addReplacement(replacements, "%ceotitle%", "");
		}
		
		User user = AuthenticatedUserThreadLocal.getUser();	
		// Anonymous users get a lowercase login placeholder and capitalised display names.
		if (user == null) {
			addReplacement(replacements, "%username%", "anonymous");
			addReplacement(replacements, "%fullname%", "Anonymous");
			addReplacement(replacements, "%user%", "Anonymous");			
		} else {
			addReplacement(replacements, "%username%", user.getName());
			// When the full name is null, both %fullname% and %user% fall back to the login name.
			addReplacement(replacements, "%fullname%", user.getFullName() == null ? user.getName() : user.getFullName());
			addReplacement(replacements, "%user%", user.getFullName() == null ? user.getName() : user.getFullName());		
		}
		
		addReplacement(replacements, "%contextpath%", bootstrapManager.getWebAppContextPath());
		addReplacement(replacements, "%currenturl%", currentUrl(renderContext));
			
		// No space key clears both placeholders. A key whose space cannot be found uses the key
		// itself as the space name, for example "DOC" for both.
		if ( spaceKey(renderContext) == null ) {
			 
			addReplacement(replacements, "%spacekey%", "");			
			addReplacement(replacements, "%spacename%", "");			
		} else {
			addReplacement(replacements, "%spacekey%", spaceKey(renderContext));
			if (space(renderContext) != null) {
				addReplacement(replacements, "%spacename%", space(renderContext).getName());
			} else {
				addReplacement(replacements, "%spacename%", spaceKey(renderContext));
			}
		}
		
		// %page% and %Page% name the kind of entity, such as "news"/"News" for a blog post, and
		// are empty for unknown or missing entities.
		if (entity(renderContext) instanceof Page) {			
			addReplacement(replacements, "%page%", "page");
			addReplacement(replacements, "%Page%", "Page");
		} else if (entity(renderContext) instanceof BlogPost) {
			addReplacement(replacements, "%page%", "news");
			addReplacement(replacements, "%Page%", "News");
		} else if (entity(renderContext) instanceof SpaceDescription) {
			addReplacement(replacements, "%page%", "space");
			addReplacement(replacements, "%Page%", "Space");
		} else {
			addReplacement(replacements, "%page%", "");
			addReplacement(replacements, "%Page%", "");
		}
		
		Date now = new Date();
		// All four shared formatters are used under this one lock. Any new use of them elsewhere
		// needs the same lock on DATE.
		synchronized (DATE) {
			addReplacement(replacements, "%date%", DATE.format(now));
			addReplacement(replacements, "%sortable_date%", SORTABLE_DATE.format(now));
			addReplacement(replacements, "%short_date%", SHORT_DATE.format(now));
			addReplacement(replacements, "%time%", TIME.format(now));
		}
		
		return replacements;		
	}	
	
	/**
	 * Each key is applied with replaceAll, so keys are read as regular expressions. The '%' signs
	 * are not special in regex, so the placeholders match literally. Values go through
	 * quoteReplacement so that '$' or '\' in a title or name is inserted as text. Keys are applied
	 * in HashMap order, which is not fixed. For example, "Hi %user%" with %user% mapped to
	 * "Anonymous" gives "Hi Anonymous". A null content returns null.
	 */
	protected String doReplacements(final HashMap replacements, String content) {
		
		if (content == null) return null;
		
		if (replacements.size() != 0)
		{
			Iterator iterator = replacements.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				content = content.replaceAll(key, Matcher.quoteReplacement((String)replacements.get(key)));
			}
		}
		
		return content;
	}
	/**
	 * Resolved in order. A space key gives contextPath + "/display/KEY". Otherwise the user's
	 * homepage property is used, falling back to the site home page when it is unset or
	 * "siteHomepage". Null or "dashboard" becomes the dashboard action. "profile" with a logged-in
	 * user becomes that user's profile URL. Any other value is treated as a space key. The result
	 * is cached per content.
	 */
	protected String homepage(final RenderContext renderContext) {
		String homepage = (String) getContentData(HOMEPAGE,renderContext);
		if (homepage == null) {
			String spaceKey = spaceKey(renderContext);
			if (spaceKey != null) {
				homepage = contextPath() + "/display/" + spaceKey;
			} else {
				String username = null;
				User user = AuthenticatedUserThreadLocal.getUser();
				Settings settings = settingsManager.getGlobalSettings();
				// Get default
				if (user != null)
				{
					homepage = userAccessor.getPropertySet(user).getString("confluence.user.site.homepage");
					username = user.getName();
				}
				
				// turn user default into site default
				if (homepage == null || "siteHomepage".equalsIgnoreCase(homepage))
					homepage = settings.getSiteHomePage();
				
//				turn site default into exact value
				if (homepage == null || "dashboard".equalsIgnoreCase(homepage))
					homepage = contextPath() + "/dashboard.action";
				else if ("profile".equalsIgnoreCase(homepage)  && username != null )
				{
					// The login name is double URL-encoded through GeneralUtil before being put
					// into the profile query string.
					username = GeneralUtil.doubleUrlEncode(username);
					homepage = contextPath() + "/users/viewuserprofile.action?username=" + username;
				}
				else
					homepage = contextPath() + "/display/" + homepage;
			}
			setContentData(HOMEPAGE, homepage,renderContext);
		}
		
		return homepage;
	}
	
	/**
	 * Merges extra parameters into a URL. A new parameter replaces an existing one with the same
	 * name. For example, "/x?a=1&b=2#top" plus "b=3" gives "/x?" then a=1 and b=3 joined by
	 * "&amp;", then "#top". Parameter order follows HashMap iteration and is not fixed. A null or
	 * empty query string returns the URL unchanged.
	 */
	protected String combineQueryString(String url, String queryString) {
		if (url != null && queryString != null && queryString.length() > 0) {
			StringBuffer output = new StringBuffer();				
			// Position just after the first '?', or 0 when there is none. That 0 selects the plain
			// append branch below.
			int qp = url.indexOf("?") + 1;
			
			if (qp > 0) {
				HashMap query = new HashMap();
				// split query string
				String requestString = url.substring(qp);
				String anchor = null;
				
				// split off anchor
				if (requestString.indexOf("#") > -1) {
					int i = requestString.indexOf("#");
					anchor = requestString.substring(i);
					requestString = requestString.substring(0, i);
				}
				// populate map
				String [] requests = requestString.replaceAll("&amp;", "&").split("&");
				for(int i = 0; i < requests.length ; i++) {			
					String request = requests[i];
					// The map is keyed by parameter name and holds the whole "name=value" text. A
					// later put with the same name replaces the earlier one, which is how new
					// parameters override old ones.
					query.put(getParamName(request), request);			
				}
				
				// split off the anchor of the new request params
				if (queryString.indexOf("#") > -1) {
					int i = queryString.indexOf("#");
					anchor = queryString.substring(i);
					queryString = queryString.substring(0, i);
				}
				// add the new request params
				String [] addRequests = queryString.replaceAll("&amp;", "&").split("&");
				for(int i = 0; i < addRequests.length ; i++) {			
					String request = addRequests[i];
					query.put(getParamName(request), request);
				}
				
				// Now to rebuild the URL
				output.append(url.substring(0,qp));
				
				
				Iterator iterator = query.keySet().iterator();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					// Each stored entry is the original "name=value" text, emitted unchanged and
					// joined with "&amp;".
					output.append(query.get(key));
					if (iterator.hasNext()) {
						output.append("&amp;");					
					}
				}
				if (anchor != null) { 
					output.append(anchor);
				}
				
			} else {
				// Without an existing '?', the new query string is appended after a '?' exactly as
				// given, with no merging and no separator conversion.
				output.append(url);
				output.append("?");
				output.append(queryString);
			}
			
			url = output.toString(); 
		}
		
		return url;
	}
	
	/**
	 * Only AbstractPage entities have a page URL here. Any other or missing entity gives null,
	 * which combineQueryString then returns unchanged.
	 */
	protected String currentPageUrl(RenderContext renderContext)
	{
		ContentEntityObject entity = entity(renderContext);
		if( entity instanceof AbstractPage) {				
			return contextPath() + GeneralUtil.getPageUrl((AbstractPage)entity) ;
		}
		
		return null;		
	}

	protected String currentPageUrl(RenderContext renderContext, String addRequest)
	{
		return combineQueryString(currentPageUrl(renderContext),addRequest);
	}
	
	/**
	 * Returns the text before the first '=', for example "a" for "a=1". A bare parameter such as
	 * "flag" is its own name.
	 */
	protected String getParamName(String request) {
		int equalsIndex = request.indexOf("=");
		
		if (equalsIndex != -1)
			return request.substring(0, equalsIndex);
		else {
			return request;
		}
	}
	
	protected String currentUrl(RenderContext renderContext) {
		
		// Cached per content. A null result, for example when no request is available, is cached
		// as null and so counts as a miss and is recomputed on the next call.
		String data = (String) getContentData(CURRENT_URL,renderContext);
		
		if (data == null) {
			ServletRequest req = BuilderUtils.getRequest(renderContext);
						
			if(req != null) {
				// When the request carries this attribute, its value is used with the context path
				// prepended. Otherwise an HTTP request yields its servlet path plus any "?query",
				// without the context path.
				data = (String) req.getAttribute("atlassian.core.seraph.original.url");
				if(data == null && req instanceof HttpServletRequest){
					String query = "";
					if (((HttpServletRequest) req).getQueryString() != null) {
						query = "?" + ((HttpServletRequest) req).getQueryString();
					}
					data = ((HttpServletRequest)req).getServletPath() + query;
				}
				else
					data = contextPath() + data;
			}
			setContentData(CURRENT_URL, data,renderContext);
		}
		
		if (data == null) return null;
		return data;
	}
	
	protected String currentUrl(RenderContext renderContext, String addRequest)
	{
		return combineQueryString(currentUrl(renderContext),addRequest);		
	}
	
	protected String loopbackUrl(RenderContext renderContext) {
		// get the servlet path
		String currentURL = currentUrl(renderContext);
		
		// remove the context path from the servlet path
		if (currentURL != null && contextPath() != null) {
			// Removes a leading context path, for example "/wiki/display/DOC" becomes
			// "/display/DOC" when the context path is "/wiki". The context path is used as an
			// unescaped regex.
			currentURL = currentURL.replaceAll("^" + contextPath(), "");
		}
		return currentURL;
	}
	
	// Setter Methods
	
	public void setPermissionManager(final PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}
	
	public void setSpacePermissionManager(final SpacePermissionManager spacePermissionManager) {
		this.spacePermissionManager = spacePermissionManager;
	}
	
	public void setUserAccessor(final UserAccessor userAccessor) {
		this.userAccessor = userAccessor;
	}	
	
	public void setMailAccountManager(final MailAccountManager mailAccountManager) {
		this.mailAccountManager = mailAccountManager;
	}
	
	public void setLabelManager(final LabelManager labelManager) {
		this.labelManager = labelManager;
	}
	
	public void setNotificationManager(final NotificationManager notificationManager) {
		this.notificationManager = notificationManager;
	}
	
	public void setPagePermissionsDelegate(final PagePermissionsDelegate pagePermissionsDelegate) {
		this.pagePermissionsDelegate = pagePermissionsDelegate;		
	}
	
	public void setBlogPostPermissionsDelegate(final BlogPostPermissionsDelegate blogPostPermissionsDelegate) {
		this.blogPostPermissionsDelegate = blogPostPermissionsDelegate;								
	}

	public void setCommentPermissionsDelegate(final CommentPermissionsDelegate commentPermissionsDelegate) {
		this.commentPermissionsDelegate = commentPermissionsDelegate;		
	}
	
	public void setSpacePermissionsDelegate(final SpacePermissionsDelegate spacePermissionsDelegate) {
		this.spacePermissionsDelegate = spacePermissionsDelegate;		
	}
	
	public void setLabellingPermissionsDelegate(final LabellingPermissionsDelegate labellingPermissionsDelegate) {
		this.labellingPermissionsDelegate = labellingPermissionsDelegate;
	}
	
	/**
	 * Kept private and read only by hasMailServers in this class.
	 */
	public void setMailServerManager(final MailServerManager mailServerManager) {
		this.mailServerManager = mailServerManager;
	}

}
