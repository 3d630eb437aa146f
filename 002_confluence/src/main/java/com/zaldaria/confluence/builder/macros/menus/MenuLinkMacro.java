/*
 * Renders one menu entry of a Confluence wiki macro as HTML. execute reads the link type (the
 * unnamed first argument), may remap it through a web UI alias, then runs a long chain of
 * link-type branches. Each branch checks the current entity, space, user and permissions and may
 * set an href, icon, rel words and substitution values. When no href results, the caption is
 * returned as plain text or nothing is rendered. Otherwise a shared tail adds the icon, layout and
 * latch query parameters, an XSRF token for links on this site, anchor, id, title, access key,
 * target, class and rel. Web item maps and access-key maps are kept in the render context's
 * builder data, so later entries rendered in the same context reuse them.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.aliases.WebuiAliasManager;
import com.zaldaria.confluence.builder.aliases.model.WebuiAlias;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.managers.MetadataManager;
import com.zaldaria.confluence.builder.substitution.SubstitutionContext;
import com.zaldaria.confluence.builder.substitution.SubstitutionFunction;
import com.zaldaria.confluence.builder.substitution.Substitutor;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.TinyUrl;
import com.atlassian.confluence.pages.actions.ViewBlogPostsByDateAction;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.history.UserHistory;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugin.web.model.WebIcon;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.user.User;
import com.atlassian.xwork.SimpleXsrfTokenGenerator;
import com.atlassian.xwork.XsrfTokenGenerator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Macro that renders a menu link for a link type such as a wiki page, a web UI item or a Confluence action.
 */
public class MenuLinkMacro extends WebuiMacro
{

	/**
	 * Used only to warn about duplicate web item keys within a location.
	 */
	private Logger log = Logger.getLogger(MenuLinkMacro.class);

	/**
	 * Shared formatter instances; SimpleDateFormat is not thread-safe, so every use goes through
	 * formatDate, which locks on the instance. These four build the year, month and day path of
	 * blog date links and their "News from" caption.
	 */
	private final static SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
	private final static SimpleDateFormat monthNumFormat = new SimpleDateFormat("MM");
	private final static SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
	private final static SimpleDateFormat newsfromFormat = new SimpleDateFormat("dd MMM, yyyy");

	/**
	 * Prefix of the builder-data key under which each location's web item map is cached; for
	 * example, location system.page is stored under this prefix followed by "system.page".
	 */
	private final static String WEB_ITEMS = "zaldaria-builder.menulink.webItems.";
	/**
	 * The leading space lets it be appended directly to an existing class list; with no class at
	 * all the result is just " current".
	 */
	private final static String CLASS_CURRENT = " current";

	/** link types that get no XSRF token appended */
	private final static List TOKEN_EXCLUSIONS = Arrays.asList("editinword,tinyurl,fav-menu,watch-menu,history,custom,notationguide,togglevisibility,togglesidebar".split(", *"));

	/**
	 * Collaborators set through the setters below and null until then. execute calls the alias
	 * manager on every call, so that one must be set before the macro runs.
	 */
	private AttachmentManager attachmentManager;
	private WebResourceManager webResourceManager;
	private PageTemplateManager pageTemplateManager;
	private WebuiAliasManager webuiAliasManager;

	public void setWebuiAliasManager(WebuiAliasManager webuiAliasManager)
	{
		this.webuiAliasManager = webuiAliasManager;
	}

	public void setAttachmentManager(AttachmentManager attachmentManager)
	{
		this.attachmentManager = attachmentManager;
	}

	public void setWebResourceManager(WebResourceManager webResourceManager)
	{
		this.webResourceManager = webResourceManager;
	}

	public void setPageTemplateManager(PageTemplateManager pageTemplateManager)
	{
		this.pageTemplateManager = pageTemplateManager;
	}

	/**
	 * Get the web items for the specified location, keyed by lower case item key.
	 */
	protected HashMap getWebItemsForLocation(String location, Map context, RenderContext renderContext)
	{
		// A map cached by an earlier call in the same render context is returned as is, even if
		// the context passed now differs, so the first call per location decides its contents.
		HashMap items = (HashMap) BuilderUtils.getBuilderData(renderContext, WEB_ITEMS + location);
		// if not cached get it from web interface manager
		if (items == null)
		{
			List itemList = new ArrayList();
			List sectionDescriptors = null;
			// get all sections
			if (webInterfaceManager.hasSectionsForLocation(location))
			{
				// Items are gathered section by section, each section addressed as
				// location/sectionKey, and the items placed directly on the location are added
				// after all sections.
				sectionDescriptors = webInterfaceManager.getSections(location);
				// if there are sections for the location
				if (sectionDescriptors != null)
				{
					Iterator sectionDescriptorIterator = sectionDescriptors.iterator();
					while (sectionDescriptorIterator.hasNext())
					{
						WebSectionModuleDescriptor sectionDescriptor = (WebSectionModuleDescriptor) sectionDescriptorIterator.next();
						// get all web items within the current section
						List si = webInterfaceManager.getDisplayableItems(location + "/" + sectionDescriptor.getKey(), context);
						if (si != null)
						{
							itemList.addAll(si);
						}
					}
				}
			}
			// Because the direct items come last, on a duplicate key they replace the section item
			// in the map built below.
			List di = webInterfaceManager.getDisplayableItems(location, context);
			if (di != null)
			{
				itemList.addAll(di);
			}

			// create map of web items, items with duplicate keys overwrite earlier ones
			items = new HashMap();
			Iterator iterator = itemList.iterator();
			while (iterator.hasNext())
			{

				WebItemModuleDescriptor webItem = (WebItemModuleDescriptor)iterator.next();
				// Keys are lower-cased so that execute can match the key parameter regardless of
				// case.
				String key = webItem.getKey().toLowerCase();
				if (items.containsKey(key))
				{
					// duplicate is overwritten but do warn
					log.warn("duplicate web item key found: " + location + " : " + key);
				}
				items.put(key, webItem);
			}

			// cache item map
			BuilderUtils.setBuilderData(renderContext, WEB_ITEMS + location, items);
		}
		// Never null on return: a location with no sections and no items yields an empty map, and
		// that empty map is cached too.
		return items;
	}


	/**
	 * Builds the img tag for a link icon.
	 */
	private String generateIcon(String img, String size, String tooltip, String menuicon)
	{
		// The size goes into both width and height, so the default "16px" gives a 16 by 16 inline
		// image. The img URL passes through escapeAttributeChars rather than full HTML encoding,
		// so "&amp;" separators already in the URL survive.
		StringBuffer output = new StringBuffer();
		output.append("<img src=\"").append(escapeAttributeChars(img)).append("\" style=\"width:").append(GeneralUtil.htmlEncode(size)).append(";height:").append(GeneralUtil.htmlEncode(size)).append(";vertical-align:absmiddle;\"");
		output.append(" class=\"nopie\"");
		// The tooltip is written unencoded because execute HTML-encodes it before calling. The
		// icon name fallback is encoded here because it comes straight from the macro parameter. A
		// literal "icon" is the last resort, so title and alt are always present.
		if (tooltip != null && tooltip.length() > 0)
		{
			output.append(" title=\"").append(tooltip).append("\"").append(" alt=\"").append(tooltip).append("\"");
		}
		else
		if (menuicon != null && menuicon.length() > 0)
		{
			output.append(" title=\"").append(GeneralUtil.htmlEncode(menuicon)).append("\"").append(" alt=\"").append(GeneralUtil.htmlEncode(menuicon)).append("\"");
		}
		else
		{
			output.append(" title=\"icon\"").append(" alt=\"icon\"");
		}
		output.append("/>");
		return output.toString();
	}

