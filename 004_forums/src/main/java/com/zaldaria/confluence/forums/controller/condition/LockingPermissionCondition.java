/*
 * Shows an item only when licensed and the forum manager grants the current user permission to
 * lock the page.
 */
package com.zaldaria.confluence.forums.controller.condition;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import org.springframework.beans.factory.annotation.Qualifier;

public class LockingPermissionCondition extends AbstractLicensedCondition
{
  private final ForumManager forumManager;

  public LockingPermissionCondition(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
                                    ForumManager forumManager)
  {
    super(licensingSupport);
    this.forumManager = forumManager;
  }

  @Override
  public boolean shouldDisplay(Page page)
  {
    // The user comes from the thread-local bound to the current request. The page may be null if
    // the context had none.
    return forumManager.hasLockingPagePermission(AuthenticatedUserThreadLocal.get(), page);
  }
}
