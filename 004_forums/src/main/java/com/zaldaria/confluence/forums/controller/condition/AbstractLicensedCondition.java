/*
 * Base for web-fragment conditions that show an item only while the plugin is licensed and a
 * subclass's page test passes. The framework calls shouldDisplay with a context map, and the page
 * is taken from its "page" entry and handed to the abstract per-page check.
 */
package com.zaldaria.confluence.forums.controller.condition;

import com.zaldaria.confluence.forums.controller.action.licensing.Licensed;
import com.zaldaria.confluence.support.LicenseStatus;
import com.zaldaria.confluence.support.LicensingSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.TransactionException;

public abstract class AbstractLicensedCondition implements Condition, Licensed
{
  private static final String PAGE_PARAM = "page";

  private final LicensingSupport licensingSupport;


  public AbstractLicensedCondition(@Qualifier("licensingSupport") LicensingSupport licensingSupport) {
    this.licensingSupport = licensingSupport;
  }


  public boolean isLicensed()
  {
    // Forces a fresh check before reading the status; a transaction failure counts as unlicensed
    // instead of propagating.
    try
    {
      licensingSupport.forceLicenseCheck();
      return licensingSupport.getLicenseStatusDialogOnce().isLicensed();
    }
    catch (TransactionException e)
    {
      return false;
    }
  }

  public LicenseStatus getLicenseStatus()
  {
    return licensingSupport.getLicenseStatusDialogOnce();
  }


  public void init(Map<String, String> params) throws PluginParseException
  {}


  public boolean shouldDisplay(Map<String, Object> context)
  {
    // Short-circuits, so the subclass check never runs when unlicensed. The page passed on may be
    // null.
    return isLicensed() && shouldDisplay(getPage(context));
  }


  public abstract boolean shouldDisplay(Page page);

  protected Page getPage(Map<String, Object> context)
  {
    if (context != null && (context.get(PAGE_PARAM) instanceof Page))
    {
      return (Page) context.get(PAGE_PARAM);
    }
    return null;
  }


}
