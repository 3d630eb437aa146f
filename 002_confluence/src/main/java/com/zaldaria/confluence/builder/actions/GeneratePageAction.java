/*
 * Creates a new page in a space from a resource template, optionally as a child of an existing
 * page. doGeneratePage resolves the space from fromPageId or key, checks page-create permission,
 * and fills in the layout id, the template content and a title. It then makes the title unique
 * within the space, saves the page and exposes its id through getPageId. The returned result name
 * picks the view or edit outcome from mode.
 */
package com.zaldaria.confluence.builder.actions;

import com.zaldaria.confluence.builder.BuilderAction;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.resources.ResourceTemplateManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

public class GeneratePageAction extends BuilderAction {

    private static final String MODE_EDIT = "edit";
    private static final String MODE_VIEW = "view";
    private String fromPageId;
    private String key;
    private String layoutId;
    private String title;
    private String template;
    private String mode;
    private String pageId;
    private PageManager pageManager;
    private SpaceManager spaceManager;
    private PermissionManager permissionManager;
    private LayoutManager layoutManager;
    private ResourceTemplateManager resourceTemplateManager;

    public void setResourceTemplateManager(ResourceTemplateManager resourceTemplateManager) {
        this.resourceTemplateManager = resourceTemplateManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }
    
    
    public String doGeneratePage() {

        Page parentPage = null;
        if (fromPageId != null && fromPageId.length() > 0) {
            try {
                // Parsed through Double, so "123" and "123.0" both give 123; text that is not a
                // number ends in an action error.
                long ppid = Double.valueOf(fromPageId).longValue();
                parentPage = pageManager.getPage(ppid);
            } catch (NumberFormatException e) {
                addActionError("Invalid fromPageId: " + e.getMessage());
                return ERROR;
            }
            if (parentPage == null) {
                addActionError("Unable to locate parent page with id: " + fromPageId);
                return ERROR;
            }
        }

        if (parentPage == null && (key == null || key.length() == 0)) {
            addActionError("You must specify either a parent page id, or a space key");
            return ERROR;
        }

        // A parent page takes precedence: its space is used and key is not looked up.
        final Space space = (parentPage != null ? parentPage.getSpace() : spaceManager.getSpace(key));
        if (space == null) {
            addActionError("Unable to locate space");
            return ERROR;
        }

        if (!permissionManager.hasCreatePermission(getRemoteUser(), space, Page.class)) {
            addActionError("Not authorised to create pages in space");
            return ERROR;
        }

        if (template == null || template.length() == 0) {
            addActionError("A page template is required");
            return ERROR;
        }

        if (layoutId == null || layoutId.length() == 0) {
            // With no layout id supplied, the space's assigned layout id is used.
            layoutId = layoutManager.getSpaceLayoutId(space.getKey(), false);
        }
        
        // key is passed as supplied, so it may be null or empty when the space came from the
        // parent page.
        String content = resourceTemplateManager.getContent(template, layoutId, key);
        if (content == null) {
            addActionError("Unable to locate content for template " + template);
            return ERROR;
        }

        if (title == null || title.length() == 0) {
            // Colon, space, @, /, backslash, |, ^, #, ;, brackets, braces, < and > become
            // underscores, then each "__" pair is collapsed. For example, template "my template"
            // gives "page based on template - my_template".
            title = "page based on template - " + template.replaceAll("[: @/\\\\|^#;\\[\\]{}<>]", "_").replaceAll("__", "_");
        }

        // ensure the title is unique within the space
        Page page = pageManager.getPage(space.getKey(), title.replaceAll("%count%", ""));
        // %count% marks where a number goes, and the first lookup uses the title with it removed.
        // On a clash a title lacking it gets " %count%" appended, then 1, 2 and so on are tried
        // until no page matches; for example, a taken "Report" gives "Report 1". With no clash the
        // marker is simply dropped.
        if (page != null) {
            if (title.indexOf("%count%") < 0) {
                title = title + " %count%";
            }
            int count = 0;
            while (page != null) {
                page = pageManager.getPage(space.getKey(), title.replaceAll("%count%", String.valueOf(++count)));
            }
            title = title.replaceAll("%count%", String.valueOf(count));
        } else {
            title = title.replaceAll("%count%", "");
        }

        final Page newPage = new Page();
        newPage.setTitle(title);
        newPage.setSpace(space);
        newPage.setContent(content);
        pageManager.saveContentEntity(newPage, null);

        if (parentPage != null) {
            // The page is saved first, then placed under the parent page when one was given.
            parentPage.addChild(newPage);
        }

        pageId = newPage.getIdAsString();   // Set in case we want to open final output directly in an editor
        // Any mode other than "view", ignoring case and including null, gives the "edit" result.
        if (MODE_VIEW.equalsIgnoreCase(mode)) {
            return "view";
        } else {
            return "edit";
        }

    }

    public void setFromPageId(String fromPageId) {
        this.fromPageId = fromPageId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getPageId() {
        return pageId;
    }

    public String getFromPageId() {
        return fromPageId;
    }
}