	/**
	 * Replaces the characters that would end a double quoted attribute value or open a tag.
	 */
	private static String escapeAttributeChars(String value)
	{
		// Ampersands are left alone, so URLs built with "&amp;" separators keep them; for example
		// a"b<c becomes a&quot;b&lt;c. The value must not be null.
		return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Formats a date with one of the shared formats, one thread at a time.
	 */
	private static String formatDate(SimpleDateFormat format, Date date)
	{
		// Locking on the shared formatter serializes concurrent renders that use the same pattern,
		// while different formatters do not block each other.
		synchronized (format)
		{
			return format.format(date);
		}
	}

	/**
	 * Tells whether a link runs script, or hides its scheme behind character references.
	 */
	private static boolean isScriptLink(String link)
	{
		// Encoded colons (hex, decimal or named reference) become real colons, then whitespace,
		// control characters and the named tab and newline references are removed before
		// lower-casing. So "Java Script&#58;x" normalizes to "javascript:x" and is caught below.
		String s = link.replaceAll("&#[xX]0*3[aA];?|&#0*58;?|&colon;", ":").replaceAll("[\\s\\p{Cntrl}]|&tab;|&newline;", "").toLowerCase();
		int colon = s.indexOf(':');
		// With no colon there is no scheme at all, so the link is a relative reference and not
		// script.
		if (colon < 0)
		{
			return false;
		}
		String scheme = s.substring(0, colon);
		// A slash, question mark or hash before the first colon means the colon belongs to a path,
		// query or fragment, as in "/a?b=c:d", so the link has no scheme.
		if (scheme.indexOf('/') >= 0 || scheme.indexOf('?') >= 0 || scheme.indexOf('#') >= 0)
		{
			return false;
		}
		// Any ampersand left in the scheme is an unresolved character reference and is treated as
		// script. Otherwise only the javascript, vbscript and data schemes match.
		return scheme.indexOf('&') >= 0 || "javascript".equals(scheme) || "vbscript".equals(scheme) || "data".equals(scheme);
	}

	/**
	 * Tells whether a link stays on this site, being relative or under the base URL.
	 */
	private boolean isLocalLink(String link)
	{
		// A network-path reference such as "//host/x", with either kind of slash, names another
		// host even without a scheme, so it is not treated as relative.
		link = link.trim();
		boolean networkPath = link.length() > 1 && (link.charAt(0) == '/' || link.charAt(0) == '\\') && (link.charAt(1) == '/' || link.charAt(1) == '\\');
		// The pattern is URI scheme syntax: a letter, then letters, digits, plus, dot or hyphen,
		// then a colon; "(?s)" lets the rest span line breaks. A link with neither a scheme nor a
		// network path, such as "/display/X", counts as local.
		if (!networkPath && !link.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:.*"))
		{
			return true;
		}
		// Absolute links count as local only under the configured base URL. With base B, "B"
		// itself and "B/pages" match, but "Bother/pages" does not, because the prefix must end in
		// a slash. A missing or empty base URL makes every absolute link non-local.
		String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
		return baseUrl != null && baseUrl.length() > 0 && (link.equals(baseUrl) || link.startsWith(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/"));
	}

	/**
	 * Escapes a value for use inside a single quoted javascript string within an attribute.
	 */
	private static String escapeJavascriptString(String value)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' || c == ':' || c == ' ')
			{
				sb.append(c);
			}
			else
			{
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++)
				{
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the children of a page, or the top level pages of a space, that the current user may view.
	 */
	private List getSortedChildren(ContentEntityObject ceo)
	{
		// Both branches keep only entries the current thread's user may VIEW, so the next, prev,
		// first and last links skip hidden siblings. Any entity other than a Page or
		// SpaceDescription yields null.
		User user = AuthenticatedUserThreadLocal.getUser();
		if (ceo instanceof Page)
		{
			return permissionManager.getPermittedEntities(user, Permission.VIEW, ((Page)ceo).getSortedChildren());
		}
		else
		if (ceo instanceof SpaceDescription)
		{
			return permissionManager.getPermittedEntities(user, Permission.VIEW, pageManager.getTopLevelPages(((SpaceDescription)ceo).getSpace()));
		}
		return null;
	}

	/**
	 * Returns "" for anonymous visitors when hideanon is true, and when checkFlags rejects the
	 * entry. Otherwise the branches below only set local state (href, img, rel, nofollow, body,
	 * substitutions), and the shared tail after the chain turns that state into markup. The
	 * parameters map is written to in places (location, key, imginside), so the caller sees those
	 * entries afterwards.
	 */
	@Override
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException
	{
		// do not display if the user is anonymous
		if ("true".equalsIgnoreCase((String)parameters.get("hideanon")) && getRemoteUser() == null)
		{
			return "";
		}

		// check to see if we can display this menu
		if (!checkFlags(parameters, renderContext))
		{
			return "";
		}

		// an entry with no body takes its caption
		if (body == null || body.length() == 0)
		{
			// With neither body nor caption the body becomes empty, and later branches such as
			// webui, tinyurl or wikipage may then supply a label.
			body = parameters.get("caption") != null ? (String) parameters.get("caption") : "";
		}

		// get link type, default is wiki page
		String linktype = (String) parameters.get("0");
		// The unnamed first macro argument arrives under key "0".
		if (linktype == null)
		{
			linktype = "wikipage";
		}

		// get space key, if none then take from page's context
		String spaceKey = (String) parameters.get("space");
		// A missing space key and "@current" both mean the space of the page being rendered;
		// outside a PageContext the key is left as given.
		if (spaceKey == null || "@current".equalsIgnoreCase(spaceKey))
		{
			if (renderContext instanceof PageContext)
			{
				spaceKey = ((PageContext) renderContext).getSpaceKey();
			}
		}
		// The resolved space key, and the entity below, are published as render context params for
		// other code that reads them during the same render.
		renderContext.addParam("zaldaria-builder.menulink.spacekey", spaceKey);

		Map params = new HashMap();
		// set page name and space
		String pageTitle = (String)parameters.get("page");
		if (pageTitle != null)
		{
			params.put("page", pageTitle);
		}
		params.put("space", spaceKey);

		ContentEntityObject entity = getCEO(params, renderContext, "@current");
		renderContext.addParam("zaldaria-builder.menulink.entity", entity);

		// allow for variable substitution
		Substitutor substitutor = substitutorFactory
			.create()
			.setRenderContext(renderContext)
			.setEntity(entity)
			.setSpaceKey(spaceKey);

		// get tooltip
		String tooltip = (String) parameters.get("tooltip");
		// The default tooltip is the target page name. The preset below makes it empty unless a
		// navigation branch (next, prev, parent, first, last, firstchild, lastchild) fills it with
		// a title.
		if (tooltip == null)
		{
			tooltip = "%targetpagename%";
		}
		substitutor.put("targetpagename", "");

		// rel collects space-separated tokens. Branches append words such as " home" or " next",
		// and nofollow is added at the end when the nofollow flag is set.
		String rel = (String) parameters.get("rel");
		if (rel == null)
		{
			rel = "";
		}

		// get the link to navigate to
		String href = null;
		String img = null;
		String htmlId = (String) parameters.get("linkId");
		boolean nofollow = false;

		String target = (String) parameters.get("target");
		String classname = (String) parameters.get("class");

		// alias lookup
		WebuiAlias alias = webuiAliasManager.getAlias(linktype);
		// An alias redirects a link type in one of two ways. With a URL, the URL is substituted
		// and possibly resolved to a page, while the link type stays unchanged, so unless the type
		// also matches a branch below the alias URL becomes the href. With a location and key, the
		// entry is turned into a webui item.
		if (alias != null)
		{
			// if alias url is specified
			if (alias.getUrl() != null && alias.getUrl().length() != 0)
			{
				href = substitutor.replace(alias.getUrl());
				// A URL with no "http", no leading slash or backslash and no %context placeholder
				// is read as "SPACE:Title" or as a bare title in the current space. For example,
				// "DOC:Home" looks up page Home in space DOC; if no page is found, the text stays
				// as the href.
				if (href != null && href.indexOf("http") < 0 && href.charAt(0) != '/' && href.charAt(0) != '\\' && href.indexOf("%context") < 0 )
				{
					String sp = spaceKey;
					String pn = href;
					String[] parts = href.split(":");
					if (parts.length > 1)
					{
						sp = parts[0];
						pn = parts[1];
					}
					ContentEntityObject p = pageManager.getPage(sp, pn);
					if (p != null)
					{
						href = contextPath() + p.getUrlPath();
					}
				}
			}
			// lookup web ui item in cache
			else
			if (alias.getLocation() != null && alias.getKey() != null)
			{
				// Converting to webui marks the link nofollow and writes location and key into
				// parameters, so the webui branch reads them as if the user had given them.
				nofollow = true;
				linktype = "webui";
				parameters.put("location", alias.getLocation());
				parameters.put("key", alias.getKey());
			}

			// A non-empty alias rel replaces the rel parameter instead of extending it.
			if (alias.getRel() != null && alias.getRel().length() != 0)
			{
				rel = alias.getRel();
			}
		}

		// builder mode, edit and move links are not generated in edit mode
		String mode = (String)BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.mode");

		// Null for anonymous visitors; many branches test it before building a link.
		User user = getRemoteUser();

		// checks for web ui items
		if ("webui".equalsIgnoreCase(linktype))
		{
			String location = (String)parameters.get("location");
			String key = (String)parameters.get("key");
			// webui links do not show for custom pages
			if (("system.page".equalsIgnoreCase(location) && !(entity instanceof AbstractPage)) || ("system.news".equalsIgnoreCase(location) && !(entity instanceof AbstractPage)))
			{
				// Page and news web items need a real page or blog post as the entity, so other
				// entities get no output at all.
				return "";
			}

			// create context
			Map context = makeContextMap(renderContext);
			GlobalHelper helper = getGlobalHelper(renderContext);
			if (helper != null)
			{
				if (helper.getAction() != null)
				{
					context.put("action", helper.getAction());
				}
			}

			// get web items for current location
			HashMap items = getWebItemsForLocation(location, context, renderContext);

			// search for user's web item in map
			if (items.containsKey(key.toLowerCase()))
			{
				// An unknown key leaves href null, so the entry shows only its caption text.
				WebItemModuleDescriptor webitem = (WebItemModuleDescriptor) items.get(key.toLowerCase());
				if (webitem != null && webitem.getLink() != null)
				{
					// get url
					href = contextPath() + webitem.getLink().getRenderedUrl(context);
					htmlId = webitem.getLink().getId();
					if (href != null)
					{
						// get icon
						WebIcon icon = webitem.getIcon();
						if (icon != null)
						{
							try
							{
								// An icon whose URL is missing throws NullPointerException here,
								// and the entry is then treated as having no icon.
								img = contextPath() + icon.getUrl().getRenderedUrl(context);
							}
							catch (NullPointerException e)
							{
								// ignore, no icon
							}
						}
						// get title
						if (body.length() == 0)
						{
							body = webitem.getWebLabel().getDisplayableLabel((HttpServletRequest) BuilderUtils.getRequest(renderContext), context);
						}
						// An item with no caption and no label but with an icon gets its image
						// inside the anchor, which also satisfies the later "icon or caption"
						// check.
						if (body.length() == 0 && img != null)
						{
							parameters.put("imginside", "true");
						}
						// An explicit tooltip parameter wins; otherwise the item's own tooltip, if
						// any, replaces the default target page name.
						if (parameters.get("tooltip") == null && webitem.getTooltip() != null)
						{
							String itemTooltip = webitem.getTooltip().getDisplayableLabel((HttpServletRequest) BuilderUtils.getRequest(renderContext), context);
							if (itemTooltip != null)
							{
								tooltip = itemTooltip;
							}
						}
						// append class to any existing classes
						if (webitem.getStyleClass() != null)
						{
							if (classname == null)
							{
								classname = "";
							}
							// The item's style class is appended directly to the class parameter,
							// starting from an empty string when none was given.
							classname += webitem.getStyleClass();
						}
					}
				}
			}
		}
		// tinyurl
		else
		if ("tinyurl".equalsIgnoreCase(linktype))
		{
			if (entity instanceof AbstractPage)
			{
				// The tiny URL identifier also serves as the caption when no caption was given.
				TinyUrl tinyurl = new TinyUrl((AbstractPage) entity);
				href = contextPath() + "/x/" + tinyurl.getIdentifier();
				nofollow = true;
				if (body.length() == 0)
				{
					body = tinyurl.getIdentifier();
				}
			}
		}
		//trimcomments
		else
		if ("trimcomments".equalsIgnoreCase(linktype) && isAdmin(renderContext))
		{
			// Needs a site administrator and a page or blog post in the render context.
			if (isAdmin(renderContext) && entity(renderContext) instanceof AbstractPage)
			{
				href = contextPath()  + "/builder/trimcomments.action?pageId=" + pageId(renderContext);
			}
		}
		// dashboard menu
		else
		if ("dashboard".equalsIgnoreCase(linktype))
		{
			if (canUseConfluence(renderContext))
			{
				href = contextPath()  + "/dashboard.action";
			}
		}
		// pageView menu
		else
		if ("pageView".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			href = currentPageUrl(renderContext);
		}
		// normalView
		else
		if ("normalView".equalsIgnoreCase(linktype) || "use-layout".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			// Both types point back at the current URL with decorator=normal added.
			href = currentUrl(renderContext, "decorator=normal");
		}
		//viewSource
		else
		if ("viewSource".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			if (pageId(renderContext) != null)
			{
				href = contextPath()  + "/pages/viewpagesrc.action?pageId=" + pageId(renderContext);
			}
		}
		// printableView menu
		else
		if ("printableView".equalsIgnoreCase(linktype) || "printable".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			href = currentUrl(renderContext, "decorator=printable");
		}
		// exportpdf menu
		else
		if ("exportPDF".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			// blog posts only on build 411
			String buildNo = com.atlassian.confluence.util.GeneralUtil.getBuildNumber();
			// Pages always qualify. Blog posts qualify only when the Confluence build number is
			// exactly "411". Export permission and a page id are also required.
			if ( ( (entity instanceof Page) || (entity instanceof BlogPost && "411".equalsIgnoreCase(buildNo)) ) && hasExportPermission(renderContext) && pageId(renderContext) != null)
			{
				href = contextPath()  + "/spaces/flyingpdf/pdfpageexport.action?pageId=" + pageId(renderContext) + "&amp;type=TYPE_PDF";
			}
		}
		// exportword menu
		else
		if ("exportWord".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			// blog posts only on build 411
			String buildNo = com.atlassian.confluence.util.GeneralUtil.getBuildNumber();
			if (( (entity instanceof Page) || (entity instanceof BlogPost && "411".equalsIgnoreCase(buildNo)) ) && hasExportPermission(renderContext) && pageId(renderContext) != null)
			{
				href = contextPath()  + "/exportword?pageId=" + pageId(renderContext);
			}
		}
		// exportmail menu
		else
		if ("exportMail".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			// The mail id is read from the page.mailId property of the decorated page kept in
			// builder data; without that page no link is made.
			com.opensymphony.module.sitemesh.parser.AbstractPage sitemeshPage = (com.opensymphony.module.sitemesh.parser.AbstractPage)BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.sitemeshPage");
			if (sitemeshPage != null)
			{
				String mailId = sitemeshPage.getProperty("page.mailId");

				String parent = (String)parameters.get("parent");
				if (spaceKey == null)
				{
					spaceKey = spaceKey(renderContext);
				}
				ContentEntityObject parentEntity;

				// The new page's parent is the page named by the parent parameter, else the space
				// home page. When the space does not exist, the site home page title from global
				// settings is looked up under that space key instead.
				if (parent == null)
				{
					Space space = spaceManager.getSpace(spaceKey);
					if (space == null)
					{
						// get home page from global settings
						Settings globalSettings = settingsManager.getGlobalSettings();
						parent = globalSettings.getSiteHomePage();
						parentEntity = pageManager.getPage(spaceKey, parent);
					}
					else
					{
						parentEntity = space.getHomePage();
					}
				}
				else
				{
					parentEntity = pageManager.getPage(spaceKey, parent);
				}
				if (parentEntity != null && mailId != null && parentEntity != null && canCreatePage(renderContext))
				{
					// Query separators are written as "&amp;" because the href is later escaped
					// without touching ampersands, so they reach the HTML as written.
					href = contextPath()  + "/plugins/builder/exportmailtopage.action?mailId=" + mailId + "&amp;spaceKey=" + spaceKey + "&amp;parentId=" + parentEntity.getId() + "&amp;decorator=main";
				}
			}

		}
		// info
		else
		if ("information".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			// Logged-in users, and anonymous visitors who may create pages, get the info link for
			// pages and blog posts.
			if ((user != null || canCreatePage(renderContext)) && ((entity instanceof Page) || entity instanceof BlogPost))
			{
				href = contextPath()  + "/pages/viewinfo.action?pageId=" + entity.getId();
			}
		}
		// home link
		else
		if ("home".equalsIgnoreCase(linktype))
		{
			if (canUseConfluence(renderContext) && (spaceKey(renderContext) == null || canViewSpace(renderContext)))
			{
				// Needs Confluence use permission and, when the render context has a space, view
				// permission on it; the rel gains " home".
				href = homepage(renderContext);
				rel = rel + " home";
			}
		}
		// news link
		else
		if ("news".equalsIgnoreCase(linktype))
		{
			if (spaceKey != null && canUseConfluence(renderContext) && canViewSpace(renderContext))
			{
				href = contextPath()  + "/pages/viewrecentblogposts.action?key=" + spaceKey;
			}
		}
		// recent link
		else
		if ("recent".equalsIgnoreCase(linktype))
		{
			if (spaceKey != null && canUseConfluence(renderContext) && canViewSpace(renderContext))
			{
				href = contextPath()  + "/pages/recentlyupdated.action?key=" + spaceKey;
			}
		}
		// rss
		else
		if ("RSS".equalsIgnoreCase(linktype))
		{
			href = contextPath()  + "/dashboard/configurerssfeed.action";
		}
		// index
		else
		if ("index".equalsIgnoreCase(linktype))
		{
			if (spaceKey != null && canUseConfluence(renderContext) && canViewSpace(renderContext))
			{
				href = contextPath() + "/pages/listpages-alphaview.action?key=" + spaceKey;
				rel += " index";
			}
		}
		// map
		else
		if ("map".equalsIgnoreCase(linktype))
		{
			if (spaceKey != null && canUseConfluence(renderContext) && canViewSpace(renderContext))
			{
				String openId = "";
				// On a page, the directory view opens at that page through openId.
				if (renderContext instanceof PageContext)
				{
					if (entity(renderContext) instanceof AbstractPage && pageId(renderContext) != null)
					{
						openId = "&amp;openId=" + pageId(renderContext);
					}
				}
				href = contextPath() + "/pages/listpages-dirview.action?key=" + spaceKey + openId;
			}
		}
		//labels
		else
		if ("labels".equalsIgnoreCase(linktype) || "globallabels".equalsIgnoreCase(linktype))
		{
			// Without a space key, or for globallabels, the heatmap covers the whole site;
			// otherwise it is limited to the space.
			if (canUseConfluence(renderContext) && (spaceKey == null || canViewSpace(renderContext)))
			{
				if (spaceKey != null && !"globallabels".equalsIgnoreCase(linktype))
				{
					href = contextPath() + "/labels/listlabels-heatmap.action?key=" + spaceKey;
				}
				else
				{
					href = contextPath() + "/labels/listlabels-heatmap.action";
				}
			}
		}
		// attachments link
		else
		if ("spaceattachments".equalsIgnoreCase(linktype))
		{
			if (spaceKey != null && canUseConfluence(renderContext) && canViewSpace(renderContext))
			{
				nofollow = true;
				// The count word is registered as a function that the substitutor evaluates
				// against its context entity, rather than as a fixed string.
				substitutor.put("count", new SubstitutionFunction()
				{
					public String apply(SubstitutionContext context, String... param)
					{
						List attachments = attachmentManager.getLatestVersionsOfAttachments(context.getEntity());
						return attachments != null ? String.valueOf(attachments.size()) : "";
					}
				});
				href = contextPath() + "/spaces/listattachmentsforspace.action?key=" + spaceKey;
			}
		}
		// signup link
		else
		if ("signup".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			// Shown only to anonymous visitors, and only when public signup is not denied.
			if (user == null && !isDenyPublicSignup(renderContext))
			{
				href = contextPath() + "/signup.action";
			}
		}
		// history link
		else
		if ("history".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			UserHistory userHistory = (UserHistory)BuilderUtils.getFromHttpSession(renderContext, "confluence.user.history");
			if (userHistory != null)
			{
				// The popup grows 25 pixels per history entry on a base of 100, so 8 entries give
				// a height of 300.
				long windowHeight = 100 + (25 * userHistory.getContent().size());
				href = "javascript:void(window.open('" + contextPath()  + "/users/viewuserhistory.action','user_history', 'width=620, height=" + windowHeight + ", resizable'));";
			}
		}
		// logout link
		else
		if ("logout".equalsIgnoreCase(linktype))
		{
			if (user != null)
			{
				SecurityConfig securityConfig = SecurityConfigFactory.getInstance();
				String logoutURL = securityConfig.getLogoutURL();
				// A Seraph logout URL containing the original-URL placeholder gets ${originalUrl}
				// or ${originalurl} replaced by the URL-encoded base URL plus /logout.action. A
				// missing URL falls back to /logout.action, and a URL not starting with "http"
				// gets the context path.
				if (logoutURL != null && logoutURL.toLowerCase().indexOf("originalurl") > -1)
				{
					Settings globalSettings = settingsManager.getGlobalSettings();
					String shibUrl = GeneralUtil.urlEncode(globalSettings.getBaseUrl() + "/logout.action");
					logoutURL = logoutURL.replaceAll("\\$\\{original[Uu]rl\\}", shibUrl);
				}
				if (logoutURL == null)
				{
					logoutURL = "/logout.action";
				}
				if (!logoutURL.startsWith("http"))
				{
					logoutURL = contextPath() + logoutURL;
				}
				nofollow = true;
				href = logoutURL;
			}
		}
		// login link
		else
		if ("login".equalsIgnoreCase(linktype))
		{
			if (user == null)
			{
				ServletRequest req = BuilderUtils.getRequest(renderContext);
				String currentPage = "";
				SecurityConfig securityConfig = SecurityConfigFactory.getInstance();
				String loginURL = securityConfig.getLinkLoginURL();
				if (req != null)
				{
					// The original URL recorded by Seraph becomes the post-login destination. For
					// logout, login, signup and forgotten user name or password pages no
					// destination is added, and currentPage is reset to empty.
					currentPage = (String)req.getAttribute("atlassian.core.seraph.original.url");
					if (currentPage != null && currentPage.indexOf("logout.action") <= -1 && currentPage.indexOf("login.action") <= -1 && currentPage.indexOf("signup.action") <= -1
							&& currentPage.indexOf("/forgotuserpassword.action") <= -1 && currentPage.indexOf("/forgotusername.action") <= -1 )
					{
						// With the placeholder, the full URL is substituted into the login URL and
						// os_destination is also appended, joined by "&amp;" when the URL already
						// has a "?" and by "?" otherwise. A plain login URL gets
						// "?os_destination=" followed by the URL-encoded page path.
						if (loginURL != null && loginURL.toLowerCase().indexOf("originalurl") > -1)
						{
							Settings globalSettings = settingsManager.getGlobalSettings();
							String shibUrl = GeneralUtil.urlEncode(globalSettings.getBaseUrl() + currentPage);
							loginURL = loginURL.replaceAll("\\$\\{original[Uu]rl\\}", shibUrl);

							String queryChar = "&amp;";
							if (loginURL.indexOf("?") < 0)
							{
								queryChar = "?";
							}

							currentPage = queryChar + "os_destination=" + GeneralUtil.urlEncode(currentPage);
						}
						else
						{
							currentPage = "?os_destination=" + GeneralUtil.urlEncode(currentPage);
						}
					}
					else
					{
						currentPage = "";
					}
				}
				// The login URL from the Seraph security configuration must be set for this
				// branch; a value not starting with "http" gets the context path.
				if (!loginURL.startsWith("http"))
				{
					loginURL = contextPath() + loginURL;
				}
				nofollow = true;
				href = loginURL + currentPage;
			}
		}
		// profile link
		else
		if ("profile".equalsIgnoreCase(linktype))
		{
			if (user != null)
			{
				// The user name is double URL-encoded before it goes into the profile URL.
				href = contextPath() + "/users/viewuserprofile.action?username=" + GeneralUtil.doubleUrlEncode(user.getName());
			}
		}
		// editprofile link
		else
		if ("editprofile".equalsIgnoreCase(linktype))
		{
			if (user != null)
			{
				href = contextPath() + "/users/editmyprofile.action";
			}
		}

	// links
		// mail link
		else
		if ("mail".equalsIgnoreCase(linktype))
		{
			if (canViewSpace(renderContext) && hasMailAccounts(renderContext))
			{
				href = contextPath()  + "/spaces/viewmailarchive.action?key=" + spaceKey(renderContext);
			}
		}
		// children link
		else
		if ("children".equalsIgnoreCase(linktype))
		{
			if (entity instanceof Page)
			{
				nofollow = true;
				List children = ((Page) entity).getChildren();
				// force=true shows the toggle even for a page without children.
				boolean force = "true".equalsIgnoreCase((String)parameters.get("force"));
				if (force || children.size() > 0)
				{
					// The visibility preference comes from the session attribute first, then the
					// user's stored property, and defaults to shown. The link always points at the
					// opposite state.
					Boolean childrenShowing = (Boolean) BuilderUtils.getFromHttpSession(renderContext, "confluence.show.children");
					if (childrenShowing == null)
					{
						if (user != null)
						{
							childrenShowing = userAccessor.getPropertySet(user).getBoolean("confluence.user.runtime.show-children");
						}
						if (childrenShowing == null)
						{
							childrenShowing = Boolean.TRUE;
						}
					}

					String childrenCount = "";
					if (children != null)
					{
						childrenCount = String.valueOf(children.size());
					}
					// The child count is offered as the count word for caption and tooltip.
					substitutor.put("count", childrenCount);

					// The checked icon means children are shown now, and the link turns them off;
					// the unchecked icon does the reverse.
					if (childrenShowing == Boolean.TRUE)
					{
						img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/checkbox-1.gif");
						href = currentUrl(renderContext, "showChildren=false");
					}
					else
					{
						img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/checkbox-0.gif");
						href = currentUrl(renderContext, "showChildren=true");
					}
				}
			}
		}
		// comments link
		else
		if ("comments".equalsIgnoreCase(linktype))
		{
			if (entity instanceof AbstractPage)
			{
				nofollow = true;
				List comments = ((AbstractPage) entity).getComments();
				boolean force = "true".equalsIgnoreCase((String)parameters.get("force"));
				// Same rules as the children toggle, but applied to the page's comments, with
				// links built from the current page URL instead of the current URL.
				if (force || comments.size() > 0)
				{
					Boolean commentsShowing = (Boolean) BuilderUtils.getFromHttpSession(renderContext, "confluence.show.comments");
					if (commentsShowing == null)
					{
						if (user != null)
						{
							commentsShowing = userAccessor.getPropertySet(user).getBoolean("confluence.user.runtime.show-comments");
						}
						if (commentsShowing == null)
						{
							commentsShowing = Boolean.TRUE;
						}
					}

					String commentsCount = "";
					if (comments != null)
					{
						commentsCount = String.valueOf(comments.size());
					}
					substitutor.put("count", commentsCount);

					if (commentsShowing == Boolean.TRUE)
					{
						img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/checkbox-1.gif");
						href = currentPageUrl(renderContext, "showComments=false");
					}
					else
					{
						img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/checkbox-0.gif");
						href = currentPageUrl(renderContext, "showComments=true");
					}
				}
			}
		}
		else
		if ("newpage".equalsIgnoreCase(linktype))
		{
			if (canCreatePage(renderContext) && spaceKey(renderContext) != null)
			{
				nofollow = true;
				String fromPageId = "";
				// From a page or blog post, the new page is created from it, with its URL-encoded
				// title passed as the parent page string.
				if (entity instanceof AbstractPage)
				{
					if (pageId(renderContext) != null)
					{
						fromPageId = "&amp;fromPageId=" + pageId(renderContext) + "&amp;parentPageString=" + GeneralUtil.urlEncode(entity.getTitle());
					}
				}

				// process template definition extensions
				String templateString = "";
				String action = "/pages/createpage.action";
				String templateName = (String)parameters.get("template");
				// Unless view=true, a Confluence template with exactly this name is searched in
				// the current space and then among the global templates. A match uses the
				// variable-entry create action; otherwise the name goes to the builder's
				// generate-page action with the flattened layout id and space key, plus mode=view
				// when requested.
				if (templateName != null)
				{
					// edit/view modes
					boolean view = "true".equalsIgnoreCase((String)parameters.get("view"));

					// use confluence templates
					PageTemplate pt = null;
					if (!view)
					{
						pt = pageTemplateManager.getPageTemplate(templateName, space(renderContext));
						if (pt == null)
						{
							List pageTemplates = pageTemplateManager.getGlobalPageTemplates();
							Iterator i = pageTemplates.iterator();
							while (pt == null && i.hasNext())
							{
								PageTemplate t = (PageTemplate)i.next();
								if (t.getName().equals(templateName))
									pt = t;
							}
						}
					}

					if (pt != null)
					{
						templateString = "&amp;templateId=" + pt.getId();
						action = "/pages/createpage-entervariables.action";
					}
					// use site builder templates
					else
					{
						Layout layout = layoutManager.getFlattenedLayout(renderContext);
						templateString = "&amp;template=" + templateName + "&amp;layoutId=" + layout.getLayoutId();
						if (space(renderContext) != null)
						{
							templateString = templateString + "&amp;key=" + space(renderContext).getKey();
						}
						if (view)
						{
							templateString = templateString + "&amp;mode=view";
						}
						action = "/plugins/builder/generate-page.action";
					}
				}

				String title = (String)parameters.get("title");
				if (title != null)
				{
					// A title that already names a page gets a numbered suffix. "%index%" is added
					// if absent and filled with the lowest free number from 1, so with "Notes" and
					// "Notes 1" taken the title becomes "Notes 2".
					title = substitutor.replace(title);
					if (pageManager.getPage(spaceKey(renderContext), title) != null)
					{
						if (title.indexOf("%index%") < 0)
						{
							title = title + " %index%";
						}
						int count = 1;
						while (pageManager.getPage(spaceKey(renderContext), title.replaceAll("%index%", String.valueOf(count))) != null)
						{
							count++;
						}
						title = title.replaceAll("%index%", String.valueOf(count));
					}

					title = "&amp;title=" + GeneralUtil.urlEncode(title);
				}
				else
				{
					title = "";
				}

				href = contextPath() + action + "?spaceKey=" + spaceKey(renderContext) + fromPageId + title + templateString;
			}
		}
		else
		if ("newnews".equalsIgnoreCase(linktype))
		{
			if (canCreateBlogPost(renderContext) && spaceKey(renderContext) != null)
			{
				nofollow = true;
				String fromPageId = "";
				// fromPageId stays empty, so the blog post link carries only the space key.
				href = contextPath() + "/pages/createblogpost.action?spaceKey=" + spaceKey(renderContext) + fromPageId;
			}
		}
		// newspace
		else
		if ("newspace".equalsIgnoreCase(linktype))
		{
			if (canCreateSpace(renderContext))
			{
				nofollow = true;
				href = contextPath() + "/spaces/createspace-start.action";
			}
		}
		// newcomment
		else
		if ("newcomment".equalsIgnoreCase(linktype))
		{
			if (canCreateComment(renderContext))
			{
				nofollow = true;
				if (entity instanceof Page || entity instanceof BlogPost)
				{
					// The link opens the comment area of the current page at the addcomment
					// fragment.
					href = currentPageUrl(renderContext, "showComments=true&amp;showCommentArea=true#addcomment");
				}
			}
		}
		// editInWord
		else
		if ("editinword".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			if (canEditPage(renderContext) && ((entity instanceof Page) || entity instanceof BlogPost))
			{
				// A script call rather than a URL; this link type is in the token exclusion list,
				// so no token is appended.
				href = "javascript:void(editInWord());";
			}
		}
		// edit link
		else
		if ("edit".equalsIgnoreCase(linktype) && !"edit".equalsIgnoreCase(mode))
		{
			nofollow = true;
			if (canEditPage(renderContext))
			{
				if (entity instanceof Page)
				{
					href = contextPath()  + "/pages/editpage.action?pageId=" + entity.getId();
				}
				else
				if (entity instanceof BlogPost)
				{
					href = contextPath()  + "/pages/editblogpost.action?pageId=" + entity.getId();
				}
			}
		}
		// move link
		else
		if ("move".equalsIgnoreCase(linktype) && !"edit".equalsIgnoreCase(mode))
		{
			nofollow = true;
			if (canEditPage(renderContext) && entity instanceof Page)
			{
				// A move is the edit page opened at its location section.
				href = contextPath() + "/pages/editpage.action?pageId=" + entity.getId() + "&amp;locationShowing=true#locationSection";
			}
		}
		// remove link
		else
		if ("remove".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			if (canRemovePage(renderContext))
			{
				// Pages and blog posts each get their own remove action; other entities get no
				// link.
				if (entity instanceof Page)
				{
					href = contextPath() + "/pages/removepage.action?pageId=" + entity.getId();
				}
				if (entity instanceof BlogPost)
				{
					href = contextPath()  + "/pages/removeblogpost.action?pageId=" + entity.getId();
				}
			}
		}
		// copy link
		else
		if ("copy".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			if (canEditPage(renderContext) && entity instanceof Page)
			{
				href = contextPath() + "/pages/copypage.action?idOfPageToCopy=" + entity.getId() + "&amp;spaceKey=" + spaceKey;
			}
		}
		// attachments link
		else
		if ("pageattachments".equalsIgnoreCase(linktype) || "viewattachments".equalsIgnoreCase(linktype))
		{
			// viewattachments skips the attach permission check that pageattachments needs.
			if (canAttachFile(renderContext) || "viewattachments".equalsIgnoreCase(linktype))
			{
				substitutor.put("count", new SubstitutionFunction()
				{
					public String apply(SubstitutionContext context, String... param)
					{
						List attachments = attachmentManager.getLatestVersionsOfAttachments(context.getEntity());
						return attachments != null ? String.valueOf(attachments.size()) : "";
					}
				});

				if (entity instanceof Page)
				{
					nofollow = true;
					href = contextPath() + "/pages/viewpageattachments.action?pageId=" + entity.getId();
				}
				if (entity instanceof BlogPost)
				{
					nofollow = true;
					href = contextPath() + "/pages/viewpageattachments.action?pageId=" + entity.getId();
				}
			}
		}
	// spaces links
		// spacetemplates link
		else
		if ("spacetemplates".equalsIgnoreCase(linktype))
		{
			if (isAdmin(renderContext) || isSpaceAdmin(renderContext))
			{
				if (spaceKey != null)
				{
					nofollow = true;
					href = contextPath() + "/pages/templates/listpagetemplates.action?key=" + spaceKey;
				}
			}
		}
		// globaltemplates link
		else
		if ("globaltemplates".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			if (isAdmin(renderContext))
			{
				href = contextPath()  + "/pages/templates/listpagetemplates.action";
			}
		}
		// colourscheme link
		else
		if ("colourscheme".equalsIgnoreCase(linktype))
		{
			// Site admins always qualify, and space admins only while the space layout is not
			// locked. Without a space in the render context, only site admins get the global
			// look-and-feel page.
			if (isAdmin(renderContext) || (isSpaceAdmin(renderContext) && !layoutManager.getSpaceLayoutLock(spaceKey)))
			{
				if (spaceKey(renderContext) != null)
				{
					href = contextPath() + "/spaces/lookandfeel.action?key=" + spaceKey(renderContext);
				}
				else
				if (isAdmin(renderContext))
				{
					href = contextPath() + "/admin/lookandfeel.action";
				}
			}
		}
		// confguretheme, configuretheme
		else
		if ("confguretheme".equalsIgnoreCase(linktype) || "configuretheme".equalsIgnoreCase(linktype) || "chooselayout".equalsIgnoreCase(linktype))
		{
			// Here the layout lock blocks site and space admins alike, unlike in the colour scheme
			// branch.
			if ((isAdmin(renderContext) || isSpaceAdmin(renderContext)) && !layoutManager.getSpaceLayoutLock(spaceKey))
			{
				nofollow = true;
				if (spaceKey != null)
				{
					href = contextPath()  + "/builder/choose-layout.action?key=" + spaceKey + "&amp;loopbackURL=" + loopbackUrl(renderContext);
				}
				else
				if (isAdmin(renderContext))
				{
					href = contextPath()  + "/admin/builder/choose-layout.action?loopbackURL=" + loopbackUrl(renderContext);
				}
			}
		}
		//managelayouts
		else
		if ("managelayouts".equalsIgnoreCase(linktype))
		{
			if (isAdmin(renderContext) || isSpaceAdmin(renderContext))
			{
				// Besides admin rights, the builder's own manageLayouts permission is required.
				// Without a space key, only site admins get the global layout list.
				if (builderPermissionManager.hasGlobalPermission(user, "manageLayouts", spaceKey(renderContext)))
				{
					if (spaceKey != null)
					{
						nofollow = true;
						href = contextPath()  + "/builder/manage-layouts.action?key=" + spaceKey;
					}
					else
					if (isAdmin(renderContext))
					{
						nofollow = true;
						href = contextPath()  + "/builder/manage-layouts.action";
					}
				}
			}
		}
		// advanced
		else
		if ("advanced".equalsIgnoreCase(linktype))
		{
			if (spaceKey != null)
			{
				nofollow = true;
				href = contextPath() + "/spaces/viewspacesummary.action?key=" + spaceKey;
			}
		}
		// spaceadmin link
		else
		if ("spaceadmin".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			if ((isAdmin(renderContext) || isSpaceAdmin(renderContext)) && spaceKey != null)
			{
				href = contextPath()  + "/spaces/spaceadmin.action?key=" + spaceKey;
			}
		}
		// siteadmin link
		else
		if ("siteadmin".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			if (isAdmin(renderContext))
			{
				href = contextPath()  + "/admin/console.action";
			}
		}
	// user links
		// favourite page/space
		else
		if ("fav-menu".equalsIgnoreCase(linktype))
		{
			// The href is just "#". The space favourite state is checked first, so a favourite
			// space makes the words speak of the space even on a page. A favourite page switches
			// them to page and remove, and otherwise they read space and add.
			if (entity instanceof SpaceContentEntityObject && user != null)
			{
				nofollow = true;
				href = "#";
				Space space = ((SpaceContentEntityObject) entity).getSpace();
				List labels = space.getDescription().getLabels();
				Label label = labelManager.getLabel(new Label("favourite", Namespace.PERSONAL, user.getName()));
				if (labels != null && label != null && labels.indexOf(label) > -1)
				{
					img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/star_yellow.png");
					substitutor.put("page", "space");
					substitutor.put("Page", "Space");
					substitutor.put("add", "remove");
					substitutor.put("Add", "Remove");
				}
				else
				{
					labels = entity.getLabels();
					label = labelManager.getLabel(new Label("favourite", Namespace.PERSONAL, user.getName()));
					if (labels != null && label != null && labels.indexOf(label) > -1)
					{
						img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/star_yellow.png");
						substitutor.put("page", "page");
						substitutor.put("Page", "Page");
						substitutor.put("add", "remove");
						substitutor.put("Add", "Remove");
					}
					else
					{
						img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/star_grey.png");
						substitutor.put("page", "space");
						substitutor.put("Page", "Space");
						substitutor.put("add", "add");
						substitutor.put("Add", "Add");
					}
				}
			}
		}
		// watching page/space
		else
		if ("watch-menu".equalsIgnoreCase(linktype))
		{
			if (entity instanceof SpaceContentEntityObject && user != null)
			{
				nofollow = true;
				href = "#";
				Space space = ((SpaceContentEntityObject) entity).getSpace();
				// Same word scheme as fav-menu: a space watch is checked first, then a watch on
				// the page itself, and otherwise the words name the space with add.
				if (notificationManager.isUserWatchingPageOrSpace(user, space, null))
				{
					img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/eye.png");
					substitutor.put("page", "space");
					substitutor.put("Page", "Space");
					substitutor.put("add", "remove");
					substitutor.put("Add", "Remove");
				}
				else
				if (entity instanceof AbstractPage && notificationManager.isUserWatchingPageOrSpace(user, space, (AbstractPage) entity))
				{
					img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/eye.png");
					substitutor.put("page", "page");
					substitutor.put("Page", "Page");
					substitutor.put("add", "remove");
					substitutor.put("Add", "Remove");
				}
				else
				{
					img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/eye-off.png");
					substitutor.put("page", "space");
					substitutor.put("Page", "Space");
					substitutor.put("add", "add");
					substitutor.put("Add", "Add");
				}
			}
		}
		// favourite page/space
		else
		if ("favourite".equalsIgnoreCase(linktype) || "favouritespace".equalsIgnoreCase(linktype))
		{
			// favouritespace swaps the entity for the space description, so the label check and
			// the actions below apply to the space.
			if ("favouritespace".equalsIgnoreCase(linktype) && entity instanceof SpaceContentEntityObject)
			{
				Space sp = ((SpaceContentEntityObject) entity).getSpace();
				if (sp != null)
				{
					entity = sp.getDescription();
				}
			}
			nofollow = true;
			// the words before the user's own state is known, as for an anonymous visitor
			substitutor.put("add", "add");
			substitutor.put("Add", "Add");
			// Without a logged-in user, only the add words set above apply and no href is made, so
			// the entry shows its caption text only.
			if (user != null && entity != null && labelManager != null)
			{
				if (entity instanceof AbstractPage)
				{
					substitutor.put("page", "page");
					substitutor.put("Page", "Page");
				}
				else
				if (entity instanceof SpaceDescription)
				{
					substitutor.put("page", "space");
					substitutor.put("Page", "Space");
				}
				List labels = entity.getLabels();
				Label label = labelManager.getLabel(new Label("favourite", Namespace.PERSONAL, user.getName()));
				// The favourite marker is the user's personal "favourite" label. When it is
				// present, the link removes it and shows a yellow star; otherwise the link adds it
				// with a grey star. Either way a link is made only when the user may view the
				// space or the page.
				if (labels != null && label != null && labels.indexOf(label) > -1)
				{
					substitutor.put("add", "remove");
					substitutor.put("Add", "Remove");
					img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/star_yellow.png");

					// space favourite
					if (entity instanceof SpaceDescription && permissionManager.hasPermission(user, Permission.VIEW, space(renderContext)))
					{
						href = contextPath() + "/plugins/builder/removespacefromfavourites.action?key=" + spaceKey(renderContext) + "&amp;loopbackURL=" + loopbackUrl(renderContext);
					}
					else
					// page favourite
					if (entity instanceof AbstractPage && permissionManager.hasPermission(user, Permission.VIEW, entity(renderContext)))
					{
						href = contextPath()  + "/labels/removefavourite.action?entityId=" + pageId(renderContext);
					}
				}
				else
				{
					substitutor.put("add", "add");
					substitutor.put("Add", "Add");
					img = webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/star_grey.png");

					// space favourite
					if (entity instanceof SpaceDescription && permissionManager.hasPermission(user, Permission.VIEW, space(renderContext)))
					{
						href = contextPath() + "/plugins/builder/addspacetofavourites.action?key=" + spaceKey(renderContext) + "&amp;loopbackURL=" + loopbackUrl(renderContext);
					}
					else
					// page favourite
					if (entity instanceof AbstractPage && permissionManager.hasPermission(user, Permission.VIEW, entity(renderContext)))
					{
						href = contextPath()  + "/labels/addfavourite.action?entityId=" + pageId(renderContext);
					}
				}
			}
		}
		// watch/page/space
		else
		if ("watch".equalsIgnoreCase(linktype) || "watchspace".equalsIgnoreCase(linktype) || "watchpage".equalsIgnoreCase(linktype))
		{
			Space space = space(renderContext);
			// the words before the user's own state is known, as for an anonymous visitor
			substitutor.put("add", "add");
			substitutor.put("Add", "Add");
			substitutor.put("watch", "watch");
			substitutor.put("Watch", "Watch");
			substitutor.put("watching", "watch");
			substitutor.put("Watching", "Watch");
			// Needs a user, a space and configured mail servers; otherwise only the default words
			// above apply and no link is made.
			if (user != null && space != null && hasMailServers(renderContext))
			{
				// The space branch is taken for a space description entity or the watchspace type,
				// but never for watchpage.
				if (((entity instanceof SpaceDescription) || "watchspace".equalsIgnoreCase(linktype)) && !"watchpage".equalsIgnoreCase(linktype))
				{
					substitutor.put("page", "space");
					substitutor.put("Page", "Space");

					if (notificationManager.getNotificationByUserAndSpace(user, space.getKey()) != null)
					{
						if (permissionManager.hasPermission(user, Permission.VIEW, space))
						{
							substitutor.put("add", "remove");
							substitutor.put("Add", "Remove");
							substitutor.put("watch", "unwatch");
							substitutor.put("Watch", "Unwatch");
							substitutor.put("watching", "watching");
							substitutor.put("Watching", "Watching");
							img = contextPath()  + "/images/icons/watch_cancel_16.gif";
							nofollow = true;
							href = contextPath() + "/plugins/builder/removespacenotification.action?key=" + space.getKey() + "&amp;loopbackURL=" + loopbackUrl(renderContext);
						}
					}
					else
					if (permissionManager.hasPermission(user, Permission.VIEW, space))
					{
						substitutor.put("add", "add");
						substitutor.put("Add", "Add");
						substitutor.put("watch", "watch");
						substitutor.put("Watch", "Watch");
						substitutor.put("watching", "watch");
						substitutor.put("Watching", "Watch");
						img = contextPath()  + "/images/icons/watch_16.gif";
						nofollow = true;
						href = contextPath() + "/plugins/builder/addspacenotification.action?key=" + space.getKey() + "&amp;loopbackURL=" + loopbackUrl(renderContext);
					}
				}
				else
				if (entity instanceof AbstractPage)
				{
					substitutor.put("page", "page");
					substitutor.put("Page", "Page");
					// watching the whole space
					if (notificationManager.getNotificationByUserAndSpace(user, space.getKey()) != null && !"watchpage".equalsIgnoreCase(linktype))
					{
						substitutor.put("add", "remove");
						substitutor.put("Add", "Remove");
						substitutor.put("watch", "unwatch");
						substitutor.put("Watch", "Unwatch");
						substitutor.put("watching", "watching");
						substitutor.put("Watching", "Watching");
						img = contextPath()  + "/images/icons/watch_cancel_16.gif";
						nofollow = true;
						href = contextPath() + "/plugins/builder/removespacenotification.action?key=" + space.getKey() + "&amp;loopbackURL=" + loopbackUrl(renderContext);
					}
					else
					if (notificationManager.getNotificationByUserAndPage(user,(AbstractPage )entity) != null)
					{
						if (permissionManager.hasPermission(user, Permission.VIEW, entity(renderContext)))
						{
							substitutor.put("add", "remove");
							substitutor.put("Add", "Remove");
							substitutor.put("watch", "unwatch");
							substitutor.put("Watch", "Unwatch");
							substitutor.put("watching", "watching");
							substitutor.put("Watching", "Watching");
							img = contextPath()  + "/images/icons/watch_cancel_16.gif";
							nofollow = true;
							href = contextPath() + "/pages/removepagenotification.action?pageId=" + entity.getId();
						}
					}
					else
					if (permissionManager.hasPermission(user, Permission.VIEW, entity(renderContext)))
					{
						substitutor.put("add", "add");
						substitutor.put("Add", "Add");
						substitutor.put("watch", "watch");
						substitutor.put("Watch", "Watch");
						substitutor.put("watching", "watch");
						substitutor.put("Watching", "Watch");
						img = contextPath()  + "/images/icons/watch_16.gif";
						nofollow = true;
						href = contextPath() + "/pages/addpagenotification.action?pageId=" + entity.getId();
					}
				}
			}
		}
		// browse links
		else
		if ("browse".equalsIgnoreCase(linktype) || "browsespace".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			// The space key comes from the render context rather than the space parameter.
			href = contextPath() + "/spaces/browsespace.action?key=" + spaceKey(renderContext);
		}
		// search
		else
		if ("search".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			href = contextPath()  + "/dosearchsite.action";
		}
		// userspace
		else
		if ("userspace".equalsIgnoreCase(linktype))
		{
			if (user != null)
			{
				boolean generateLink = true;
				// With checkexists=true, the link appears only when the user's personal space
				// exists.
				if ("true".equalsIgnoreCase((String)parameters.get("checkexists")))
				{
					Space userspace = spaceManager.getPersonalSpace(user.getName());
					generateLink = (userspace != null);
				}
				if (generateLink)
				{
					href = contextPath()  + "/display/~" + user.getName();
				}
			}
		}
		// custom link
		else
		if ("custom".equalsIgnoreCase(linktype))
		{
			href = (String)parameters.get("link");
			// Custom links that run script are dropped, leaving href null so only the caption is
			// shown. Any other link, absolute or relative, is kept as given.
			if (href != null && isScriptLink(href))
			{
				href = null;
			}
		}
		// toggle visibility of an element
		else
		if ("toggleVisibility".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			String targetID = (String)parameters.get("toggle");
			if (targetID != null)
			{
				// The target id is escaped so that it cannot close the single-quoted string or the
				// attribute.
				href = "javascript:void(Visibility.toggleVisibility('" + escapeJavascriptString(targetID) + "',true));";
			}
		}
		// notation guide
		else
		if ("notationguide".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			href = "javascript:void(window.open('" + contextPath() + "/renderer/notationhelp.action','notation_help','width=780, height=580, resizable, scrollbars'));";
		}
		// toggle sidebar
		else
		if ("toggleSidebar".equalsIgnoreCase(linktype))
		{
			nofollow = true;
			String sidebar = (String)parameters.get("sidebar");
			if (sidebar != null)
			{
				// Any value other than "left" selects the right sidebar.
				String targetID = "left".equalsIgnoreCase(sidebar) ? "leftSidebar" : "rightSidebar";
				href = "javascript:void(Visibility.toggleSidebar('" + targetID + "'));";
			}
		}
		// people directory
		else
		if ("people".equalsIgnoreCase(linktype))
		{
			if (canUseConfluence(renderContext))
			{
				href = contextPath() + "/browsepeople.action";
			}
		}
		// site activity
		else
		if ("activity".equalsIgnoreCase(linktype))
		{
			// Only while the usage plugin is enabled: a space gets its own report for viewers, and
			// without a space, site admins get the global report with the words set to site.
			if (pluginAccessor.isPluginEnabled("com.atlassian.confluence.ext.usage"))
			{
				Space space = space(renderContext);
				if (space != null)
				{
					if (canViewSpace(renderContext))
					{
						href = contextPath()  + "/spaces/usage/report.action?key=" + space.getKey();
						substitutor.put("space", "space");
						substitutor.put("Space", "Space");
					}
				}
				else if (isAdmin(renderContext))
				{
					href = contextPath() + "/admin/globalusage.action";
					substitutor.put("space", "site");
					substitutor.put("Space", "Site");
				}
			}
		}
		// next
		else
		if ("next".equalsIgnoreCase(linktype))
		{
			if (entity instanceof Page && entity.isLatestVersion())
			{
				Page page = (Page) entity;
				ContentEntityObject parent = page.getParent();
				if (parent == null)
				{
					parent = page.getSpace().getDescription();
				}
				List children = getSortedChildren(parent);
				// Next is the following entry among the parent's permitted sorted children, or
				// among the space's top-level pages for a root page. With three siblings and the
				// page at index 2, index+1 is 3 and no link is made. The equals check avoids
				// linking a page to itself.
				int index = children.indexOf(page);
				if ((index+1) < children.size())
				{
					ContentEntityObject ceo = (ContentEntityObject) children.get(index+1);
					if (ceo != null && !ceo.equals(entity))
					{
						href = contextPath() + ceo.getUrlPath();
						rel = rel + " next";
						substitutor.put("targetpagename", ceo.getTitle());
					}
				}
			}
			else
			if (entity instanceof BlogPost && entity.isLatestVersion())
			{
				// For blog posts, next links the post returned by findPreviousBlogPost, and prev
				// below links the one from findNextBlogPost.
				BlogPost post = pageManager.findPreviousBlogPost((BlogPost) entity);
				if (post != null)
				{
					href = contextPath() + post.getUrlPath();
					rel = rel + " next";
					substitutor.put("targetpagename", post.getTitle());
				}
			}
		}
		// prev
		else
		if ("prev".equalsIgnoreCase(linktype))
		{
			if (entity instanceof Page && entity.isLatestVersion())
			{
				Page page = (Page) entity;
				ContentEntityObject parent = page.getParent();
				if (parent == null)
				{
					parent = page.getSpace().getDescription();
				}
				List children = getSortedChildren(parent);
				int index = children.indexOf(page);
				// The first sibling has index 0, so it gets no prev link.
				if (index-1 >= 0)
				{
					ContentEntityObject ceo = (ContentEntityObject) children.get(index-1);
					if (ceo != null && !ceo.equals(entity))
					{
						href = contextPath() + ceo.getUrlPath();
						rel = rel + " prev";
						substitutor.put("targetpagename", ceo.getTitle());
					}
				}
			}
			else
			if (entity instanceof BlogPost && entity.isLatestVersion())
			{
				BlogPost post = pageManager.findNextBlogPost((BlogPost) entity);
				if (post != null)
				{
					href = contextPath() + post.getUrlPath();
					rel = rel + " prev";
					substitutor.put("targetpagename", post.getTitle());
				}
			}
		}
		// parent
		else
		if ("parent".equalsIgnoreCase(linktype))
		{
			GlobalHelper helper = getGlobalHelper(renderContext);
			if (entity instanceof Page && entity.isLatestVersion())
			{
				Page page = (Page) entity;
				ContentEntityObject parent = page.getParent();
				// A root page falls back to the home page of the parent space known to
				// MetadataManager. Without one, the parent link goes to the dashboard, captioned
				// with the localized dashboard name.
				if (parent == null && MetadataManager.getInstance().hasParentSpace(page.getSpace()))
				{
					parent = MetadataManager.getInstance().getParentSpace(page.getSpace()).getHomePage();
				}
				if (parent != null)
				{
					href = contextPath() + parent.getUrlPath();
					rel = rel + " parent";
					substitutor.put("targetpagename", parent.getTitle());
				}
				else
				{
					href = contextPath() + "/dashboard.action";
					rel = rel + " parent";
					substitutor.put("targetpagename", getText("dashboard.name"));
				}
			}
			else
			if (entity instanceof BlogPost && entity.isLatestVersion())
			{
				BlogPost post = (BlogPost)entity;
				Date postingDate = post.getCreationDate();

				// A blog post's parent is its day listing at /display/KEY/yyyy/MM/dd, built from
				// the creation date and captioned "News from" plus the dd MMM, yyyy form.
				href = contextPath() + "/display/" + spaceKey + "/" + formatDate(yearFormat, postingDate) + "/" + formatDate(monthNumFormat, postingDate) + "/" + formatDate(dayFormat, postingDate);
				rel = rel + " parent";
				substitutor.put("targetpagename", "News from " + formatDate(newsfromFormat, postingDate));
			}
			else
			if (helper != null && helper.getAction() instanceof ViewBlogPostsByDateAction)
			{
				// On a blog-by-date view, the posting date is read in yyyy/MM/dd form and the link
				// goes up to the month listing; a date that fails to parse gives no link.
				String pd = ((ViewBlogPostsByDateAction)helper.getAction()).getPostingDate();
				try
				{
					Date postingDate = new SimpleDateFormat("yyyy/MM/dd").parse(pd);
					href = contextPath() + "/display/" + spaceKey + "/" + formatDate(yearFormat, postingDate) + "/" + formatDate(monthNumFormat, postingDate);
					rel = rel + " parent";
					substitutor.put("targetpagename", "News from " + formatDate(newsfromFormat, postingDate));
				}
				catch (ParseException e)
				{
					// ignore date
				}
			}
		}
		// first
		else
		if ("first".equalsIgnoreCase(linktype))
		{
			if (entity instanceof Page && entity.isLatestVersion())
			{
				Page page = (Page) entity;
				ContentEntityObject parent = page.getParent();
				if (parent == null)
				{
					parent = page.getSpace().getDescription();
				}
				List children = getSortedChildren(parent);
				// No link when the page itself is the first entry; the last branch below does the
				// same for the last entry.
				if (children.size() > 0)
				{
					ContentEntityObject ceo = (ContentEntityObject) children.get(0);
					if (ceo != null && !ceo.equals(entity))
					{
						href = contextPath() + ceo.getUrlPath();
						rel = rel + " first";
						substitutor.put("targetpagename", ceo.getTitle());
					}
				}
			}
		}
		// last
		else
		if ("last".equalsIgnoreCase(linktype))
		{
			if (entity instanceof Page && entity.isLatestVersion())
			{
				Page page = (Page) entity;
				ContentEntityObject parent = page.getParent();
				if (parent == null)
				{
					parent = page.getSpace().getDescription();
				}
				List children = getSortedChildren(parent);
				if (children.size() > 0)
				{
					ContentEntityObject ceo = (ContentEntityObject) children.get(children.size()-1);
					if (ceo != null && !ceo.equals(entity))
					{
						href = contextPath() + ceo.getUrlPath();
						rel = rel + " last";
						substitutor.put("targetpagename", ceo.getTitle());
					}
				}
			}
		}
		// firstchild
		else
		if ("firstchild".equalsIgnoreCase(linktype))
		{
			if (entity instanceof Page && entity.isLatestVersion())
			{
				// Unlike first and last, these use the children of the page itself.
				List children = getSortedChildren(entity);
				if (children.size() > 0)
				{
					ContentEntityObject ceo = (ContentEntityObject) children.get(0);
					if (ceo != null && !ceo.equals(entity))
					{
						href = contextPath() + ceo.getUrlPath();
						rel = rel + " firstchild";
						substitutor.put("targetpagename", ceo.getTitle());
					}
				}
			}
		}
		// lastchild
		else
		if ("lastchild".equalsIgnoreCase(linktype))
		{
			if (entity instanceof Page && entity.isLatestVersion())
			{
				List children = getSortedChildren(entity);
				if (children.size() > 0)
				{
					ContentEntityObject ceo = (ContentEntityObject) children.get(children.size()-1);
					if (ceo != null && !ceo.equals(entity))
					{
						href = contextPath() + ceo.getUrlPath();
						rel = rel + " lastchild";
						substitutor.put("targetpagename", ceo.getTitle());
					}
				}
			}
		}
		// wikipage
		else
		if ("wikipage".equalsIgnoreCase(linktype))
		{
			if (entity != null)
			{
				// The HTML-encoded page title becomes the caption when none was given.
				href = contextPath() + entity.getUrlPath();
				if (body == null || body.length() == 0)
				{
					body = GeneralUtil.htmlEncode(entity.getTitle());
				}
			}
		}
		// labels
		else
		if ("label".equalsIgnoreCase(linktype) || "globalLabel".equalsIgnoreCase(linktype))
		{
			String label = (String)parameters.get("label");
			if (label != null && label.length() > 0)
			{
				// A label parameter links to that label, scoped to the space for the label type;
				// without one, the alphabetical label list is shown, per space or site-wide.
				if ("label".equalsIgnoreCase(linktype) && space(renderContext) != null)
				{
					href = contextPath() + "/label/" + spaceKey(renderContext) + "/" + label;
				}
				else
				{
					href = contextPath() + "/label/" + label;
				}
			}
			else
			if ("label".equalsIgnoreCase(linktype) && space(renderContext) != null)
			{
				href = contextPath() + "/labels/listlabels-alphaview.action?key=" + spaceKey(renderContext);
			}
			else
			{
				href = contextPath() + "/labels/listlabels-alphaview.action";
			}
		}
		// copy to blog link
		else
		if ("copytoblog".equalsIgnoreCase(linktype))
		{
			if (entity instanceof Page && canEditPage(renderContext) && canCreateBlogPost(renderContext))
			{
				href = contextPath()  + "/plugins/builder/copytoblog.action?pageId=" + pageId(renderContext);
			}
		}
		// no link generated
		else
		if (href == null)
		{
			// Any link type not matched above arrives here. Without an alias URL it renders
			// nothing at all, while an alias URL passes on to the output below.
			return "";
		}

		// Substitution runs after all branches, so the words and counts they registered (count,
		// page, add, watch, targetpagename) reach both caption and tooltip. "@none" suppresses the
		// tooltip; otherwise it is HTML-encoded once here.
		body = (body != null) ? substitutor.replace(body) : "";
		tooltip = (tooltip.equalsIgnoreCase("@none")) ? "" : GeneralUtil.htmlEncode(substitutor.replace(tooltip));

		// output menu html
		StringBuffer output = new StringBuffer();
		if (href == null)
		{
			// With no href, the caption is returned without an anchor and without an icon.
			output.append(body);
		}
		else
		{
			// menu icon - img from icon name or home directory via layout manager
			String menuicon = (String) parameters.get("icon");
			boolean noicon = "noicon".equalsIgnoreCase(menuicon);
			if (menuicon != null && !noicon)
			{
				// The icon parameter overrides any image a branch chose, resolved through the
				// layout manager.
				img = layoutManager.getImageURL(menuicon);
			}
			if (!noicon && ((img == null || img.length() == 0) && (body == null || body.length() == 0)))
			{
				// The check runs before showIcons is consulted, so an icon or a caption is
				// required even when icons are hidden, unless noicon is given.
				throw new MacroException(linktype + ": An icon or caption is required!");
			}

			// inside image and icons in general
			boolean imginside = "true".equalsIgnoreCase((String) parameters.get("imginside"));
			boolean force = "true".equalsIgnoreCase((String)parameters.get("forceicon"));

			// output icon
			String size = (String) parameters.get("size");
			if (size == null)
			{
				size = "16px";
			}
			// The icon is drawn before the anchor unless imginside or noicon is set; forceicon or
			// showIcons decide whether icons appear at all.
			if ((force || showIcons(renderContext)) && img != null && !imginside && !noicon)
			{
				output.append(generateIcon(img, size, tooltip, menuicon));
			}
			// opening tag
			output.append("<a href=\"");

			// add layout id parameter if set
			String queryString = "";
			String layoutId = (String)parameters.get("layout");
			if (layoutId != null)
			{
				if ("@DEFAULT".equalsIgnoreCase(layoutId))
				{
					// "@DEFAULT" resolves to the space's current layout id.
					layoutId = layoutManager.getSpaceLayoutId(spaceKey, false);
				}
				queryString = "layoutId=" + layoutId;
			}

			String latch = (String)parameters.get("latch");
			if ("true".equalsIgnoreCase(latch))
			{
				queryString = queryString + "&amp;latch=true";
			}
			else
			if ("false".equalsIgnoreCase(latch))
			{
				queryString = queryString + "&amp;latch=false";
			}
			if (queryString.length() > 0)
			{
				// combineQueryString merges the layout and latch parameters into the href.
				href = combineQueryString(href, queryString);
			}

			// append XSRF token to links on this site unless the link type is excluded
			if (!TOKEN_EXCLUSIONS.contains(linktype.toLowerCase()) && isLocalLink(href))
			{
			    // The token is added only for link types missing from the exclusion list, matched
			    // in lower case, and only for hrefs that isLocalLink accepts, so external links
			    // never carry it. Without a request or a generator the token is skipped.
			    HttpServletRequest httpServReq = (HttpServletRequest) BuilderUtils.getRequest(renderContext);
			    if (httpServReq != null)
			    {
				    XsrfTokenGenerator tokenGenerator = getTokenGenerator();
					if (tokenGenerator != null)
					{
						href = combineQueryString(href, tokenGenerator.getXsrfTokenName() + "=" + tokenGenerator.generateToken(httpServReq));
					}
				}
			}


			String anchor = (String)parameters.get("anchor");
			if (anchor != null)
			{
				// An existing fragment starting after the first character is cut before the anchor
				// is appended, so "/a#b" with anchor "c" becomes "/a#c".
				int p = href.indexOf("#");
				if (p > 0)
				{
					href = href.substring(0, p);
				}
				href = href + "#" + anchor;
			}

			// closing tag
			output.append(escapeAttributeChars(href));
			output.append("\" ");
			if (htmlId != null && htmlId.length() > 0)
			{
				output.append(" id=\"").append(GeneralUtil.htmlEncode(htmlId)).append("\"");
			}
			if (tooltip.length() > 0)
			{
				output.append(" title=\"").append(tooltip).append("\"");
			}

			// access key for menu
			String accesskey = (String) parameters.get("accesskey");
			if (accesskey != null)
			{
				// default key, do not set if there is already an underscore for the button name
				if (body.indexOf("_") < 0)
				{
					output.append(" accesskey=\"").append(GeneralUtil.htmlEncode(accesskey)).append("\"");
				}
				// build a map of the keys and labels that is used to generate a summary link block
				ServletRequest req = BuilderUtils.getRequest(renderContext);
				if (req != null)
				{
					// Access keys and their links are kept in two TreeMaps in builder data, sorted
					// by key, with underscores removed from the caption. A later entry with the
					// same key replaces the earlier one, and nothing is recorded without a
					// request.
					TreeMap accessKeys = (TreeMap) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.accessKeys");
					TreeMap accessLinks = (TreeMap) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.accessLinks");
					if (accessKeys == null)
					{
						accessKeys = new TreeMap();
					}
					if (accessLinks == null)
					{
						accessLinks = new TreeMap();
					}
					accessKeys.put(accesskey, body.replaceAll("_", ""));
					accessLinks.put(accesskey, href);
					BuilderUtils.setBuilderData(renderContext, "zaldaria.builder.accessKeys", accessKeys);
					BuilderUtils.setBuilderData(renderContext, "zaldaria.builder.accessLinks", accessLinks);
				}
			}
			// setup target windows
			if (target != null)
			{
				output.append(" target=\"").append(GeneralUtil.htmlEncode(target)).append("\"");
			}

			// mark current action link
			String action = (String)BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.actionName");
			// The test needs the action name followed by ".action" after the first character of
			// the href; for example, action "dashboard" marks "/ctx/dashboard.action" as current.
			if (action != null && href.indexOf(action + ".action") > 0)
			{
				classname = (classname == null) ?  CLASS_CURRENT : classname + CLASS_CURRENT;
			}

			// class name for link
			if (classname != null)
			{
				output.append(" class=\"").append(GeneralUtil.htmlEncode(classname)).append("\"");
			}

			if (nofollow)
			{
				// nofollow becomes the whole rel when rel is empty and is appended otherwise.
				if (rel == null || rel.length() == 0)
				{
					rel = "nofollow";
				}
				else
				{
					rel += " nofollow";
				}
			}

			// rel for search engines
			if (rel != null)
			{
				// rel is never null at this point, so the attribute is written even when it is
				// empty.
				output.append(" rel=\"").append(GeneralUtil.htmlEncode(rel)).append("\"");
			}

			// close opening link tag
			output.append(">");

			// inside of image
			if ((force || showIcons(renderContext)) && img != null && imginside && !noicon)
			{
				// The same icon rules as before the anchor, but for the imginside case.
				output.append(generateIcon(img, size, tooltip, menuicon));
			}

			// body text
			output.append(body);

			// close link
			output.append("</a>");
		}

		// generate a menu
		boolean menuitem = "true".equalsIgnoreCase((String) parameters.get("item"));
		if (menuitem)
		{
			// With item=true, the finished anchor is passed to the parent macro as its body
			// instead of being returned directly.
			return super.execute(parameters, output.toString(), renderContext);
		}
		// returned generated html
		else
		{
			return output.toString();
		}
	}

	/**
	 * Creates the generator for the XSRF tokens appended to links.
	 */
	protected XsrfTokenGenerator getTokenGenerator()
	{
		// A fresh generator is created on each call; the method is protected, so a subclass can
		// return a different one.
		return new SimpleXsrfTokenGenerator();
	}

}
