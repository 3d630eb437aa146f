/*
 * Shows an item only when licensed. Through shouldDisplay(Map), the license check and its forced
 * refresh run twice per evaluation.
 */
package com.zaldaria.confluence.forums.controller.condition;

import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.pages.Page;

import org.springframework.beans.factory.annotation.Qualifier;

public class LicensedCondition extends AbstractLicensedCondition
{
  public LicensedCondition(@Qualifier("licensingSupport") LicensingSupport licensingSupport)
  {
    super(licensingSupport);
  }

  @Override
  public boolean shouldDisplay(Page page)
  {
    return isLicensed();
  }
}
