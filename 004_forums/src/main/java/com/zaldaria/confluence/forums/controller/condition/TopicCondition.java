/*
 * Shows an item only when licensed and the forum manager classes the page as a topic. A null page
 * from a context lacking one goes to the manager unchanged.
 */
package com.zaldaria.confluence.forums.controller.condition;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.pages.Page;

import org.springframework.beans.factory.annotation.Qualifier;

public class TopicCondition extends AbstractLicensedCondition
{
  private final ForumManager forumManager;

  public TopicCondition(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
                        ForumManager forumManager)
  {
    super(licensingSupport);
    this.forumManager = forumManager;
  }

  @Override
  public boolean shouldDisplay(Page page)
  {
    return forumManager.isTopic(page);
  }
}
