// Stand-in for outside code that isn't served: keeps whether analytics are enabled. For now the setting is
// held here in memory for one run; it is to be kept through ActiveObjects later. Analytics are
// enabled until disabled.
package com.zaldaria.analytic.setting.persistence;

import com.atlassian.activeobjects.external.ActiveObjects;

public class ActiveObjectAnalyticSettingPersistenceStrategy {
    private final ActiveObjects activeObjects;
    private volatile boolean enabled = true;

    public ActiveObjectAnalyticSettingPersistenceStrategy(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
