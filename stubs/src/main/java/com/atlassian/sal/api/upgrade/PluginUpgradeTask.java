// Stand-in for the host: a plug-in's upgrade task, run once when the plug-in's recorded build is
// below the task's build number.
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

public interface PluginUpgradeTask {
    int getBuildNumber();

    String getShortDescription();

    /** Runs the upgrade; no messages means it went well. */
    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}
