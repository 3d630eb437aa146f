// Stand-in for outside code that isn't served: keeps whether analytics are enabled, as a row of
// AnalyticSettingEntity through the plug-in's ActiveObjects. Analytics are enabled until disabled.
package com.zaldaria.analytic.setting.persistence;

import com.atlassian.activeobjects.external.ActiveObjects;
import net.java.ao.DBParam;

/**
 * Looks up the analytics.enabled row on every call. setEnabled updates that row inside a
 * transaction, or creates the row when none exists.
 */
public class ActiveObjectAnalyticSettingPersistenceStrategy {
    private static final String ENABLED = "analytics.enabled";

    private final ActiveObjects activeObjects;

    public ActiveObjectAnalyticSettingPersistenceStrategy(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
        activeObjects.migrate(AnalyticSettingEntity.class);
    }

    public boolean isEnabled() {
        AnalyticSettingEntity[] rows = activeObjects.find(AnalyticSettingEntity.class, "SETTING_KEY = ?", ENABLED);
        return rows.length == 0 || Boolean.parseBoolean(rows[0].getValue());
    }

    public void setEnabled(boolean enabled) {
        activeObjects.executeInTransaction(() -> {
            AnalyticSettingEntity[] rows = activeObjects.find(AnalyticSettingEntity.class, "SETTING_KEY = ?", ENABLED);
            if (rows.length == 0) {
                return activeObjects.create(AnalyticSettingEntity.class, new DBParam("SETTING_KEY", ENABLED),
                        new DBParam("SETTING_VALUE", String.valueOf(enabled)));
            }
            rows[0].setValue(String.valueOf(enabled));
            rows[0].save();
            return rows[0];
        });
    }
}
