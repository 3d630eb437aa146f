/*
 * Finds and renders pages for builder macros. getPages resolves a start page from the startPage or
 * startFrom parameter, defaulting to the current page. It filters by label, title, space and
 * metadata. It returns either one match or every match found along a chosen direction, then sorts
 * and slices the matches. renderInContext fills id and title placeholders in a body and renders it
 * as wiki markup against a page. The two injected managers must be set before rendering or any
 * metadata check.
 */
package com.zaldaria.confluence.builder.macros.pages;

import bucket.core.comparators.CreationDateComparator;
import bucket.core.comparators.LastModificationDateComparator;

import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.zaldaria.confluence.builder.macros.blog.PageAndCommentDateComparator;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 
Base for macros that find pages relative to the page they are executed in or a page param

*/
public abstract class PagesMacro extends BuilderMacro
{
	/**
	 * Injected through setWikiStyleRenderer; renderInContext uses it.
	 */
	private WikiStyleRenderer wikiStyleRenderer;
	/**
	 * Injected through setContentPropertyManager; hasMetadata reads page text properties through
	 * it.
	 */
	private ContentPropertyManager contentPropertyManager;

// properties

	private static final RenderMode suppressRenderMode = RenderMode.suppress(256L);

	/**
	 * Output is block-level, not inline.
	 */
	public boolean isInline()
	{
		return false;
	}

	public boolean hasBody()
	{
		return true;
	}

	/**
	 * The body is left unrendered here because renderInContext renders it per page after
	 * substituting placeholders.
	 */
	public RenderMode getBodyRenderMode()
	{
        return RenderMode.NO_RENDER;
	}

// additional params replacements

	protected HashMap<String, String> getReplacements(HashMap<String, String> replacements)
	{
		// A null map yields a fresh one; a passed-in map gets the page placeholders added, so
		// callers can extend an existing map.
		if (replacements == null)
			replacements = new HashMap<String, String>();
	    // Keys become regex patterns in replaceAll; '%' has no regex meaning, so they match
	    // literally. Values are tokens, and renderInContext acts only on "ceoid" and "ceotitle".
	    replacements.put("%ceoid%", "ceoid");
	    replacements.put("%ceotitle%", "ceotitle");
	    replacements.put("%ceoname%", "ceotitle");
	    replacements.put("%pageid%", "ceoid");
	    replacements.put("%pagetitle%", "ceotitle");
	    replacements.put("%pagename%", "ceotitle");
	    return replacements;
	}

// render in context

	protected String renderInContext(String body, ContentEntityObject page)
	{
		// A missing page gives this literal text instead of rendered output, so no placeholder is
		// left unresolved.
		if (page == null)
			return "NULL ENTITY";
		// Calls the overridable getReplacements, so subclasses can add placeholder keys, but only
		// keys mapped to the two tokens below take effect.
		HashMap<String, String> replacements = getReplacements(null);
		Iterator it = replacements.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			// "ceoid" keys get the page id string. "ceotitle" keys get the title through
			// Matcher.quoteReplacement, so a title containing "$" or "\" is inserted literally.
			if ("ceoid".equalsIgnoreCase((String)entry.getValue()))
				body = body.replaceAll((String)entry.getKey(), page.getIdAsString());
			else if ("ceotitle".equalsIgnoreCase((String)entry.getValue()))
				body = body.replaceAll((String)entry.getKey(), Matcher.quoteReplacement(page.getTitle()));
		}
		PageContext ctx = page.toPageContext();
		// The suppress mode is pushed on the page's own context before conversion, so rendering
		// happens as if inside that page.
		ctx.pushRenderMode(suppressRenderMode);
		return wikiStyleRenderer.convertWikiToXHtml(ctx, body);
	}

