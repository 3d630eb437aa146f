package com.zaldaria.confluence.builder.resources;

import com.zaldaria.confluence.builder.BuilderAction;
import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.webwork.ServletActionContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Returns layout fragments (css,js etc) from the layout manager cache
 * 
 */
public class LayoutResourcesAction extends BuilderAction {

	private static final Logger log = Logger.getLogger(LayoutResourcesAction.class.getName());

	/**
	 * One year in milliseconds: 365 × 24 × 3600 × 1000 = 31536000000.
	 */
	private static final long EXPIRES = 31536000000L;
	// attributes provided as parameters
	private String layoutId;
	private String key; // this is the spacekey if in space mode
	private String resource;
	private String data;

	private static final String coreJS[] = { "/resources/builder/js/events.js", "/resources/builder/js/visibility.js" };

	private static final String menuJS[] = { "/resources/builder/hmenu/src/hmenu.js" };

	/**
	 * Shared by all requests. Each JS file is read once per JVM, and a missing file is kept as an
	 * empty string, so it is not retried.
	 */
	private static HashMap jsFileCache;

	// static stores for css and js files

	// builder.css
	private static String css_builder;
	// builder-ie.css
	private static String css_builder_ie;
	// tabs.css, not used
	private static String css_tabs;
	// opensearch file
	private static String opensearch;

	private WebResourceManager webResourceManager;
	private SpaceManager spaceManager;
	private LayoutManager layoutManager;

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	public WebResourceManager getWebResourceManager() {
		if (webResourceManager == null) {
			webResourceManager = (WebResourceManager) ContainerManager.getComponent("webResourceManager");
		}
		return webResourceManager;
	}

	public void setWebResourceManager(WebResourceManager webResourceManager) {
		this.webResourceManager = webResourceManager;
	}

