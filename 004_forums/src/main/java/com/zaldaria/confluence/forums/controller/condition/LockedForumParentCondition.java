package com.zaldaria.confluence.forums.controller.condition;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.pages.Page;

import org.springframework.beans.factory.annotation.Qualifier;

public class LockedForumParentCondition extends AbstractLicensedCondition
{
  private final ForumManager forumManager;

  public LockedForumParentCondition(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
                                    ForumManager forumManager)
  {
    super(licensingSupport);
    this.forumManager = forumManager;
  }

  @Override
  public boolean shouldDisplay(Page page)
  {
    // All logic is in the forum manager, which takes no null page. Unlike ForumLockedCondition,
    // the page is not first checked to be a forum or topic.
    return page != null && forumManager.isParentForumLocked(page);
  }
}
