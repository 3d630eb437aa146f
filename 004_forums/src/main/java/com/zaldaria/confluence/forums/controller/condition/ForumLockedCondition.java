/*
 * Shows an item for a forum or topic whose nearest forum ancestor is locked, after the base
 * license check.
 */
package com.zaldaria.confluence.forums.controller.condition;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.pages.Page;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Checks if the nearest forum above a forum or topic is locked
 */
public class ForumLockedCondition extends AbstractLicensedCondition
{
  private final ForumManager forumManager;

  public ForumLockedCondition(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
                              ForumManager forumManager)
  {
    super(licensingSupport);
    this.forumManager = forumManager;
  }

  @Override
  public boolean shouldDisplay(Page page)
  {
    // Starts from the parent, so the page's own lock state is ignored.
    return isForumOrTopic(page) && isParentLocked(page.getParent());
  }

  private boolean isForumOrTopic(Page page)
  {
    return forumManager.isForum(page) || forumManager.isTopic(page);
  }

  /**
   * Skips non-forum ancestors and returns the first forum's lock state, or false once past the
   * root. A topic under a plain page under a locked forum yields true.
   */
  private boolean isParentLocked(Page page)
  {
    if (page == null) return false;
    if (forumManager.isForum(page))
    {
      return forumManager.isPageLocked(page);
    }
    else
    {
      return isParentLocked(page.getParent());
    }
  }
}
