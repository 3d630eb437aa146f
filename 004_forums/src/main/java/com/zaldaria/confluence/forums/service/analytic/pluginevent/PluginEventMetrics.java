/*
 * Supplies the SEN and per-event attribute map used for plugin event analytics.
 */
package com.zaldaria.confluence.forums.service.analytic.pluginevent;

import java.util.Map;

public interface PluginEventMetrics {
    String getSen();

    Map<String, String> getMetricsMap(String

                                              Action);
}