// select methods

	private boolean checkLabels(ContentEntityObject ceo, ArrayList labels)
	{
		// An absent or empty filter accepts everything. Otherwise a page passes if it carries any
		// one of the labels, and a null page fails.
		boolean valid = (labels == null || labels.size() == 0);
		if (!valid && ceo != null)
		{
			List ceolabels = ceo.getLabels();
			Iterator it = labels.iterator();
			while (it.hasNext())
			{
				Label label = (Label)it.next();
				if (ceolabels.contains(label))
					return true;
			}
		}
		return valid;
	}

	private boolean checkTitles(ContentEntityObject ceo, ArrayList titles)
	{
		boolean valid = (titles == null || titles.size() == 0);
		if (!valid && ceo != null)
		{
			// Titles were lowercased when parsed, so this is a case-insensitive exact match on the
			// whole title.
			String title = ceo.getTitle().toLowerCase();
			valid = titles.contains(title);
		}
		return valid;
	}

	private boolean checkSpaces(ContentEntityObject ceo, ArrayList spaces)
	{
		boolean valid = (spaces == null || spaces.size() == 0);
		// With a space filter set, content that is not a SpaceContentEntityObject fails. Keys were
		// lowercased when parsed, like titles.
		if (!valid && ceo != null && ceo instanceof SpaceContentEntityObject)
		{
			String space = ((SpaceContentEntityObject)ceo).getSpaceKey().toLowerCase();
			valid = spaces.contains(space);
		}
		return valid;
	}

	private boolean hasMetadata(ContentEntityObject ceo, String key, String value)
	{
		if (ceo != null && key != null)
		{
			String meta = contentPropertyManager.getTextProperty(ceo, key);
			// A null value means the property only has to exist. Otherwise the stored text must
			// equal the value, ignoring case.
			if (meta != null && (value == null || value.equalsIgnoreCase(meta)))
				return true;
		}
		return false;
	}

	private boolean checkMetadatas(ContentEntityObject ceo, ArrayList metadatas)
	{
		// Entries are {key, value} pairs and any one matching is enough. For example,
		// "status:done" and "owner" pass a page whose status is "DONE" or that has any owner
		// property.
		boolean valid = (metadatas == null || metadatas.size() == 0);
		if (!valid && ceo != null)
		{
			Iterator it = metadatas.iterator();
			while (it.hasNext())
			{
				String[] md = (String[])(String[])it.next();
				if (hasMetadata(ceo, md[0], md[1]))
					return true;
			}
		}
		return valid;
	}

