// Stand-in for outside code that isn't served: the Segment write keys a plug-in gives the analytics
// library.
package com.zaldaria.analytic.dispatcher.key;

public interface AnalyticKey {
    String getProductionKey();

    String getDevelopmentKey();
}
