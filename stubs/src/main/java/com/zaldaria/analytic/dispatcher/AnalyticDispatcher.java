// Stand-in for outside code that isn't served: the analytics library's channel that sends analytics out.
package com.zaldaria.analytic.dispatcher;

import com.zaldaria.analytic.model.Analytic;

public interface AnalyticDispatcher {
    void dispatch(Analytic analytic);
}