	public SpaceManager getSpaceManager() {
		if (spaceManager == null) {
			spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
		}
		return spaceManager;
	}

	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}

	public boolean isPermitted() {
		return true;
	}

	/**
	 * Replaces spacekey and colour scheme variables in the input string with their current values
	 * 
	 * @param spacekey
	 * @param input
	 * @return the modified input
	 */
	private String doColourReplacements(String spacekey, String input) {
		ColourScheme colourScheme = BuilderUtils.getColourScheme(spacekey);
		Iterator iterator = ColourScheme.ORDERED_KEYS.iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			String value = colourScheme.get(key);

			// The replacement is skipped for keys absent from the input, so only the colours
			// actually used are substituted.
			if (input.indexOf(key) > -1) {
				key = key.replaceAll("\\.", "\\\\.");
				input = input.replaceAll(key, value);
			}

		}

		input = input.replaceAll("%SPACEKEY%", spacekey);
		return input;
	}

	/**
	 * Renders a block of vtl text using a default velocity context
	 * 
	 * @param vtl
	 * @return rendered text
	 */
	private String velocityRender(String vtl) {

		return velocityRender(vtl, MacroUtils.defaultVelocityContext());
	}

	/**
	 * Renders a block of vtl text using the given velocity context
	 * 
	 * @param vtl
	 * @param velocityContext
	 * @return rendered text, or the unrendered text if rendering fails
	 */
	private String velocityRender(String vtl, Map velocityContext) {
		if (vtl == null) {
			return null;
		}
		try {
			return VelocityUtils.getRenderedContent(vtl, velocityContext);
		}
		catch (RuntimeException e) {
			// On a render failure the raw template is returned, so the response still carries
			// content instead of failing.
			log.error(e.getMessage());
			return vtl;
		}
	}

	/**
	 * Load a text file from the resources
	 * 
	 * @param file
	 * @return the file contents, empty if the file is not found
	 */
	private String loadTextFile(String file) {

		// A missing resource yields an empty string, never null, so callers that keep the result
		// do not look it up again.
		InputStream input = getClass().getResourceAsStream(file);
		StringBuffer text = new StringBuffer();
		if (input != null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1];
			try {
				while (input.read(buffer) != -1) {
					bytes.write(buffer[0]);
				}
				text.append(bytes.toString("UTF-8"));
			}
			catch (IOException e) {
				LayoutResourcesAction.log.error("Error reading file " + e.getMessage());
			}
			try {
				input.close();
			}
			catch (IOException e) {
				LayoutResourcesAction.log.error("Error closing file: " + file);
			}
		}

		return text.toString();
	}

	/**
	 * Loads and caches the given text file resources and returns their contents joined by new lines
	 * 
	 * @param array
	 * @return the combined contents
	 */
	private String loadJS(String[] array) {

		// load and cache the javascript files if necessary
		StringBuffer output = new StringBuffer();

		synchronized (LayoutResourcesAction.class) {
			for (int i = 0; i < array.length; i++) {
				String file = array[i];
				if (LayoutResourcesAction.jsFileCache == null) {
					LayoutResourcesAction.jsFileCache = new HashMap();
				}

				// if file is not in the cache, load it
				if (!LayoutResourcesAction.jsFileCache.containsKey(file)) {
					LayoutResourcesAction.jsFileCache.put(file, loadTextFile(file));
				}
				if (!LayoutResourcesAction.jsFileCache.containsKey(file)
					|| LayoutResourcesAction.jsFileCache.get(file) == null)
					continue;
				// append the cached file
				output.append(LayoutResourcesAction.jsFileCache.get(file)).append("\n");

			}
		}

		return output.toString();
	}

	private String getFavicon(Layout layout) {

		String url = "";
		if (layout != null) {
			String img = layout.getFavicon();
			// No favicon gives no URL, and the description then names none.
			url = StringUtils.defaultString(layoutManager.getImageURL(img));
		}
		return url;
	}

	public String execute() {

		HttpServletResponse response = ServletActionContext.getResponse();

		Layout layout = layoutManager.getFlattenedLayout(layoutId);

		// An unknown layout gets an HTML comment body and the error result, before any caching
		// headers are set.
		if (layout == null) {
			if (response != null) {
				response.setContentType("text/html");
			}
			// '>' is escaped so the parameter cannot close the html comment
			data = "<!--error locating settings for id : '" + String.valueOf(layoutId).replace(">", "&gt;") + "-->";
			return "error";
		}

		if (response != null) {
			// Resources are served as long-lived cacheable content. Expires is one year from now,
			// and Last-Modified and ETag both come from the layout's update time, so they change
			// only when getUpdated changes.
			String pragma = "cache";
			response.setHeader("Pragma", pragma);
			response.setHeader("Cache-Control", pragma);
			response.setDateHeader("Last-Modified", layout.getUpdated());
			response.setDateHeader("Expires", new Date().getTime() + EXPIRES);
			response.setHeader("Vary", "Accept-Encoding");
			response.setHeader("Accept-Encoding", "compress, gzip, deflate");
			// The ETag is the update time in base 32; for example, an update time of 1000 becomes
			// "v8".
			response.setHeader("ETag", Long.toString(layout.getUpdated(), 32));
		}
		else {
			LayoutResourcesAction.log.warn("Unable to modify response");
		}

		boolean velocityRender = false;
		// Only the javascript and opensearch resources change this; all others go out as text/css.
		String contentType = "text/css";

		StringBuffer content = new StringBuffer();

		// Resource names handled are javascript, importcss, buildercss, panelcss, customcss,
		// iecss, opensearch, and combinedcss, which joins the builder, panel and custom CSS.
		if ("javascript".equalsIgnoreCase(resource)) {

			contentType = "text/javascript";

			// append core javascript used for builder and custom scripting
			content.append(loadJS(coreJS));

			// append the hmenu js if flag is set
			if (Boolean.TRUE.equals(layout.getUseMenuJS())) {
				content.append(loadJS(menuJS));
			}

			// append additional custom javascript,
			content.append(layoutManager.getRecursedData(layout.getLayoutId(),
				"zaldaria.builder.layoutManager.jsCache"));

		}

		if ("importcss".equalsIgnoreCase(resource)) {
			// Each CSS fragment is cached per space, layout and resource after colour replacement,
			// so the colour scheme listener must clear these entries when colours change.
			String importCSS = CssCacheManager.getInstance().retrieve(key, layoutId, "importcss");
			if (importCSS == null) {
				importCSS = doColourReplacements(key, layoutManager.getRecursedData(
					layout.getLayoutId(), "zaldaria.builder.layoutManager.importCSSCache"));
				CssCacheManager.getInstance().cache(key, layoutId, "importcss", importCSS);
			}
			content.append(importCSS);
			content.append("\n");
		}

		// append builder.css if flag is set
		// look in cache first, render if not found and then cache
		if ("combinedcss".equalsIgnoreCase(resource) && Boolean.TRUE.equals(layout.getUseInbuiltCSS()) || "buildercss".equalsIgnoreCase(resource)) {

			// Reached as (combinedcss and useInbuiltCSS) or buildercss, because && binds tighter
			// than ||. So buildercss is served whatever the flag says.
			if (LayoutResourcesAction.css_builder == null) {
				// builder.css is loaded once and kept raw; the colour-replaced copy is cached per
				// space and layout.
				LayoutResourcesAction.css_builder = loadTextFile("/resources/builder/css/builder.css");
			}

			if (LayoutResourcesAction.css_builder != null) {
				String builderCSS = CssCacheManager.getInstance().retrieve(key, layoutId, "buildercss");
				if (builderCSS == null) {
					builderCSS = doColourReplacements(key, LayoutResourcesAction.css_builder);
					CssCacheManager.getInstance().cache(key, layoutId, "buildercss", builderCSS);
				}
				content.append(builderCSS);
				content.append("\n");
			}
		}

		// append panel builder css if flag is set
		// look in cache first, render if not found and then cache
		if ("combinedcss".equalsIgnoreCase(resource) && Boolean.TRUE.equals(layout.getUsePanelCSS()) || "panelcss".equalsIgnoreCase(resource)) {
			// As above, panelcss is served regardless of usePanelCSS, while combinedcss needs the
			// flag.
			String panelCSS = CssCacheManager.getInstance().retrieve(key, layoutId, "panelcss");
			if (panelCSS == null) {

				panelCSS = layoutManager.getPanelCSS(layoutId);
				panelCSS = doColourReplacements(key, panelCSS);
				CssCacheManager.getInstance().cache(key, layoutId, "panelcss", panelCSS);

			}
			content.append(panelCSS);
			content.append("\n");
		}

		// append any custom additional CSS
		if ("combinedcss".equalsIgnoreCase(resource) || "customcss".equalsIgnoreCase(resource)) {

			// combinedcss always includes custom CSS, with no flag check.
			String customCSS = CssCacheManager.getInstance().retrieve(key, layoutId, "customcss");
			if (customCSS == null) {
				customCSS = layoutManager.getRecursedData(layout.getLayoutId(),
					"zaldaria.builder.layoutManager.customCSSCache");
				if (customCSS == null || customCSS.length() == 0) {
					// A placeholder is cached instead of null, so the lookup is not repeated and
					// customcss or combinedcss output is never empty.
					customCSS = "/* empty */";
				}
				else {
					customCSS = doColourReplacements(key, customCSS);
				}
				CssCacheManager.getInstance().cache(key, layoutId, "customcss", customCSS);
			}
			content.append(customCSS);
			content.append("\n");
		}

		// append ie css
		if ("iecss".equalsIgnoreCase(resource)) {
			if (LayoutResourcesAction.css_builder_ie == null) {
				LayoutResourcesAction.css_builder_ie = loadTextFile("/resources/builder/css/builder-ie.css");
			}
			// builder-ie.css is prepended unchanged; no colour replacement is applied to it.
			content.append(LayoutResourcesAction.css_builder_ie);
			content.append("\n");

			String ieCSS = CssCacheManager.getInstance().retrieve(key, layoutId, "iecss");
			if (ieCSS == null) {
				ieCSS = layoutManager.getRecursedData(layout.getLayoutId(),
					"zaldaria.builder.layoutManager.ieCSSCache");
				if (ieCSS == null || ieCSS.length() == 0) {
					ieCSS = "/* empty */";
				}
				else {
					ieCSS = doColourReplacements(key, ieCSS);
				}
				CssCacheManager.getInstance().cache(key, layoutId, "iecss", ieCSS);
			}
			content.append(ieCSS);
			content.append("\n");

		}

		// format the opensearch description file
		if ("opensearch".equalsIgnoreCase(resource)) {

			contentType = "application/opensearchdescription+xml";

			// The filled-in site description is cached under the same key scheme as the CSS; a
			// space description carries the requester's labels and is built per request.
			String os = CssCacheManager.getInstance().retrieve(key, layoutId, "opensearch");
			if (os == null) {
				if (LayoutResourcesAction.opensearch == null) {
					LayoutResourcesAction.opensearch = loadTextFile("/resources/builder/opensearch/opensearch.xml");
				}

				if (LayoutResourcesAction.opensearch != null) {
					os = "" + LayoutResourcesAction.opensearch;

					StringBuffer tags = new StringBuffer();

					Settings settings = settingsManager.getGlobalSettings();
					String siteTitle = settings.getSiteTitle();

					String spacekey;
					String shortname;
					String description;

					if (key == null || key.length() == 0) {
						// site search
						spacekey = "conf_global";
						shortname = siteTitle;
						description = settings.getSiteWelcomeMessage();

					}
					else {
						// in space
						spacekey = key;
						Space space = getSpaceManager().getSpace(key);
						if (space != null && permissionManager.hasPermission(getRemoteUser(), Permission.VIEW, space)) {
							SpaceDescription sd = space.getDescription();
							shortname = sd.getDisplayTitle() + " on " + siteTitle;
							description = sd.getExcerpt();
							List labels = sd.getLabelsForDisplay(getRemoteUser());

							Iterator iterator = labels.iterator();
							while (iterator.hasNext()) {
								Label label = (Label) iterator.next();
								tags.append(label.getName());
								// Labels are space-separated, and the list ends with a trailing
								// space.
								tags.append(" ");
							}
						}
						else {
							// An unknown space, or one the requester may not view, still yields a
							// complete document with placeholder values.
							shortname = "Unknown Space";
							description = "";
						}
					}

					os = StringUtils.replace(os, "%SPACEKEY%", spacekey);
					os = StringUtils.replace(os, "%SHORTNAME%", shortname);
					os = StringUtils.replace(os, "%LONGNAME%", description);
					os = StringUtils.replace(os, "%DESCRIPTION%", "Search " + shortname);
					os = StringUtils.replace(os, "%TAGS%", tags.toString());
					os = StringUtils.replace(os, "%CONTACT%", settings.getSupportRequestEmail());

					String baseUrl = settings.getBaseUrl();
					if (baseUrl == null || baseUrl.length() == 0) {
						// An unset base URL falls back to the site root.
						baseUrl = "/";
					}
					os = os.replaceAll("%BASEURL%", baseUrl);
					os = os.replaceAll("%FAVICON%", getFavicon(layout));

					if (key == null || key.length() == 0) {
						CssCacheManager.getInstance().cache(key, layoutId, "opensearch", os);
					}

				}
			}
			content.append(os);
		}

		// return combined content
		if (content.length() > 0) {
			if (response != null) {
				response.setContentType(contentType);
			}
			if (velocityRender) {
				data = velocityRender(content.toString());
			}
			else {
				data = content.toString();
			}
		}
		else {
			if (response != null) {
				response.setContentType("text/html");
			}
			// '>' is escaped so the parameters cannot close the html comment
			data = "<!--Unable to locate resoure '" + String.valueOf(resource).replace(">", "&gt;") + "' for layout '"
				+ String.valueOf(layoutId).replace(">", "&gt;") + "'-->";
			return "error";
		}

		return SUCCESS;
	}

	// --- accessors for velocity

	public String getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getData() {
		return data;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
