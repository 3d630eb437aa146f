// Stand-in for outside code that isn't served: the analytics library's dispatch to the Segment service. It
// reaches no outside service: it keeps what it would send, in order, in a list.
package com.zaldaria.analytic.dispatcher;

import com.zaldaria.analytic.dispatcher.key.WriteKeyResolutionException;
import com.zaldaria.analytic.model.Analytic;

import java.util.ArrayList;
import java.util.List;

public class SegmentAnalyticDispatcher implements AnalyticDispatcher {
    private final List<Analytic> sent = new ArrayList<>();

    public SegmentAnalyticDispatcher(String writeKey) throws WriteKeyResolutionException {
        if (writeKey == null || writeKey.trim().isEmpty()) throw new WriteKeyResolutionException("no Segment write key");
    }

    public void dispatch(Analytic analytic) {
        synchronized (sent) { sent.add(analytic); }
    }

    /** What would have been sent to Segment. */
    public List<Analytic> getSent() {
        synchronized (sent) { return new ArrayList<>(sent); }
    }
}
