/*
 * Removes topic status from the action's current page through the forum manager, then returns the
 * "success" result.
 */
package com.zaldaria.confluence.forums.controller.action.unmarkastopic;

import com.zaldaria.confluence.forums.controller.action.AbstractPageAwareAction;
import com.zaldaria.confluence.forums.service.ForumManager;

public class UnmarkAsTopicAction extends AbstractPageAwareAction
{
  /**
   * Set by setter injection, so it must be in place before unmarkAsTopic is called.
   */
  private ForumManager forumManager;

  public String unmarkAsTopic()
  {
    forumManager.removeTopic(getPage());

    return "success";
  }

  public void setForumManager(ForumManager forumManager)
  {
    this.forumManager = forumManager;
  }
}
