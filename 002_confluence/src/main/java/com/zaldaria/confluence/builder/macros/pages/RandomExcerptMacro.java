/*
 * Renders excerpts of randomly chosen child pages of a target page, by default the current one.
 * Children are first limited to those the remote user may view and, when a label list is given, to
 * those carrying at least one of those labels. Each pick is drawn without repeats and wrapped in a
 * div with an optional heading, the rendered excerpt and an optional "more" link. Managers are
 * injected through the setters; bootstrapManager comes from the base class.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 
Macro that renders the excerpts of one or more randomly selected child pages, optionally filtered by label

*/
public class RandomExcerptMacro extends BuilderMacro 
{	
// confluence managers

	private static final RenderMode suppressRenderMode = RenderMode.suppress(256L);

    private PermissionManager permissionManager;
    private ContentPropertyManager contentPropertyManager;
	private WikiStyleRenderer wikiStyleRenderer;
	private LabelManager labelManager;

// manager set methods

    public void setPermissionManager(PermissionManager permissionManager)
    {
      this.permissionManager = permissionManager;
    }

    public void setContentPropertyManager(ContentPropertyManager contentPropertyManager)
	{
        this.contentPropertyManager = contentPropertyManager;
    }
    
    public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer)
    {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }
    
    public void setLabelManager(LabelManager labelManager)
    {
      this.labelManager = labelManager;
    }

// macro properties

	public boolean isInline()
	{
		return false;
	}

	public boolean hasBody()
	{
		return false;
  	}

	public RenderMode getBodyRenderMode()
	{
        return RenderMode.NO_RENDER;
	}

// macro execute method

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException 
	{
		// Content that is not a Page, including a null result, produces an empty string.
		ContentEntityObject parent = getCEO(parameters, renderContext, "@self");
		if (parent instanceof Page)
		{
			// View permission is applied before label filtering, so pages the user cannot see are
			// never candidates.
			List children = permissionManager.getPermittedEntities(getRemoteUser(), Permission.VIEW, ((Page)parent).getChildren());
			String labellist = (String)parameters.get("label");
			if (labellist != null)
			{
				ArrayList filteredChildren = new ArrayList();
				ArrayList labels = new ArrayList();
				String[] labelNames = labellist.split(", *");
				for (int i=0 ; i<labelNames.length ; i++)
				{
					String labelString = labelNames[i];
					Label label = labelManager.getLabel(labelString);
					// Names the label manager cannot resolve are skipped.
					if (label != null)
						labels.add(label);
				}
				if (labels.size() > 0)
				{
					Iterator it = children.iterator();
					while (it.hasNext())
					{
						Page page = (Page)it.next();
						if (page.getLabels() != null && page.getLabels().size() > 0)
						{
							Iterator it2 = labels.iterator();
							while (it2.hasNext())
							{
								if (page.getLabels().contains(it2.next()))
								{
									filteredChildren.add(page);
									break;
								}
							}
						}
					}
				}
				// Runs even when no name resolved, so a label list naming only unknown labels
				// leaves no candidates and the output is empty.
				children = filteredChildren;
			}
			StringBuffer output = new StringBuffer();
			int count = 1;
			String cString = (String)parameters.get("count");
			if (cString != null)
			{
				try
				{
					count = Integer.valueOf(cString);
				}
				catch (NumberFormatException e)
				{
					throw new MacroException("count must be a number: "+e.getMessage());
				}
				// An explicit count must be at least 1, while the default is 1.
				if (count < 1)
					throw new MacroException("count must be a positive integer");
			}
			if (count > children.size())
			{
				// Clamping to the number of candidates means every index drawn below exists; with
				// no candidates the loop does not run.
				count = children.size();
			}
			// With hide=true, every excerpt after the first is emitted hidden, presumably for
			// client-side rotation.
			boolean hideExtras = "true".equalsIgnoreCase((String)parameters.get("hide"));
			for (int i=0 ; i<count ; i++)
			{
				// Draws a uniform index from the candidates still remaining. The removal at the
				// end of the loop keeps any page from being shown twice.
				int index = (int)(Math.random() * children.size());
				Page page = (Page)children.get(index);
				if (page != null)
				{
					output.append("<div class=\"random-excerpt");
					String classname = (String)parameters.get("class");
					if (classname != null)
					{
						output.append(" ");
						// The user-supplied class is HTML-encoded before going into the attribute.
						output.append(HtmlUtil.htmlEncode(classname));
					}
					output.append("\"");
					if (hideExtras && i>0)
						output.append(" style=\"display:none;\"");
					output.append(">\n");
					String headingSize = (String)parameters.get("title");
					// The title shows unless the value is "false". A numeric value sets the
					// heading level, so title=3 gives an h3. A missing or non-numeric value falls
					// back to h2, because Integer.valueOf(null) also throws NumberFormatException.
					boolean showTitle = !"false".equalsIgnoreCase(headingSize);
					if (showTitle)
					{
						try
						{
							Integer.valueOf(headingSize);
						}
						catch (NumberFormatException e)
						{
							headingSize = null;
						}
						if (headingSize == null)
							headingSize = "2";
						output.append("<h");
						output.append(headingSize);
						output.append(" class=\"title\">");
						output.append(HtmlUtil.htmlEncode(page.getTitle()));
						output.append("</h");
						output.append(headingSize);
						output.append(">\n");
					}
					output.append("\n<div class=\"excerpt\">");
					output.append(getRenderedExcerpt(page));
					output.append("</div>\n");
					// The link shows unless link=false. Its text defaults to "More ..." and is
					// HTML-encoded.
					boolean link = !"false".equalsIgnoreCase((String)parameters.get("link"));
					if (link)
					{
						output.append("<div class=\"more\"><a href=\"");
						output.append(bootstrapManager.getWebAppContextPath() + page.getUrlPath());
						output.append("\">");
						String more = (String)parameters.get("more");
						if (more == null)
							more = "More ...";
						output.append(HtmlUtil.htmlEncode(more));
						output.append("</a></div>\n");
					}
					output.append("</div>");			
				}
				// Removing by index shrinks the candidate list, so the next random draw ranges
				// over the pages not yet shown.
				children.remove(index);
			}
			return output.toString();
		}
		return "";
	}

	private String getRenderedExcerpt(ContentEntityObject ceo)
	{
		// The stored "confluence.excerpt" property is preferred. An absent or empty one falls back
		// to the page's own excerpt.
		String excerpt = contentPropertyManager.getTextProperty(ceo, "confluence.excerpt");
		if (excerpt == null || excerpt.length() < 1)
			excerpt = ceo.getExcerpt();
		if (excerpt != null && excerpt.length() >= 1)
		{
			PageContext ctx = ceo.toPageContext();
			// Renders the excerpt in the excerpt page's own context with the suppress mode pushed.
			ctx.pushRenderMode(suppressRenderMode);
			excerpt = wikiStyleRenderer.convertWikiToXHtml(ctx, excerpt);
		}
		else
			excerpt = "<a href=\""+bootstrapManager.getWebAppContextPath()+ceo.getUrlPath()+"\">Page has no content</a>";
		return excerpt;
	}
	
}
