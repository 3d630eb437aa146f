package com.zaldaria.confluence.builder.macros.menus;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * This is a high level macro that sets some required parameters on the {compound-menuitem} macro
 * in order for the watch menu item to display.
 */
public class WatchMenuMacro extends MenuItemMacro {

    private SubRenderer subRenderer;

    public void setSubRenderer(SubRenderer subRenderer) {
        this.subRenderer = subRenderer;
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException{
        //Need to create a watching option and pass it through to {compound-menuitem}
        body = subRenderer.render("{compound-menuitem:watch-menu|flat=true|imginside=true}", renderContext, RenderMode.ALL)+ body;
        return super.execute(parameters, body, renderContext);}

}
