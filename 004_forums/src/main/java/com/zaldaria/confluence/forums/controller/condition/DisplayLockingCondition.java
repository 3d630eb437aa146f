/*
 * Shows an item only when licensed and the forum manager reports the page as not locked. The page
 * comes from the base class and may be null.
 */
package com.zaldaria.confluence.forums.controller.condition;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.pages.Page;

import org.springframework.beans.factory.annotation.Qualifier;

public class DisplayLockingCondition extends AbstractLicensedCondition
{
  private final ForumManager forumManager;

  public DisplayLockingCondition(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
                                 ForumManager forumManager)
  {
    super(licensingSupport);
    this.forumManager = forumManager;
  }

  @Override
  public boolean shouldDisplay(Page page)
  {
    return !forumManager.isPageLocked(page);
  }
}
