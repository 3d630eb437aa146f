/*
 * Applies and withdraws forum status on the root pages that a page's macros point to. Creation
 * turns a root into a forum when needed and records an index reference from the forum to the
 * source page. Removal drops that reference and clears all forum properties once no reference is
 * left. Both paths check the current thread's authenticated user against the create-forum
 * permission, except that linking to an existing forum needs no permission.
 */
package com.zaldaria.confluence.forums.controller.listeners.handler.impl.util;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.forums.service.PageStatusManager;
import com.zaldaria.confluence.forums.view.macros.params.PageSpaceParam;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.util.Set;

public class ForumFlagCreator {
    private final ForumManager forumManager;
    private final PageStatusManager pageStatusManager;

    public ForumFlagCreator(ForumManager forumManager, PageStatusManager pageStatusManager) {
        this.forumManager = forumManager;
        this.pageStatusManager = pageStatusManager;
    }

    public void createForumFlags(Page page, Set<PageSpaceParam> forumPageParams) {
        for (PageSpaceParam forumPageParam : forumPageParams) {
            Page forumPage = forumPageParam.getPage();
            // Already-forum pages only get a reference. The index reference records that this page's macro
            // points at the forum.
            if (forumManager.isForum(forumPage)) {
                forumManager.addIndexReference(forumPage, page);
            } else if (forumManager.hasCreateForumPermission(AuthenticatedUserThreadLocal.get(), forumPage)) {
                forumManager.createForum(forumPage);
                forumManager.addIndexReference(forumPage, page);
            }
        }
    }

    public void removeForumFlags(Page page, Set<PageSpaceParam> forumPageParams) {
        for (PageSpaceParam forumPageParam : forumPageParams) {
            Page forumPage = forumPageParam.getPage();
            // Non-forum roots, and roots the user may not create forums on, are skipped, so their
            // references stay in place.
            if (forumManager.isForum(forumPage)
                    && forumManager.hasCreateForumPermission(AuthenticatedUserThreadLocal.get(), forumPage)) {
                forumManager.removeIndexReference(forumPage, page);
                // Properties are cleared only after the last referencing page is gone. With two
                // pages pointing at one forum, removing one of them keeps the forum.
                if (!forumManager.hasIndexReference(forumPage))
                    pageStatusManager.removeAllForumProperties(forumPage);
            }
        }
    }
}
