/*
 * An empty class whose only member is a no-argument constructor, so it holds no state.
 */
package com.zaldaria.confluence.licensing;

public class ConfluenceLicenseTestAction 
{
  public ConfluenceLicenseTestAction()
  {
  }
}
