// Stand-in for the host: resolves wiki link text: "SPACE:Page^file" (or "Page^file" in the
// context's space) to the attachment's download path, "SPACE:Page" to the page, and a URL to itself.
package com.atlassian.renderer.links;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;
import host.Host;

public class LinkResolver {
    public Link createLink(RenderContext context, String text) {
        if (text.matches("[a-zA-Z]+://.*")) return new Link(text, false);
        String target = text, file = null;
        int caret = text.indexOf('^');
        if (caret >= 0) {
            target = text.substring(0, caret);
            file = text.substring(caret + 1);
        }
        int colon = target.indexOf(':');
        String spaceKey = colon >= 0 ? target.substring(0, colon)
                : context instanceof PageContext ? ((PageContext) context).getSpaceKey() : null;
        String title = colon >= 0 ? target.substring(colon + 1) : target;
        Page page = Host.get().pages.getPage(spaceKey, title);
        if (page == null) return new Link("/display/" + spaceKey + "/" + title, true);
        return new Link(file == null ? page.getUrlPath() : "/download/attachments/" + page.getId() + "/" + file, true);
    }
}
