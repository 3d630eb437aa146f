/*
 * Plugin upgrade task for build 104 that asks the Confluence index manager to rebuild the search
 * index and reports no messages.
 */
package com.zaldaria.confluence.forums.service.upgradetasks;

import com.atlassian.confluence.search.IndexManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ForumIndexingUpgradeTask implements PluginUpgradeTask {

    private IndexManager indexManager;

    @Autowired
    public ForumIndexingUpgradeTask(@ComponentImport IndexManager indexManager){
        this.indexManager = indexManager;
    }

    @Override
    public int getBuildNumber() {
        // This build number places the task after the build 100 header task under the same plugin
        // key.
        return 104;
    }

    @Override
    public String getShortDescription() {
        return "Performs a reindexing of confluence";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // Any exception from reIndex propagates out of doUpgrade, which declares throws Exception
        // and does not catch it.
        indexManager.reIndex();

        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        return "com.zaldaria.confluence.forums";
    }
}
