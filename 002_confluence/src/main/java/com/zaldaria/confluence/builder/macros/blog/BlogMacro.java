/*
 * Abstract base for the blog macros: it turns macro parameters into a Confluence search for blog
 * posts and supplies the helpers the subclasses share. getSearchQuery, getSearchSort and
 * getPaginationSupport each read the same parameter map, and a subclass combines their results
 * into one search. The other helpers work on single posts: they build excerpts, render wiki text
 * in a post's own context, find its latest modified-or-commented time, or look a post up from a
 * date path. Fields are set through the setters before any of these run.
 */
package com.zaldaria.confluence.builder.macros.blog;

import bucket.core.actions.PaginationSupport;

import com.zaldaria.confluence.builder.macros.PermissionMacro;
import com.zaldaria.confluence.builder.managers.MetadataManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.SpaceCategoryEnum;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.CreatorQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.query.SpaceCategoryQuery;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.opensymphony.util.TextUtils;
import com.opensymphony.xwork.ActionContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class BlogMacro extends PermissionMacro {

	private static final RenderMode RENDER_MODE = RenderMode.suppress(256L);

	private static final Pattern CHILDREN_PATTERN = Pattern.compile("@children(:.*)?");
	private static final String STARTINDEX = "start";
	private static final Integer DEFAULT_STARTINDEX = 0;
	private static final Integer DEFAULT_PAGINATION = 20;
	private static final String PAGINATION = "count";
	/**
	 * Prefix for the request parameter that holds the start index, so the page looks for
	 * "blogsstartIndex".
	 */
	protected static final String PAGINATION_PREFIX = "blogs";

	protected WikiStyleRenderer wikiStyleRenderer;
	protected ContentPropertyManager contentPropertyManager;
	protected SearchManager searchManager;

	public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
		this.wikiStyleRenderer = wikiStyleRenderer;
	}

	public void setContentPropertyManager(ContentPropertyManager contentPropertyManager) {
		this.contentPropertyManager = contentPropertyManager;
	}

	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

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
	 * Adds the space key, then walks the child spaces known to MetadataManager depth first and
	 * adds each one. The set removes duplicate keys, and a null key is never added. Its children
	 * are still looked up.
	 */
	private void recurseChildSpacekeys(String spacekey, Set<String> spacekeys) {
		if(spacekey != null)
			spacekeys.add(spacekey);

		List children = MetadataManager.getInstance().getChildSpacekeys(spacekey);
		if(children == null || children.size() == 0)
			return;

		Iterator iterator = children.iterator();
		while(iterator.hasNext()) {
			String child = (String)iterator.next();
			recurseChildSpacekeys(child, spacekeys);
		}
	}

	/**
	 * Every component in searchQueryComponents goes into the first argument set of the outer
	 * BooleanQuery, so a post must match all of them: the blog type, the space filter, and the
	 * author and label filters when those are given. Inside each filter the alternatives go into
	 * the second set, so a post needs to match only one of them.
	 */
	protected SearchQuery getSearchQuery(RenderContext renderContext, Map parameters) {
		Set<SearchQuery> searchQueryComponents = new HashSet<SearchQuery>();
		// only blogs
		searchQueryComponents.add(new ContentTypeQuery(ContentTypeEnum.BLOG));
		// spaces filter
		String spacelist = (String)parameters.get("space");
		// An absent or empty space parameter means the current page's space.
		if(spacelist == null || spacelist.length() == 0)
			spacelist = "@current";

		if("@all".equalsIgnoreCase(spacelist))
			searchQueryComponents.add(new SpaceCategoryQuery(SpaceCategoryEnum.ALL));
		else {
			String spacekey;
			String[] childParts;
			Set<SearchQuery> spaceQueries = new HashSet<SearchQuery>();
			Set<SpaceCategoryEnum> spaceCategories = new HashSet<SpaceCategoryEnum>();
			Set<String> spacekeys = new HashSet<String>();
			// The list is split on a comma followed by any number of spaces, so "@current, DOC"
			// gives "@current" and "DOC".
			String[] spacearray = spacelist.split(", *");
			for(String space : spacearray) {
				// Outside a page context, "@current" matches no branch before the last one, so it
				// is added as a literal space key.
				if("@current".equalsIgnoreCase(space) && renderContext instanceof PageContext)
					spacekeys.add(((PageContext)renderContext).getSpaceKey());
				else if(CHILDREN_PATTERN.matcher(space).matches()) {
					// "@children:DOC" splits into "@children" and "DOC", so the root is DOC. Plain
					// "@children" has one part and falls back to the current page's space.
					childParts = space.split(":");
					spacekey = null;
					if(childParts.length > 1)
						spacekey = childParts[1];
					if(spacekey == null && renderContext instanceof PageContext) {
						spacekey = ((PageContext)renderContext).getSpaceKey();
					}
					recurseChildSpacekeys(spacekey, spacekeys);
				}
				else if("@favourite".equalsIgnoreCase(space))
					spaceCategories.add(SpaceCategoryEnum.FAVOURITES);
				else if("@personal".equalsIgnoreCase(space))
					spaceCategories.add(SpaceCategoryEnum.PERSONAL);
				else if("@global".equalsIgnoreCase(space))
					spaceCategories.add(SpaceCategoryEnum.GLOBAL);
				else {
					spacekeys.add(space);
				}
			}
			if(!spacekeys.isEmpty())
				spaceQueries.add(new InSpaceQuery(spacekeys));
			if(!spaceCategories.isEmpty())
				spaceQueries.add(new SpaceCategoryQuery(spaceCategories));

			// Explicit keys and space categories become alternatives, so a post in either one
			// matches.
			searchQueryComponents.add(new BooleanQuery(null, spaceQueries, null));
		}

		// authors filter
		String authorString = (String)parameters.get("author");
		if(authorString != null && authorString.length() != 0) {
			Set<CreatorQuery> authorQueries = new HashSet<CreatorQuery>();
			String[] authors = authorString.split(", *");
			List<String> authorList = new ArrayList<String>();
			for(String author : authors) {
				// A name that resolves to a group is replaced by all of its member names. This
				// check runs before the special tokens.
				if(userAccessor.getGroup(author) != null)
					authorList.addAll(userAccessor.getMemberNamesAsList(userAccessor.getGroup(author)));
				else if("@self".equalsIgnoreCase(author) && getRemoteUser() != null)
					authorList.add(getRemoteUser().getName());
				else if("@creator".equalsIgnoreCase(author) && renderContext instanceof PageContext)
					authorList.add(((PageContext)renderContext).getEntity().getCreatorName());
				else if("@owner".equalsIgnoreCase(author) && renderContext instanceof PageContext && ((PageContext)renderContext).getEntity() instanceof SpaceContentEntityObject)
					authorList.add(((SpaceContentEntityObject)((PageContext)renderContext).getEntity()).getSpace().getCreatorName());
				else
					authorList.add(author);
			}
			for(String author : authorList)
				authorQueries.add(new CreatorQuery(author));

			searchQueryComponents.add(new BooleanQuery(null, authorQueries, null));
		}

		// labels filter
		String labelString = (String)parameters.get("label");
		if(labelString != null && labelString.length() != 0) {
			Set<LabelQuery> labelQueries = new HashSet<LabelQuery>();
			String[] labels = labelString.split(", *");
			for(String label : labels)
				labelQueries.add(new LabelQuery(label));

			searchQueryComponents.add(new BooleanQuery(null, labelQueries, null));
		}

		return new BooleanQuery(searchQueryComponents, null, null);
	}

	protected SearchSort getSearchSort(Map parameters) {
		// Results are newest first by default. reverse=true gives oldest first.
		boolean reverse = "true".equalsIgnoreCase((String)parameters.get("reverse"));
		SearchSort.Order order = SearchSort.Order.DESCENDING;
		if(reverse)
			order = SearchSort.Order.ASCENDING;
		
		SearchSort sort;
		String sortString = (String)parameters.get("sort");
		// A missing sort or "creation" sorts by creation date. "recent" is the same as "modified".
		// Any other value gives a null sort.
		if(sortString == null || "creation".equalsIgnoreCase(sortString))
			sort = new CreatedSort(order);
		else if("modified".equalsIgnoreCase(sortString))
			sort = new ModifiedSort(order);
		else if("title".equalsIgnoreCase(sortString))
			sort = new TitleSort(order);
		else if("recent".equalsIgnoreCase(sortString))
			sort = new ModifiedSort(order);
		else
			sort = null;
		
		return sort;
	}

	 /**
	  * Page size comes from the "count" macro parameter. A missing or non-numeric value gives 20,
	  * so count=abc gives 20. The start offset comes from the current request, so a link can page
	  * through the results without changing the macro.
	  */
	 protected PaginationSupport getPaginationSupport(Map parameters) {

		// Determine size of pages
		Integer numberPerPage = DEFAULT_PAGINATION;
		String pagination = (String)parameters.get(PAGINATION);
		if(TextUtils.stringSet(pagination)) {
			try {
				numberPerPage = Integer.valueOf(pagination);
			} catch(NumberFormatException nfe) {
				numberPerPage = DEFAULT_PAGINATION;
			}
		}
		
		// Determine current page
		Integer startIndex = DEFAULT_STARTINDEX;
		// Request parameters arrive as arrays of strings. Only the first value is read, and a
		// non-numeric value gives 0.
		Map contextParams = ActionContext.getContext().getParameters();
		if(contextParams != null) {
			Object[] startIndexArr = (Object[])contextParams.get(PAGINATION_PREFIX + "startIndex");
			if(startIndexArr != null && startIndexArr.length >= 1) {
				try {
					startIndex = Integer.valueOf((String)startIndexArr[0]);
				} catch(NumberFormatException nfe) {
					startIndex = DEFAULT_STARTINDEX;
				}
			}
		}

		PaginationSupport paginationSupport = new PaginationSupport(numberPerPage);
		paginationSupport.setStartIndex(startIndex);
		
		return paginationSupport;
	}

	/**
	 * Uses the post's stored "confluence.excerpt" property when it is not empty. Otherwise it uses
	 * the raw body: a 500-character body gives its first 333 characters plus "...", and a shorter
	 * body is returned whole. Empty content gives "" and never null.
	 */
	public String getExcerpt(ContentEntityObject ceo) {
		String excerpt = contentPropertyManager.getTextProperty(ceo, "confluence.excerpt");

		if (excerpt == null || excerpt.length() < 1)
		{
			if (ceo.getContent().length() > 333)
				excerpt = ceo.getContent().substring(0, 333) + "...";
			else
				excerpt = ceo.getContent(); // just return the entire
											// body as the excerpt
		}

		if (excerpt != null && excerpt.length() > 0)
		{
			return excerpt;
		}
		else {
			return "";
		}
	}

	/**
	 * The render mode is pushed onto a page context built from the entity, so links and macros in
	 * the body resolve against that entity and not the page being rendered. A null entity gives a
	 * marker string instead of output.
	 */
	public String renderInContext(String body, ContentEntityObject entity) {
		if(entity == null)
			return "NULL ENTITY";

		PageContext pageContext = entity.toPageContext();
		pageContext.pushRenderMode(RENDER_MODE);
		return wikiStyleRenderer.convertWikiToXHtml(pageContext, body);
	}

	/**
	 * Returns the later of the post's modification time and its newest comment modification, in
	 * milliseconds. The result is also stored as a string content property on the post.
	 */
	public long getLastModifiedOrCommentedTime(BlogPost post) {
		long value = -1;

		// Worked out from the post as it is now: the stored time is written for the plug-in that
		// names it, and read back it would keep its first value, as nothing here refreshes it.
		if(value < 0) {
			// get the post modification date
			Date mostRecent = post.getLastModificationDate();

			// get the date of the most recent comment
			List comments = post.getComments();
			// Comments with no modification date are skipped. For example, a post modified at 1000
			// ms with comments at 900 and 1500 gives 1500.
			Iterator iterator = comments.iterator();
			while(iterator.hasNext()) {
				Comment comment = (Comment)iterator.next();
				Date commentDate = comment.getLastModificationDate();
				if(commentDate != null && commentDate.compareTo(mostRecent) > 0) {
					mostRecent = commentDate;
				}
			}

			value = mostRecent.getTime();
			contentPropertyManager.setStringProperty(post, "zaldaria.bubbles.lastModifiedOrCommented", String.valueOf(value));
		}

		return value;
	}

	/**
	 * Expects "year/month/day/title" with an optional leading slash. For example,
	 * "/2009/06/22/test news" splits into 2009, 06, 22 and "test news". Anything other than
	 * exactly four parts, or a non-numeric date part, throws MacroException.
	 */
	protected BlogPost getBlogPost(String blogString, String space) throws MacroException {
		// create an array of blogpost related stuff
		if (blogString.charAt(0) == '/')
			blogString = blogString.substring(1);
		String[] blogAr = blogString.split("/");

		// make sure we have got all elements
		if(blogAr.length < 4 || blogAr.length > 4) {
			throw new MacroException("Invalid format, use the blog link format eg: /2009/06/22/test news");
		} else {
			// create a Calendar object (and try to use date values obtained)
			Calendar blogDate = Calendar.getInstance();
			try {
				int year = Integer.valueOf(blogAr[0]);
				int month = Integer.valueOf(blogAr[1]);
				// Calendar months start at zero, so 06 becomes 5 for June.
				month--;
				int day = Integer.valueOf(blogAr[2]);								
				blogDate.set(year,month,day);
			}
			catch (NumberFormatException e){
				throw new MacroException("Invalid format, use the blog link format eg: /2009/06/22/test news");					
			}

			// Only the date fields set above matter here. The time of day is whatever
			// Calendar.getInstance gave.
			return pageManager.getBlogPost(space, blogAr[3], blogDate);
		}
	}
}
