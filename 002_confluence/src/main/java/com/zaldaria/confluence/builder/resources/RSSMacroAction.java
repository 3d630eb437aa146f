/*
 * Builds a blog-rss macro call in wiki markup from request parameters and renders it to XHTML,
 * which it stores in data for the view. Each non-empty parameter is appended as a name=value pair
 * after macroParameterValue strips macro delimiters from its value. Null or empty parameters are
 * left out, except space, which defaults to @all.
 */
package com.zaldaria.confluence.builder.resources;

import com.zaldaria.confluence.builder.BuilderAction;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.WikiStyleRenderer;

/**
 * 
 * Renders the blog-rss macro with the supplied parameters.
 * 
 */
public class RSSMacroAction extends BuilderAction {

	/**
	 * Injected through its setter; execute calls it unconditionally, so it must be set before
	 * execute runs.
	 */
	private WikiStyleRenderer wikiStyleRenderer;

	private String space;
	private String teams;
	private String author;
	private String sort;
	private String reverse;
	private String count;
	private String start;
	private String dateFormat;
	private String none; // configurable text to use if no blog posts are found
	private String feedTitle;
	private String feedDesc;

	private String layoutId;
	private String key; // spacekey

	/**
	 * Holds the rendered XHTML written by execute and read through getData.
	 */
	private String data;

	private LayoutManager layoutManager;

	/**
	 * Parameters are appended in a fixed order: space, teams, author, sort, reverse, count, start,
	 * dateFormat, none, feedTitle, feedDesc.
	 */
	public String execute() {

		// get layout from space
		if (key != null && key.length() != 0) {
			// A space key, when given, overwrites any layoutId parameter with the layout id the
			// layout manager returns for that space.
			layoutId = layoutManager.getSpaceLayoutId(key, false);
		}

		if (layoutId != null && layoutId.length() != 0) {

		}

		// A missing space defaults to @all, so the space check below always passes and a space
		// parameter is always emitted.
		if (space == null || space.length() == 0) {
			space = "@all";
		}
		// Example: space=DOC and count=5 with nothing else set give
		// {blog-rss:rss2|space=DOC|count=5}.
		StringBuffer macroCall = new StringBuffer();

		macroCall.append("{blog-rss:rss2");
		if (space != null && space.length() != 0) {
			macroCall.append("|space=");
			macroCall.append(macroParameterValue(space));
		}

		if (teams != null && teams.length() != 0) {
			macroCall.append("|teams=");
			macroCall.append(macroParameterValue(teams));
		}

		if (author != null && author.length() != 0) {
			macroCall.append("|author=");
			macroCall.append(macroParameterValue(author));
		}

		if (sort != null && sort.length() != 0) {
			macroCall.append("|sort=");
			macroCall.append(macroParameterValue(sort));
		}

		if (reverse != null && reverse.length() != 0) {
			macroCall.append("|reverse=");
			macroCall.append(macroParameterValue(reverse));
		}

		if (count != null && count.length() != 0) {
			macroCall.append("|count=");
			macroCall.append(macroParameterValue(count));
		}

		if (start != null && start.length() != 0) {
			macroCall.append("|start=");
			macroCall.append(macroParameterValue(start));
		}

		if (dateFormat != null && dateFormat.length() != 0) {
			macroCall.append("|dateFormat=");
			macroCall.append(macroParameterValue(dateFormat));
		}

		if (none != null && none.length() != 0) {
			macroCall.append("|none=");
			macroCall.append(macroParameterValue(none));
		}

		if (feedTitle != null && feedTitle.length() != 0) {
			macroCall.append("|feedTitle=");
			macroCall.append(macroParameterValue(feedTitle));
		}

		if (feedDesc != null && feedDesc.length() != 0) {
			macroCall.append("|feedDesc=");
			macroCall.append(macroParameterValue(feedDesc));
		}

		// Closing the tag last completes the single macro call that is rendered below.
		macroCall.append("}");

		// A new PageContext is built for each call rather than one tied to the requested space.
		data = wikiStyleRenderer.convertWikiToXHtml(new PageContext(), macroCall.toString());

		return SUCCESS;

	}

	/**
	 * Removes the characters that delimit macro tags and macro parameters from a parameter value
	 * 
	 * @param value
	 * @return the value without macro delimiters
	 */
	private static String macroParameterValue(String value) {
		// Example: a|b}{c becomes abc; removing pipes, braces and line breaks stops a value from
		// closing the macro tag or adding extra parameters. A null value would throw, which is why
		// every caller checks for null first.
		return value.replaceAll("[{}|\\r\\n]", "");
	}

	// --- accessors
	public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) {
		this.wikiStyleRenderer = wikiStyleRenderer;
	}

	public void setSpace(String space) {
		this.space = space;
	}

	public void setTeams(String teams) {
		this.teams = teams;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public void setReverse(String reverse) {
		this.reverse = reverse;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void setNone(String none) {
		this.none = none;
	}

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setFeedTitle(String feedTitle) {
		this.feedTitle = feedTitle;
	}

	public void setFeedDesc(String feedDesc) {
		this.feedDesc = feedDesc;
	}

	/**
	 * Null until execute has run.
	 */
	public String getData() {
		return data;
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}
}
