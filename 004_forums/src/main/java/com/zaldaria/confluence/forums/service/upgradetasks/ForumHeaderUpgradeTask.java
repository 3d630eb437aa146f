/*
 * Plugin upgrade task for build 100 that switches the forum header on and sets its size in the
 * global plugin settings.
 */
package com.zaldaria.confluence.forums.service.upgradetasks;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ForumHeaderUpgradeTask implements PluginUpgradeTask {
    private PluginSettings settings;

    @Autowired
    public ForumHeaderUpgradeTask(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        // Global settings are fetched once at construction and used by every doUpgrade call.
        this.settings = pluginSettingsFactory.createGlobalSettings();
    }

    @Override
    public int getBuildNumber() {
        return 100;
    }

    @Override
    public String getShortDescription() {
        return "Checks to see if there is a Forum Header, if not then creates one";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // Both values are written as strings without reading the current ones, so any existing
        // setting under these keys is overwritten with 1 and 10.
        settings.put("com.zaldaria.confluence.forums:forum-header-on", "1");
        settings.put("com.zaldaria.confluence.forums:forum-header-size", "10");
        // An empty collection reports no messages to the upgrade framework.
        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        return "com.zaldaria.confluence.forums";
    }
}
