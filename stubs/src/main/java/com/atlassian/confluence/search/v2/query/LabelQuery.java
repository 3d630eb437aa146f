// Stand-in for the host: matches content that carries the label.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;
import host.Index;

import java.util.Collections;
import java.util.List;

public class LabelQuery implements SearchQuery {
    private final String label;

    public LabelQuery(String label) { this.label = label; }

    public String getKey() { return "label"; }

    public List<?> getParameters() { return Collections.singletonList(label); }

    public SearchQuery expand() { return new TermQuery(Index.LABEL, label); }
}
