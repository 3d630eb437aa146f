/*
 * Shows an item only when licensed and the sticky page manager grants the current user permission
 * to change the page's sticky state.
 */
package com.zaldaria.confluence.forums.controller.condition;

import com.zaldaria.confluence.forums.service.StickyPageManager;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import org.springframework.beans.factory.annotation.Qualifier;

public class StickyPermissionCondition extends AbstractLicensedCondition {

  private final StickyPageManager stickyPageManager;

  public StickyPermissionCondition(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
                                   StickyPageManager stickyPageManager)
  {
    super(licensingSupport);
    this.stickyPageManager = stickyPageManager;
  }

  @Override
  public boolean shouldDisplay(Page page) {
    // Reads the user from the request thread's thread-local, so this must run on the thread
    // serving that request. The page may be null.
    return stickyPageManager.hasUpdateStickyPermission(AuthenticatedUserThreadLocal.get(), page);
  }
}
