/*
 * Lists blog posts through a Velocity template chosen by a display mode. execute has two paths.
 * With a "single" parameter it looks up one post across one or more spaces. Otherwise it runs a
 * paged, permission-filtered content search. Both paths then share getVelocityContext, which turns
 * the text parameters into template flags. The macro puts itself into the context so templates can
 * call getFullName, getTinyURL and the date helpers.
 */
package com.zaldaria.confluence.builder.macros.blog;

import bucket.core.actions.PaginationSupport;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.TinyUrl;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.ResultFilter;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.search.v2.lucene.LuceneSearchResults;
import com.atlassian.confluence.search.v2.searchfilter.SiteSearchPermissionsSearchFilter;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Displays a paginated list of blog posts
 */
public class ListBlogPostsMacro extends BlogMacro {
	/**
	 * Kept here as well as in the superclass so getFullName can resolve user names;
	 * setUserAccessor fills both.
	 */
	private UserAccessor userAccessor;
	/**
	 * Supplies the global date-time pattern when the macro gives no "dateFormat".
	 */
	private FormatSettingsManager formatSettingsManager;

	@Override
	public void setUserAccessor(UserAccessor ua) {
		userAccessor = ua;
		super.setUserAccessor(ua);
	}

	public void setFormatSettingsManager(FormatSettingsManager fsm) {
		formatSettingsManager = fsm;
	}

	/**
	 * Returns "anonymous" for a null or empty creator. A creator with no matching user is returned
	 * unchanged as the raw name.
	 */
	public String getFullName(String creator) {
		if (creator == null || creator.length() == 0) {
			return "anonymous";
		}
		User u = userAccessor.getUser(creator);
		if (u != null)
			return u.getFullName();
		return creator;
	}

	public String getTinyURL(AbstractPage ap) {
		TinyUrl tinyurl = new TinyUrl(ap);
		// Builds a context-relative short link, e.g. context "/wiki" gives "/wiki/x/" followed by
		// the page's tiny-URL identifier.
		return bootstrapManager.getWebAppContextPath() + "/x/" + tinyurl.getIdentifier();
	}

	public String formatDate(Date d, SimpleDateFormat sdf) {
		return sdf.format(d);
	}

	/**
	 * time is milliseconds since the epoch, as taken by the Date constructor.
	 */
	public String formatTime(long time, SimpleDateFormat sdf) {
		Date d = new Date(time);
		return sdf.format(d);
	}

	/**
	 * Flags that default to shown (title, linktitle, excerpt, postedby) are turned off only by the
	 * exact text "false", in any case. "date" is off unless it is "true". excerpt="full" sets
	 * fullExcerpt, and showExcerpt stays true because "full" is not "false".
	 */
	protected Map getVelocityContext(Map parameters) {
		Map velocityContext = MacroUtils.defaultVelocityContext();
		String format = (String) parameters.get("dateFormat");
		if (format == null) {
			format = formatSettingsManager.getDateTimeFormat();
		}
		// An invalid pattern makes the SimpleDateFormat constructor throw
		// IllegalArgumentException, so a bad "dateFormat" value fails the whole macro.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		velocityContext.put("dateFormat", sdf);

		// Whether heading should be shown
		velocityContext.put("showTitle", !"false".equalsIgnoreCase((String) parameters.get("title")));
		// Whether title should be a link
		velocityContext.put("linkTitle", !"false".equalsIgnoreCase((String) parameters.get("linktitle")));
		// Whether excerpts should be shown
		velocityContext.put("showExcerpt", !"false".equalsIgnoreCase((String) parameters.get("excerpt")));
		// Whether full blog post should be shown as excerpt (instead of short summary)
		velocityContext.put("fullExcerpt", "full".equalsIgnoreCase((String) parameters.get("excerpt")));
		// Whether date should be shown
		velocityContext.put("showDate", "true".equalsIgnoreCase((String) parameters.get("date")));
		// true = show name of poster
		velocityContext.put("showPostedBy", !"false".equalsIgnoreCase((String) parameters.get("postedby")));
		// date = show date of post rather than name of author
		velocityContext.put("showPostedByDate", "date".equalsIgnoreCase((String) parameters.get("postedby")));
		// permalink = show permalink link, o.w. = name to use
		String permalink = (String) parameters.get("permalink");
		// An absent permalink parameter falls back to the caption "permalink"; only an explicit
		// empty value hides the link.
		if (permalink == null)
			permalink = "permalink";
		velocityContext.put("permalink", permalink);
		// Detects whether or not we should show permalink.
		velocityContext.put("showPermalink", permalink.length() != 0);
		// Caption for the posted by text
		String postedByCaption = (String) parameters.get("postedByCaption");
		if (postedByCaption == null)
			postedByCaption = "Posted by ";

		String comment = (String) parameters.get("comment");
		// No "comment" parameter means an empty caption, which turns the comment count off.
		if (comment == null)
			comment = "";

		velocityContext.put("comment", comment);

		// Detects whether or not we should show the comment count.
		velocityContext.put("showCommentCount", (comment.length() != 0));
		velocityContext.put("postedByCaption", postedByCaption);

		// Gives templates access to the helper methods of this macro
		velocityContext.put("bloglisthelper", this);
		return velocityContext;
	}

