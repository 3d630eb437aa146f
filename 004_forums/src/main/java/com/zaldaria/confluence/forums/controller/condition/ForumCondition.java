/*
 * Adds the forum manager's forum test to the base license check, so the item appears only for
 * forum pages while licensed.
 */
package com.zaldaria.confluence.forums.controller.condition;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.pages.Page;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Guards that the page is actually a forum
 */
public class ForumCondition extends AbstractLicensedCondition
{
  private final ForumManager forumManager;

  public ForumCondition(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
                        ForumManager forumManager)
  {
    super(licensingSupport);
    this.forumManager = forumManager;
  }

  @Override
  public boolean shouldDisplay(Page page)
  {
    // Receives null when the display context held no page, so the forum manager decides that case.
    return forumManager.isForum(page);
  }
}
