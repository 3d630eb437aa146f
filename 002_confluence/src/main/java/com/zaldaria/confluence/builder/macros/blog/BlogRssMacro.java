/*
 * Renders blog posts as an RSS 2 document from a Velocity template. It builds the query, sort and
 * page window with the BlogMacro helpers and runs the search with site permission filtering. It
 * then turns the hits into post entities and fills the template context with the posts, feed
 * metadata from global settings, and the newest creation date. When nothing matches, the escaped
 * "none" text is returned instead of a feed.
 */
package com.zaldaria.confluence.builder.macros.blog;

import bucket.core.actions.PaginationSupport;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.atlassian.confluence.pages.BlogPost;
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
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.util.TextUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BlogRssMacro extends ListBlogPostsMacro {

	@Override
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		SearchQuery query = getSearchQuery(renderContext, parameters);
		SearchSort sort = getSearchSort(parameters);
		SearchFilter securityFilter = SiteSearchPermissionsSearchFilter.getInstance();

    	// Setting "count" before getPaginationSupport reads it raises the page size from 20 to
    	// 9999, so an unqualified feed holds nearly all matches. Like BlogRollMacro, this writes
    	// into the caller's map.
    	if(parameters.get("count") == null)
			parameters.put("count", "9999");
		PaginationSupport paginationSupport = getPaginationSupport(parameters);
		// The window starts at the request's start index and spans one page of results.
		ResultFilter resultFilter = new SubsetResultFilter(paginationSupport.getStartIndex(), paginationSupport.getPageSize());
		
		ISearch iSearch = new ContentSearch(query, sort, securityFilter, resultFilter);

		SearchResults searchResults;
		try {
			searchResults = searchManager.search(iSearch);
		} catch (InvalidSearchException e) {
			// A search the engine rejects is treated as no results, so the "none" text is shown.
			searchResults = LuceneSearchResults.EMPTY_RESULTS;
		}
			
		// Convert the search results into BlogPosts
		List blogPosts = searchManager.convertToEntities(searchResults, true);
		// The query is limited to blog content, which is why each entity is later cast to
		// BlogPost.
		if(blogPosts == null || blogPosts.size() == 0) {
			String none = (String) parameters.get("none");
			if(none == null)
				none = "No blogposts found";
			return TextUtils.htmlEncode(none);
		}

		Map velocityContext = getVelocityContext(parameters);
		velocityContext.put("blogPosts", blogPosts);
		Settings settings = settingsManager.getGlobalSettings();
		String baseUrl = settings.getBaseUrl();
		if(baseUrl == null)
			baseUrl = "/";
		velocityContext.put("baseUrl", baseUrl);

		String feedTitle = (String)parameters.get("feedTitle");
		// Title and description fall back to the site title and welcome message, and then to fixed
		// text when those are unset.
		if(feedTitle == null) {
			feedTitle = settings.getSiteTitle();
			if(feedTitle == null)
				feedTitle = "RSS Feed";
		}
		velocityContext.put("feedTitle", feedTitle);

		String feedDesc = (String)parameters.get("feedDesc");
		if(feedDesc == null) {
			feedDesc = settings.getSiteWelcomeMessage();
			if(feedDesc == null)
				feedDesc = "An RSS Feed";
		}
		velocityContext.put("feedDesc", feedDesc);

		String lang = settings.getGlobalDefaultLocale();
		if(lang == null)
			lang = "en-gb";
		velocityContext.put("lang", lang);
		velocityContext.put("builderVersion", BuilderUtils.getVersion());
		velocityContext.put("supportContact", settings.getSupportRequestEmail());

		// The latest creation date among the returned posts is used, not their modification dates.
		// An empty list never reaches this point, so it is not null.
		Date mostRecent = null;
		Iterator iterator = blogPosts.iterator();
		while(iterator.hasNext()) {
			BlogPost blogPost = (BlogPost)iterator.next();
			if(mostRecent == null || blogPost.getCreationDate().after(mostRecent))
				mostRecent = blogPost.getCreationDate();
		}
		velocityContext.put("mostRecent", mostRecent);
		velocityContext.put("now", new java.util.Date());

		return VelocityUtils.getRenderedTemplate("templates/builder/macros/blog/rss2.vm", velocityContext);
	}
}
