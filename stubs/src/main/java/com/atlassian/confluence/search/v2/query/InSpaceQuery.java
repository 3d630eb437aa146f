// Stand-in for the host: matches content in any of the given spaces.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class InSpaceQuery implements SearchQuery {
    private final Set<String> spaceKeys;

    public InSpaceQuery(Set<String> spaceKeys) {
        this.spaceKeys = Collections.unmodifiableSet(new LinkedHashSet<>(spaceKeys));
    }

    public Set<String> getSpaceKeys() { return spaceKeys; }

    @Override
    public String getKey() { return "inSpace"; }

    @Override
    public List<?> getParameters() { return Collections.singletonList(spaceKeys); }
}
