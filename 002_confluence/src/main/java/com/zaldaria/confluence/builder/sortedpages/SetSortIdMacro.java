/*
 * Stores the macro's first unnamed parameter as the sort id of the page being rendered, through
 * the shared sorted-page manager, and renders nothing in its place. It works only when the render
 * context is a page context whose entity is a page; any other context fails the render.
 */
package com.zaldaria.confluence.builder.sortedpages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * Set's the alpha numerica sort id for a page
 */
public class SetSortIdMacro extends BaseMacro {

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
		// Positional parameter "0" carries the sort id. A missing value is reported as an error
		// and does not clear a sort id the page already has.
		String sortId = (String) parameters.get("0");
		if(sortId == null) {
			throw new MacroException("A sort id is requirted");
		}
		if(renderContext instanceof PageContext) {
			ContentEntityObject ceo = ((PageContext)renderContext).getEntity();
			if(ceo instanceof Page) {
				SortedPageManager.getInstance().setSortId((Page) ceo, sortId);
				return "";
			}
		}
		throw new MacroException("Can only be used on Pages");		
	}

}
