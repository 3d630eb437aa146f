/*
 * Lists the spaces that have recent blog posts, with each space shown once and the spaces ordered
 * by their newest post. It fills a missing space parameter, builds the shared blog query from
 * BlogMacro, and sorts results by modification time, newest first. It then keeps the first new
 * space keys up to the "count" limit. Each kept space becomes a list item whose CSS classes name
 * the space, whether it is personal or global, and its chain of parent spaces, and whose link
 * opens that space's recent blog posts.
 */
package com.zaldaria.confluence.builder.macros.blog;

import com.zaldaria.confluence.builder.managers.MetadataManager;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.lucene.LuceneSearchResults;
import com.atlassian.confluence.search.v2.searchfilter.SiteSearchPermissionsSearchFilter;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BlogRollMacro extends BlogMacro {

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		// if no space is specified, use space=@global
		String spaceStr = (String)parameters.get("space");
		// The default is written into the caller's parameter map. Only a missing value is
		// replaced, and an empty value still means the current space inside getSearchQuery.
		if(spaceStr == null)
			parameters.put("space", "@global");

		SearchQuery query = getSearchQuery(renderContext, parameters);
		SearchFilter securityFilter = SiteSearchPermissionsSearchFilter.getInstance();
		// Newest-modified first means the first result seen for each space is its latest post, so
		// spaces come out in that order.
		ISearch iSearch = new ContentSearch(query, new ModifiedSort(SearchSort.Order.DESCENDING), securityFilter, null);

		SearchResults blogPosts;
		try {
			blogPosts = searchManager.search(iSearch);
		} catch (InvalidSearchException e) {
			blogPosts = LuceneSearchResults.EMPTY_RESULTS;
		}

		int count = 9;
		String countStr = (String)parameters.get("count");
		// Unlike the pagination count in BlogMacro, a non-numeric count here is an error, not a
		// fallback.
		if(countStr != null && countStr.length() != 0) {
			try {
				count = Integer.valueOf(countStr);
			} catch(NumberFormatException e) {
				throw new MacroException("Invalid count: " + countStr);
			}
		}

		// A count of zero or less still keeps the first space, because the limit is checked only
		// after a key is added.
		List<String> spaces = new ArrayList<String>();
		Iterator postIterator = blogPosts.iterator();
		while(postIterator.hasNext()) {
			SearchResult result = (SearchResult)postIterator.next();
			if(spaces.contains(result.getSpaceKey()))
				continue;
			spaces.add(result.getSpaceKey());
			// The check runs after adding, so it stops once count spaces are kept, e.g. 9 with the
			// default of 9.
			if(spaces.size() >= count)
				break;
		}

		if(spaces.size() == 0) {
			String none = (String) parameters.get("none");
			if(none == null)
				none = "No spaces found";
			return TextUtils.htmlEncode(none);
		}

		StringBuffer output = new StringBuffer();
		output.append("<ol class=\"blog-roll ");
		if(parameters.get("class") != null)
			output.append(TextUtils.htmlEncode((String)parameters.get("class")));
		output.append("\">");
		Iterator<String> iterator = spaces.iterator();
		while(iterator.hasNext()) {
			String spaceKey = iterator.next();
			Space space = spaceManager.getSpace(spaceKey);
			output.append("<li class=\"space ");
			output.append(space.getKey());
			if(space.isPersonal())
				output.append(" personal");
			else
				output.append(" global");
			output.append(parentSpaces(space));
			output.append("\"><a href=\"");
			output.append(bootstrapManager.getWebAppContextPath());
			output.append("/pages/viewrecentblogposts.action?key=");
			output.append(space.getKey());
			output.append("\">");
			output.append(TextUtils.htmlEncode(space.getName()));
			output.append("</a></li>");
		}
		output.append("</ol>");
		return output.toString();
	}

	/**
	 * Builds the class suffix for a space's ancestors. For C under B under A, where both are
	 * global, the result is " parent-B parent-global parent-A parent-global".
	 */
	private String parentSpaces(Space space) {
		return parentSpaces(space, new HashSet<String>());
	}

	private String parentSpaces(Space space, Set<String> visited) {
		StringBuffer output = new StringBuffer();

		// A space key already in visited stops the walk, so a loop of parent links ends instead of
		// repeating.
		if(MetadataManager.getInstance().hasParentSpace(space) && visited.add(space.getKey())) {
			Space parent = MetadataManager.getInstance().getParentSpace(space);

			output.append(" parent-");
			output.append(parent.getKey());
			if(parent.isPersonal())
				output.append(" parent-personal");
			else
				output.append(" parent-global");

			output.append(parentSpaces(parent, visited));
		}

		return output.toString();
	}

}
