/*
 * Renders the pages returned by getPages as an HTML list of links, optionally with an excerpt
 * after each. When no pages are found, it instead renders the macro body in the context of a
 * fallback page. getReplacements maps list-prefixed placeholders to the generic "ceoid" and
 * "ceotitle" keys, and the subclasses fix the "direction" parameter before delegating here.
 */
package com.zaldaria.confluence.builder.macros.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListPagesMacro extends PagesMacro {

    private ContentPropertyManager contentPropertyManager;

    /**
     * Keeps its own reference for getExcerpt and also passes it to PagesMacro, so both classes use
     * the same manager.
     */
    public void setContentPropertyManager(ContentPropertyManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
        super.setContentPropertyManager(contentPropertyManager);
    }

    public boolean hasBody() {
        return true;
    }

    protected HashMap getReplacements(HashMap replacements) {
        if (replacements == null) {
            replacements = new HashMap();
        }
        replacements.put("%listceoid%", "ceoid");
        replacements.put("%listceotitle%", "ceotitle");
        replacements.put("%listceoname%", "ceotitle");
        replacements.put("%listpageid%", "ceoid");
        replacements.put("%listpagetitle%", "ceotitle");
        replacements.put("%listpagename%", "ceotitle");
        return replacements;
    }

    /**
     * Uses the "confluence.excerpt" text property when it is non-empty. Otherwise it takes the raw
     * page content, cut to 333 characters plus "..." when longer. For example, 400 characters of
     * content give 333 characters followed by "...". Returns an empty string rather than null.
     */
    public String getExcerpt(ContentEntityObject ceo) {
        String excerpt = contentPropertyManager.getTextProperty(ceo, "confluence.excerpt");
        if (excerpt == null || excerpt.length() < 1) {
            if (ceo.getContent().length() > 333) {
                excerpt = ceo.getContent().substring(0, 333) + "...";
            } else {
                excerpt = ceo.getContent();
            }
        }
        if (excerpt != null && excerpt.length() > 0)
            return excerpt;
        else
            return "";
    }

    /**
     * The href is the web-app context path followed by the entity's URL path. The title and the
     * excerpt are HTML-encoded, so markup in an excerpt shows as plain text.
     */
    private String generateListItem(ContentEntityObject ceo, boolean addExcerpt) {

        StringBuffer output = new StringBuffer();

        output.append("<li>");
        output.append("<a href='");
        output.append(bootstrapManager.getWebAppContextPath());
        output.append(ceo.getUrlPath());
        output.append("' title='");
        output.append(GeneralUtil.htmlEncode(ceo.getTitle()));
        output.append("' >");
        output.append(GeneralUtil.htmlEncode(ceo.getTitle()));
        output.append("</a>");

        if (addExcerpt) {
            output.append(" - <span class='smalltext'>");
            output.append(GeneralUtil.htmlEncode(getExcerpt(ceo)));
            output.append("</span>");
        }

        output.append("</li>");

        return output.toString();
    }

    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {

        // Defaults searchMode to "list" in the caller's map, but only if the caller did not set
        // it.
        if (!parameters.containsKey("searchMode"))
            parameters.put("searchMode", "list");

        // Excerpts are added only when "excerpt" is "true", in any case.
        boolean addExcerpt = "true".equalsIgnoreCase((String) parameters.get("excerpt"));

        List targetPages = getPages(parameters, renderContext);

        if (targetPages != null && targetPages.size() > 0) {

            StringBuffer output = new StringBuffer();

            output.append("<ul class='listed-pages'>");
            for (Iterator iterator = targetPages.iterator(); iterator.hasNext();) {
                ContentEntityObject ceo = (ContentEntityObject) iterator.next();
                output.append(generateListItem(ceo, addExcerpt));
            }
            output.append("</ul>");

            return output.toString();
        } else {

            // The "default" parameter names the fallback page. When it is missing, getCEO gets
            // "@self" as its fallback.
            Map params = new HashMap();
            params.put("0", parameters.get("default"));
            ContentEntityObject defaultPage = getCEO(params, renderContext, "@self");

            if (defaultPage != null) {

                StringBuffer output = new StringBuffer();

                output.append("<div class='listed-pages'>");
                // The body is rendered with the fallback page as the context entity, and the
                // result is wrapped in a div with the same class as the list.
                output.append(renderInContext(body, defaultPage));
                output.append("</div>");

                return output.toString();
            }

            return "";
        }
    }
}
