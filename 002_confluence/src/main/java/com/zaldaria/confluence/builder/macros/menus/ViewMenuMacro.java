/*
 * Renders the view menu wiki text stored on the horizontal menu of the current flattened layout.
 * It returns an empty string when there is no layout or the text is empty, and also when hideanon
 * is "true" and no user is logged in.
 */
package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.user.User;

import java.util.Map;

public class ViewMenuMacro extends ViewEditMenuMacro {
	
    private LayoutManager layoutManager;

	public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        boolean hideAnon = "true".equalsIgnoreCase((String) parameters.get("hideanon"));
        if (hideAnon) {
            User user = getRemoteUser();
            if (user == null) return "";
        }
        
        Layout layout = layoutManager.getFlattenedLayout(renderContext);

		if (layout != null) {
            String viewMenu = layout.getHmenu().getViewMenu();

			if ((viewMenu != null) && (viewMenu.length() != 0)) {
                // This is a plain substring test, so any occurrence of "{viewmenu" in the stored
                // text raises the exception before any rendering happens.
                if (viewMenu.indexOf("{viewmenu") > -1) throw new MacroException("Recursive macros are not permitted!");
                return subRenderer.render(viewMenu, renderContext, RenderMode.suppress(258L));
			}
		}

		return "";
	}

    public void setLayoutManager (LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }
}
