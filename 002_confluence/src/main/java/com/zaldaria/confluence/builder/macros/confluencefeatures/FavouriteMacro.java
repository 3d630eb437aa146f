/*
 * Configures MenuLinkMacro as a favourite-page icon link by overwriting some parameters and
 * defaulting others before delegating. The name, icon-inside and force-icon settings always
 * override the caller's values. Tooltip and size stay the caller's if given. The caller's
 * parameter map is modified in place.
 */
package com.zaldaria.confluence.builder.macros.confluencefeatures;

import com.zaldaria.confluence.builder.macros.menus.MenuLinkMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

public class FavouriteMacro extends MenuLinkMacro {
	public FavouriteMacro() {

	}

	@Override
	public boolean isInline() {
		return false;
	}

	@Override
	public boolean hasBody() {
		return false;
	}

	@Override
	public RenderMode getBodyRenderMode() {
		return RenderMode.NO_RENDER;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
		// Any unnamed argument the user passed is replaced, so the link always targets
		// "favourite".
		parameters.put("0", "favourite");
		parameters.put("imginside", "true");
		parameters.put("forceicon", "true");
		String tooltip = (String) parameters.get("tooltip");
		if (tooltip == null)
			tooltip = "%Add% %page% as favourite";
		parameters.put("tooltip", tooltip);
		String size = (String) parameters.get("size");
		if (size == null)
			size = "16px";
		parameters.put("size", size);
		return super.execute(parameters, body, renderContext);
	}

}
