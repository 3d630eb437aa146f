/*
 * Gates an item on the base license check, then the topic test, then the lock test.
 */
package com.zaldaria.confluence.forums.controller.condition;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.pages.Page;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Checks if the page is a locked topic
 */
public class TopicLockedCondition extends AbstractLicensedCondition
{
  private final ForumManager forumManager;

  public TopicLockedCondition(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
                              ForumManager forumManager)
  {
    super(licensingSupport);
    this.forumManager = forumManager;
  }

  @Override
  public boolean shouldDisplay(Page page)
  {
    // The lock lookup runs only for topics, so a locked forum or a plain page returns false here.
    return forumManager.isTopic(page) && forumManager.isPageLocked(page);
  }
}
