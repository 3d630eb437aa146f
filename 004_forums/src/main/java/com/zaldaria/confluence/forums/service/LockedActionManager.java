package com.zaldaria.confluence.forums.service;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;

public interface LockedActionManager {

    void addLockedActionInfoMessage(AbstractPage page, ConfluenceActionSupport actionSupport, LockedActionManager.ActionName actionName);

    void addLockedCommentActionErrorMessage(AbstractPage page, ConfluenceActionSupport actionSupport);

    void loadLockedPageRequiredResources(LockedActionManager.ActionName actionName);

    boolean isPageActionLocked(AbstractPage page);

    // Each action maps to a web resource of this plugin
    enum ActionName {

        VIEW_PAGE("locked-page"),
        VIEW_PAGE_ATTACHMENTS("locked-page-attachments");

        private final String resourceName;

        private ActionName(String webResourceName) {
            // The plugin key and a colon are prefixed to form the full web resource key, for
            // example "com.zaldaria.confluence.forums:locked-page".
            this.resourceName = "com.zaldaria.confluence.forums:" + webResourceName;
        }

        public String getResourceName() {
            return resourceName;
        }
    }
}