	/**
	 * Fills in defaults and mutates the caller's parameter map. An empty result returns the
	 * HTML-encoded "none" text instead of rendering a template.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

		// Set 9 items per page if not already set
		if (!parameters.containsKey("count"))
			parameters.put("count", "9");

		// Created after the default count is written, so getPaginationSupport receives the map
		// with "count" already present.
		PaginationSupport paginationSupport = getPaginationSupport(parameters);
		List blogPosts;
		Boolean isPaginated;

		// Support for a single blog entry... returning a list with a single value
		String single = (String) parameters.get("single");
		
		if (single != null) {
			
			blogPosts = new ArrayList();
			String space = (String) parameters.get("space");
			
			if (space == null && renderContext instanceof PageContext) {
				space = ((PageContext) renderContext).getSpaceKey();
			}
			
			if (space == null) {
				throw new MacroException("A space must be defined");
			}

			// Splits on a comma and any spaces after it, e.g. "DEV, DOC,OPS" gives DEV, DOC and
			// OPS. Spaces are tried in that order, and the first one holding the post wins.
			String[] spaces = space.split(", *");
			
			
			BlogPost bp = null;
			
			for(String spacekey : spaces ) {
			
				if ( (bp = getBlogPost(single, spacekey)) != null) break;
			}
			
			if ( bp == null) throw new MacroException("Unable to locate single blog");
			
			blogPosts.add(bp);
			// The single-post path is never paginated, and the total is forced to 1 so pager state
			// agrees with the one-item list.
			isPaginated = false;
			
			// fix the pagination support

			paginationSupport.setTotal(1);			
		}
		else {
		
			SearchQuery searchQuery = getSearchQuery(renderContext, parameters);
			SearchSort sort = getSearchSort(parameters);
			SearchFilter securityFilter = SiteSearchPermissionsSearchFilter.getInstance();
			// Asks the search for just the current page of hits: getPageSize results starting at
			// getStartIndex.
			ResultFilter pagingFilter = new SubsetResultFilter(paginationSupport.getStartIndex(), paginationSupport.getPageSize());
			ISearch blogSearch = new ContentSearch(searchQuery, sort, securityFilter, pagingFilter);
	
			SearchResults results;
			try {
				results = searchManager.search(blogSearch);
			} catch (InvalidSearchException e) {
				// A query the search manager rejects is treated as no results, so the user sees
				// the "none" message rather than an error.
				results = LuceneSearchResults.EMPTY_RESULTS;
			}
	
			int total = results.getUnfilteredResultsCount();
			// Have more results than we can show?
			isPaginated = total > paginationSupport.getPageSize();
			paginationSupport.setTotal(total);
	
			blogPosts = searchManager.convertToEntities(results, true);
		}
		if (blogPosts == null || blogPosts.size() == 0) {
			String none = (String) parameters.get("none");

			if (none == null) {
				none = "No blogposts found";
			}

			return HtmlUtil.htmlEncode(none);
		}
		Map velocityContext = getVelocityContext(parameters);
		velocityContext.put("blogPosts", blogPosts);
		velocityContext.put("isPaginated", isPaginated);
		velocityContext.put("paginationSupport", paginationSupport);
		final String currentUrl = currentUrl(renderContext);
		velocityContext.put("currentUrl", currentUrl == null ? "" : combineQueryString(currentUrl, "blogs", "blogsstartIndex"));

		// Parameter "0" takes precedence over "display". "default", or no value at all, selects
		// the singlespace template.
		String display = (String) parameters.get("0");

		if (display == null) {
			// Display type
			display = (String) parameters.get("display");
			// Default display is singlespace
			if (display == null || "default".equalsIgnoreCase(display))
				display = "singlespace";
		}
		if ("rss2".equalsIgnoreCase(display))
			throw new MacroException("use blog-rss macro.");
		// The display name becomes part of a template path, so names containing a ".." segment are
		// refused.
		if (!isWithinTemplateFolder(display))
			throw new MacroException("Invalid display mode");
		String output = VelocityUtils.getRenderedTemplate("templates/builder/macros/blog/" + display + ".vm", velocityContext);

		// A null from VelocityUtils is treated as an unknown display mode.
		if (output == null)
			throw new MacroException("Invalid display mode");
		return output;
	}

	/**
	 * Splits on both slash kinds and trims each segment, e.g. "a/../b" and "a\ .. \b" both return
	 * false, while "compact" returns true.
	 */
	private static boolean isWithinTemplateFolder(String display) {
		for (String segment : display.split("[/\\\\]")) {
			if ("..".equals(segment.trim()))
				return false;
		}
		return true;
	}

}
