package com.zaldaria.confluence.builder.macros.menus;

import com.zaldaria.confluence.builder.macros.BuilderMacro;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

/**
 * This macros does as little as possible: it strips off any style and layout html and hopes you get a valid menu
 * We could go the whole hog and parse the HTML, but for speed, we should assume it'll be ok.
 */
public class WikiMenuMacro extends BuilderMacro {
    public boolean isInline() {
        return false;
    }
    public boolean hasBody() {
        return true;
    }
    public RenderMode getBodyRenderMode() {
        return RenderMode.suppress(258L);
    }
    
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        if (body.indexOf("</a>") < 0) return "";
        //Horizontal rules become separators; anything that looks like a style tag gets destroyed completely
        body = body.replaceAll("li>\\<hr[^>]*>","li class=\"menu-separator\"> ");
        body = body.replaceAll("[^<]*<style[^>]*>[^<]*</style>","");
        //remove div from before first tag and from end
        body = body.replaceFirst("^[^<]*<div[^>]*>","");
        body = body.replaceFirst("</div>[^<]*$","");
        //remove any text before the first ol/ul, that list tag itself, and its closing tag at the end
        body = body.replaceFirst("^[^<]*<[uo]l[^>]*>","");
        body = body.replaceFirst("</[uo]l>[^<]*$","");
        return body;
    }

}
