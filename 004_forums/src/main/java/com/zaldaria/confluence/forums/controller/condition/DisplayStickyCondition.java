/*
 * Shows an item only when licensed and the sticky page manager reports the page as not marked
 * sticky.
 */
package com.zaldaria.confluence.forums.controller.condition;

import com.zaldaria.confluence.forums.service.StickyPageManager;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.pages.Page;

import org.springframework.beans.factory.annotation.Qualifier;

public class DisplayStickyCondition extends AbstractLicensedCondition
{
  private final StickyPageManager stickyPageManager;

  public DisplayStickyCondition(@Qualifier("licensingSupport") LicensingSupport licensingSupport,
                                StickyPageManager stickyPageManager)
  {
    super(licensingSupport);
    this.stickyPageManager = stickyPageManager;
  }

  @Override
  public boolean shouldDisplay(Page page)
  {
    // Negated, so a page already marked sticky hides the item. The page may be null when the
    // context had none.
    return !stickyPageManager.isPageMarkedAsSticky(page);
  }
}