// search methods

	protected List getPages(Map parameters, RenderContext renderContext) throws MacroException
	{
		List targetPages = new ArrayList();
		
		// startPage takes precedence over startFrom, and "@self" is the fallback.
		String startFrom = (String)parameters.get("startPage");
		if (startFrom == null)
			startFrom = (String)parameters.get("startFrom");
		if (startFrom == null)
			startFrom = "@self";
		
		Map params = new HashMap();
		// The chosen reference goes in the "0" entry so getCEO can resolve it from this map, with
		// "@self" as its default.
		params.put("0", startFrom);
		ContentEntityObject startPage = getCEO(params, renderContext, "@self");
		// Only Page instances have the ancestor, child and parent relations used below; other
		// content gives an empty result.
		if (startPage == null || (startPage instanceof Page) == false)
	    	return targetPages;
	    
		String searchMode = (String)parameters.get("searchMode");
		if (searchMode == null)
			searchMode = "single";
		String label = (String)parameters.get("label");
		ArrayList labels = new ArrayList();
		if (label != null) {
			// The pattern splits on a comma and any spaces after it, so "a, b,c" gives a, b and c.
			// Spaces before a comma are kept.
			String[] parts = label.split(", *");
			for (int i=0 ; i<parts.length ; i++)
				labels.add(new Label(parts[i]));		
		}
		String title = (String)parameters.get("title");
		ArrayList titles = new ArrayList();
		if (title != null)
			titles.addAll(Arrays.asList(title.toLowerCase().split(", *")));
		String space = (String)parameters.get("space");
		ArrayList spaces = new ArrayList();
		if (space != null)
			spaces.addAll(Arrays.asList(space.toLowerCase().split(", *")));
		String metadata = (String)parameters.get("metadata");
		ArrayList metadatas = new ArrayList();
		if (metadata != null)
		{
			String[] parts = metadata.split(", *");
			
			for (int i=0 ; i<parts.length ; i++)
			{
				// "status:done" becomes {status, done}. Text without a colon becomes {text, null},
				// which checks only that the property exists. Any parts after a second colon are
				// ignored.
				String[] md = parts[i].split(":");
				if (md.length > 1)
					metadatas.add(md);
				else
					metadatas.add(new String[]{parts[i], null});
			}
		}
		
		// Single mode returns the start page alone when it passes every filter. Otherwise, or in
		// any other mode, the search walks the direction below.
		if ("single".equalsIgnoreCase(searchMode) && checkLabels(startPage, labels) && checkTitles(startPage, titles) && checkSpaces(startPage, spaces) && checkMetadatas(startPage, metadatas))
			targetPages.add(startPage);

		else
		{
			List list;
			String direction = (String)parameters.get("direction");
			// A missing direction is null, matches no branch and throws. Single mode therefore
			// needs a direction whenever the start page fails the filters.
			if ("ancestors".equalsIgnoreCase(direction) || "ancestor".equalsIgnoreCase(direction) || "up".equalsIgnoreCase(direction))
			{
				direction = "up";
				list = new ArrayList();
				List ancestors = ((Page)startPage).getAncestors();
				if (ancestors != null)
					list.addAll(ancestors);
				list.add(startPage);
				// Reversing puts the start page first and then its ancestors in reverse order from
				// getAncestors, so single mode finds the match closest to the start.
				Collections.reverse(list);
			}
			else if ("descendants".equalsIgnoreCase(direction) || "descendents".equalsIgnoreCase(direction) || "descendant".equalsIgnoreCase(direction) || "descendent".equalsIgnoreCase(direction) || "down".equalsIgnoreCase(direction))
			{
				direction = "down";
				list = new ArrayList();
				list.add(startPage);
				List descendants = ((Page)startPage).getDescendents();
				if (descendants != null)
					list.addAll(descendants);
			}
			else if ("siblings".equalsIgnoreCase(direction) || "sibling".equalsIgnoreCase(direction))
			{
				direction = "siblings";
				list = new ArrayList();
				Page parent = ((Page)startPage).getParent();
				if (parent != null)
				{
					// The parent's children include the start page itself. A page with no parent
					// gives an empty list.
					List siblings = parent.getChildren();
					if (siblings != null)
						list.addAll(siblings);
				}
			}
			else if ("children".equalsIgnoreCase(direction))
			{
				direction = "children";
				// The child list is used directly and may be null, which the check below guards
				// against.
				list = ((Page)startPage).getChildren();
			}
			else if ("none".equalsIgnoreCase(direction))
			{
				direction = "none";
				list = new ArrayList();
				list.add(startPage);
			}
			else
			{
				throw new MacroException("Invalid direction : "+direction);
			}
			
			if (list != null)
			{
				Page targetPage = null;
				// Starts at the maximum so the first matching descendant always becomes the
				// current best.
				int depth = Integer.MAX_VALUE;
				Iterator it = list.iterator();
				while (it.hasNext())
				{
					Page page = (Page)it.next();
					if (checkLabels(page, labels) && checkTitles(page, titles) && checkSpaces(page, spaces) && checkMetadatas(page, metadatas))
					{
						if (!"single".equalsIgnoreCase(searchMode))
							targetPages.add(page);
						else
						{
							// For these directions, single mode keeps the first match in list
							// order.
							if ("siblings".equalsIgnoreCase(direction) || "up".equalsIgnoreCase(direction) || "children".equalsIgnoreCase(direction))
							{
								targetPage = page;
								break;
							}
							else if ("down".equalsIgnoreCase(direction))
							{
								// Depth is the ancestor count, and strict '<' keeps the earliest
								// of equally shallow matches. For example, a child at depth 3
								// beats a grandchild at depth 4.
								int pageDepth = page.getAncestors().size();
								if (pageDepth < depth)
								{
									targetPage = page;
									depth = pageDepth;
								}
							}
						}
					}
				}
				
				if ("single".equalsIgnoreCase(searchMode) && targetPage != null)
					targetPages.add(targetPage);
				
				// only need to do anything else if multiple pages returned
				if (targetPages.size() > 1)
				{
					Comparator sorter = null;
					String sort = (String)parameters.get("sort");
					if ("creation".equalsIgnoreCase(sort))
						sorter = new CreationDateComparator();
					else if ("modified".equalsIgnoreCase(sort))
						sorter = new LastModificationDateComparator();
					else if ("recent".equalsIgnoreCase(sort))
						sorter = new PageAndCommentDateComparator();
					// An unknown or missing sort keeps traversal order. The reverse step below
					// still applies either way.
					if (sorter != null)
						Collections.sort(targetPages, sorter);
					boolean reverse = "true".equalsIgnoreCase((String)parameters.get("reverse"));
					if (reverse)
						Collections.reverse(targetPages);
					int count = -1;
					String cnt = (String)parameters.get("count");
					if (cnt != null)
					{
						try
						{
							count = Integer.valueOf(cnt);
						}
						catch (NumberFormatException e)
						{
							throw new MacroException("Invalid count: "+cnt);
						}
					}
					int start = 0;
					String st = (String)parameters.get("start");
					if (st != null)
					{
						try
						{
							start = Integer.valueOf(st);
						}
						catch (NumberFormatException e)
						{
							throw new MacroException("Invalid start: "+st);
						}
					}
					// Start skips the first entries; if start is at least the size, the list is
					// left whole. For example, 10 pages with start=3 and count=4 give the entries
					// at indexes 3 to 6. A count of zero or less means no limit.
					if (start > 0 && targetPages.size() > start)
						targetPages = targetPages.subList(start, targetPages.size());
					if (count > 0 && targetPages.size() > count)
						targetPages = targetPages.subList(0, count);
				}
			}
		}
		return targetPages;
	}

// getters and setters

    public void setContentPropertyManager(ContentPropertyManager contentPropertyManager)
	{
        this.contentPropertyManager = contentPropertyManager;
    }
    
    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer)
    {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

}
