/*
 * Expands %name% tokens in text for pages, blogs and spaces. The constructor fills a table of
 * built-in functions once, and create hands out separate substitutors that all read that table. A
 * caller sets context and extra values through chained setters, then calls replace. replace first
 * applies literal replacements stored in the render context, then lets StrSubstitutor resolve each
 * token through Lookup. Lookup checks plain values first, then local functions, then the built-in
 * ones. The context getters fill in the space, space key and current URL lazily from one another
 * or from the request.
 */
package com.zaldaria.confluence.builder.substitution;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.RenderContext;
import com.atlassian.user.User;
import com.opensymphony.webwork.ServletActionContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;

public class SubstitutorFactory {
	private static final String OPEN = "%";
	private static final String CLOSE = "%";
	private static final char ESCAPE = '\\';

	/**
	 * Written only in this constructor and afterwards only read, so every substitutor from this
	 * factory sees the same built-in functions.
	 */
	private final HashMap<String, SubstitutionFunction> globalFns = new HashMap<String, SubstitutionFunction>();

	private SpaceManager spaceManager;

	private BootstrapManager bootstrapManager;

	/**
	 * Create a thread-safe SubstitutorFactory that will install some core
	 * substitutions and can be shared for the lifetime of your program.
	 */
	public SubstitutorFactory(LayoutManager layoutManager,
			BootstrapManager bootstrapManager, SpaceManager spaceManager) {
		this.bootstrapManager = bootstrapManager;
		this.spaceManager = spaceManager;

		// If nothing else works then maybe we'll get the current layout id.
		// Not that we should rely on that assumption!
		globalFns.put("layoutid", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				// Ignores any parameter and asks the layout manager for the flattened layout of
				// the current render context.
				return layoutManager.getFlattenedLayout(
						context.getRenderContext()).getLayoutId();
			}
		});

		// If nothing else works then maybe we'll get the id of the page, blog,
		// or
		// other object.
		globalFns.put("ceoid", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				// param[0] is the text after '^', for example "1" in %ceoid^1%, which climbs to
				// the parent page before taking the id.
				ContentEntityObject ceo = context.getEntity(param[0]);
				return ceo != null ? ceo.getIdAsString() : "";
			}
		});

		// If nothing else works then maybe we'll get the title of the page,
		// blog, or
		// other object.
		globalFns.put("ceotitle", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				ContentEntityObject ceo = context.getEntity(param[0]);
				return ceo != null ? ceo.getTitle() : "";
			}
		});

		// Login name of the current user, or "anonymous"
		globalFns.put("username", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				User user = AuthenticatedUserThreadLocal.getUser();
				// A user with no login returns lower-case "anonymous", while fullname below
				// returns "Anonymous".
				return user != null ? user.getName() : "anonymous";
			}
		});

		// Full name of the current user, falling back to the login name
		globalFns.put("fullname", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				User user = AuthenticatedUserThreadLocal.getUser();
				return user != null ? user.getFullName() != null ? user
						.getFullName() : user.getName() : "Anonymous";
			}
		});
		// Stores the same function object, so %user% and %fullname% always give the same text.
		globalFns.put("user", globalFns.get("fullname"));// alias

		globalFns.put("contextpath", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				return bootstrapManager.getWebAppContextPath();
			}
		});

		globalFns.put("currenturl", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				String url = context.getCurrentUrl();
				return url != null ? url : "";
			}
		});

		globalFns.put("spacekey", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				String spaceKey = context.getSpaceKey();
				return spaceKey != null ? spaceKey : "";
			}
		});

		globalFns.put("spacename", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				// getSpace may look the space up by its key. If that finds nothing, the key itself
				// is used as the name, and an empty string is returned when neither is known.
				Space space = context.getSpace();
				if (space != null)
					return space.getName();
				String spaceKey = context.getSpaceKey();
				if (spaceKey != null)
					return spaceKey;
				return "";
			}
		});

		// Kind of the content entity in lower case: page, news or space
		globalFns.put("page", new SubstitutionFunction() {
			// Lookup matches names case-sensitively, so %page% and %Page% are separate tokens. A
			// blog post is reported as news, and any other or missing entity gives an empty
			// string.
			public String apply(SubstitutionContext context, String... param) {
				ContentEntityObject ceo = context.getEntity(param[0]);
				if (ceo instanceof Page)
					return "page";
				if (ceo instanceof BlogPost)
					return "news";
				if (ceo instanceof SpaceDescription)
					return "space";
				return "";
			}
		});

		globalFns.put("Page", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				ContentEntityObject ceo = context.getEntity(param[0]);
				if (ceo instanceof Page)
					return "Page";
				if (ceo instanceof BlogPost)
					return "News";
				if (ceo instanceof SpaceDescription)
					return "Space";
				return "";
			}
		});

		// Eg: 01 Jan 2001
		globalFns.put("date", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				// SimpleDateFormat keeps internal state while formatting, so each shared formatter
				// is locked while it is in use.
				synchronized (DATE) {
					return DATE.format(new Date());
				}
			}
		});

		// Eg: 2001 Jan 01
		globalFns.put("sortable_date", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				synchronized (SORTABLE_DATE) {
					return SORTABLE_DATE.format(new Date());
				}
			}
		});

		// Eg: 01 01 01
		globalFns.put("short_date", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				synchronized (SHORT_DATE) {
					return SHORT_DATE.format(new Date());
				}
			}
		});

		// Eg: 13:37
		globalFns.put("time", new SubstitutionFunction() {
			public String apply(SubstitutionContext context, String... param) {
				synchronized (TIME) {
					return TIME.format(new Date());
				}
			}
		});
	}

	/**
	 * Returns a fresh substitutor with nothing set. Its values and local functions stay with it
	 * alone, while the built-in functions are shared.
	 */
	public Substitutor create() {
		return new SubstitutorImpl();
	}

	private class SubstitutorImpl implements Substitutor, SubstitutionContext {
		private ContentEntityObject entity;
		private RenderContext renderContext;
		private Space space;
		private String spaceKey;
		private String currentUrl;
		private Map<String, String> values;
		private Map<String, SubstitutionFunction> localFns;
		private StrSubstitutor strSubstitutor;

		public String replace(String source) {
			// The replacements the page stored with add-replacement are replaced as they are
			// written first, as the older copy of the menus did, so they win over the names below.
			Map<String, String> stored = renderContext == null || source == null ? null
					: (Map<String, String>) BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.replacements");
			// Each stored replacement is a literal string swap, not a pattern, and each one works
			// on the output of the one before it.
			if (stored != null)
				for (Map.Entry<String, String> replacement : stored.entrySet())
					source = source.replace(replacement.getKey(), replacement.getValue());
			// Built once per substitutor and reused. Lookup reads the fields live, so values or
			// functions added after the first replace still take effect.
			if (strSubstitutor == null)
				strSubstitutor = new StrSubstitutor(new Lookup(), OPEN, CLOSE,
						ESCAPE);
			return strSubstitutor.replace(source);
		}

		private class Lookup extends StrLookup {
			@Override
			public String lookup(String key) {
				// containsKey means a value put as null is still chosen here, and null is returned
				// for it.
				if (values != null && values.containsKey(key))
					return values.get(key);

				// Splits at the first '^'. For example, "ceotitle^2" calls ceotitle with "2", and
				// "date" calls date with an empty parameter. Each function therefore always
				// receives exactly one parameter.
				int hat = key.indexOf('^');
				String name = hat >= 0 ? key.substring(0, hat) : key;
				String param = hat >= 0 ? key.substring(hat + 1) : "";
				if (localFns != null && localFns.containsKey(name))
					return localFns.get(name).apply(SubstitutorImpl.this, param);
				if (globalFns.containsKey(name))
					return globalFns.get(name).apply(SubstitutorImpl.this, param);
				// An unknown name is rebuilt with the escape character in front, so StrSubstitutor
				// treats it as literal text rather than as another token.
				return ESCAPE + OPEN + key + CLOSE;
			}
		}

		public Substitutor setEntity(ContentEntityObject entity) {
			this.entity = entity;
			return this;
		}

		public Substitutor setRenderContext(RenderContext renderContext) {
			this.renderContext = renderContext;
			return this;
		}

		public Substitutor setSpace(Space space) {
			this.space = space;
			return this;
		}

		public Substitutor setSpaceKey(String spaceKey) {
			this.spaceKey = spaceKey;
			return this;
		}

		public Substitutor setCurrentUrl(String currentUrl) {
			this.currentUrl = currentUrl;
			return this;
		}

		public Substitutor put(String key, String value) {
			if (values == null)
				values = new HashMap<String, String>();
			values.put(key, value);
			return this;
		}

		public Substitutor put(String key, SubstitutionFunction fn) {
			if (localFns == null)
				localFns = new HashMap<String, SubstitutionFunction>();
			localFns.put(key, fn);
			return this;
		}

		public ContentEntityObject getEntity() {
			return entity;
		}

		public ContentEntityObject getEntity(final String climb) {
			ContentEntityObject ceo = entity;
			// Only a string of digits counts. An empty or non-numeric climb gives 0, and the
			// entity itself is returned.
			int i = NumberUtils.isDigits(climb) ? Integer.parseInt(climb) : 0;
			// Climbing stops early at a non-page entity or at a missing parent. For example, a
			// climb of "5" from a page two levels below the top page passes the top page and ends
			// on null.
			while (i > 0 && ceo != null && ceo instanceof Page) {
				ceo = ((Page) ceo).getParent();
				i--;
			}
			return ceo;
		}

		public RenderContext getRenderContext() {
			return renderContext;
		}

		public Space getSpace() {
			if (space == null && spaceKey != null)
				space = spaceManager.getSpace(spaceKey);
			return space;
		}

		public String getSpaceKey() {
			// Taken from the space when only the space was set, so either one is enough for both
			// getters.
			if (spaceKey == null && space != null)
				spaceKey = space.getKey();
			return spaceKey;
		}

		public String getCurrentUrl() {
            // A URL found in the request is cached for later calls. Without a request, the value
            // stays null and is looked for again on the next call.
            if (currentUrl == null) {
                final ServletRequest req = ServletActionContext.getRequest();
                if (req != null) {
                    final Object url = req.getAttribute("atlassian.core.seraph.original.url");
                    if (url != null) {
                        // Prefixes the original request URL saved by the login filter with the web
                        // app's context path.
                        currentUrl = bootstrapManager.getWebAppContextPath() + url.toString();
                    }
                }
            }
			return currentUrl;
		}
	}

	/**
	 * Shared by every substitutor. They use the default locale and time zone, and the date and
	 * time functions lock each one while formatting.
	 */
	protected static final SimpleDateFormat DATE = new SimpleDateFormat(
			"dd MMM yyyy");
	protected static final SimpleDateFormat SORTABLE_DATE = new SimpleDateFormat(
			"yyyy MMM dd");
	protected static final SimpleDateFormat SHORT_DATE = new SimpleDateFormat(
			"yy MM dd");
	protected static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm");
}
