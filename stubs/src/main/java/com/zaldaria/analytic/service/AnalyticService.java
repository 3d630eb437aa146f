// Stand-in for outside code that isn't served: the analytics library's service that tracks analytics.
package com.zaldaria.analytic.service;

import com.zaldaria.analytic.model.Analytic;

public interface AnalyticService {
    void track(Analytic analytic);
}
