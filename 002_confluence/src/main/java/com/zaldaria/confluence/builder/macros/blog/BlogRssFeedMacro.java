/*
 * Records an RSS feed description for the page and renders nothing itself. It works only in a
 * builder-themed space. It copies the recognised feed parameters into a map, fills space, title
 * and description from the current space when they are not given, and appends the map to a list
 * kept in the render context's builder data. Each use of the macro on a page therefore adds one
 * feed entry.
 */
package com.zaldaria.confluence.builder.macros.blog;

import com.zaldaria.confluence.builder.BuilderUtils;
import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BlogRssFeedMacro extends BuilderMacro {

	public boolean isInline() {
		return false;
	}

	public boolean hasBody() {
		return false;
	}

	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		Space space = null;
		if(renderContext instanceof PageContext)
			space = spaceManager.getSpace(((PageContext) renderContext).getSpaceKey());

		String spaceKey = null;
		if (space!=null) spaceKey = space.getKey();

		// The check covers the space of the page being rendered. Outside a page context the key is
		// null.
		if(!BuilderUtils.isBuilderThemed(spaceKey))
			throw new MacroException("This macro will only function correctly within a builder themed space");

		HashMap feed = new HashMap();
		// An explicit space list wins. Otherwise the feed is tied to the current space's key.
		if(parameters.get("space") != null)
			feed.put("space", parameters.get("space"));
		else if(space != null)
			feed.put("space", space.getKey());
		if(parameters.get("teams") != null)
			feed.put("teams", parameters.get("teams"));
		if(parameters.get("author") != null)
			feed.put("author", parameters.get("author"));
		if(parameters.get("sort") != null)
			feed.put("sort", parameters.get("sort"));
		if(parameters.get("reverse") != null)
			feed.put("reverse", parameters.get("reverse"));
		if(parameters.get("count") != null)
			feed.put("count", parameters.get("count"));
		if(parameters.get("start") != null)
			feed.put("start", parameters.get("start"));
		if(parameters.get("dateFormat") != null)
			feed.put("dateFormat", parameters.get("dateFormat"));
		if(parameters.get("none") != null)
			feed.put("none", parameters.get("none"));

		if(parameters.get("feedTitle") != null)
			feed.put("feedTitle", parameters.get("feedTitle"));
		else if(space != null) {
			String feedTitle = space.getName();
			// A space with no name gets a title made from its key, such as "DOC RSS feed" for DOC.
			if(feedTitle == null || feedTitle.length() == 0)
				feedTitle = space.getKey() + " RSS feed";
			feed.put("feedTitle", feedTitle);
		}

		if(parameters.get("feedDesc") != null)
			feed.put("feedDesc", parameters.get("feedDesc"));
		else if(space != null) {
			String feedDesc = space.getDescription().getContent();
			if(feedDesc == null || feedDesc.length() == 0)
				feedDesc = space.getKey() + " RSS feed";
			feed.put("feedDesc", feedDesc);
		}


		// The list is read back, extended and stored again under the same key, so entries from
		// earlier uses of the macro on the page are kept.
		ArrayList feeds = (ArrayList)BuilderUtils.getBuilderData(renderContext, "zaldaria.builder.rssFeeds");
		if(feeds == null)
			feeds = new ArrayList();
		feeds.add(feed);
		BuilderUtils.removeBuilderData(renderContext, "zaldaria.builder.rssFeeds");
		BuilderUtils.setBuilderData(renderContext, "zaldaria.builder.rssFeeds", feeds);

		return "";
	}
}
