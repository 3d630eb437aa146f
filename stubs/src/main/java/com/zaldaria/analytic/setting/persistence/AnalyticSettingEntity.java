// Stand-in for outside code that isn't served: the analytics library's setting row, one value per key,
// kept through ActiveObjects.
package com.zaldaria.analytic.setting.persistence;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("ANALYTIC_SETTING")
public interface AnalyticSettingEntity extends Entity {
    @NotNull
    @Accessor("SETTING_KEY")
    String getKey();

    @Mutator("SETTING_KEY")
    void setKey(String key);

    @Accessor("SETTING_VALUE")
    String getValue();

    @Mutator("SETTING_VALUE")
    void setValue(String value);
}
