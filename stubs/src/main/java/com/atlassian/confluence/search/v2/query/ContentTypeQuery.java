// Stand-in for the host: matches content of any of the given types.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class ContentTypeQuery implements SearchQuery {
    private final Set<ContentTypeEnum> contentTypes;

    public ContentTypeQuery(ContentTypeEnum contentType) {
        this(Collections.singletonList(contentType));
    }

    public ContentTypeQuery(Collection<ContentTypeEnum> contentTypes) {
        this.contentTypes = Collections.unmodifiableSet(EnumSet.copyOf(contentTypes));
    }

    public Set<ContentTypeEnum> getContentTypes() { return contentTypes; }

    @Override
    public String getKey() { return "contentType"; }

    @Override
    public List<?> getParameters() { return Collections.singletonList(contentTypes); }
}
