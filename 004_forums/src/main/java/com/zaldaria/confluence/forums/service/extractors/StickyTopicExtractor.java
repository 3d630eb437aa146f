/*
 * Indexes whether a page is marked as sticky, as the string "true" or "false", using
 * StickyPageManager. The field is written for every page, including ones that are not topics.
 */
package com.zaldaria.confluence.forums.service.extractors;

import com.zaldaria.confluence.forums.service.StickyPageManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

public class StickyTopicExtractor extends AbstractForumExtractor {

    final StickyPageManager stickyPageManager;

    public StickyTopicExtractor(StickyPageManager stickyPageManager) {
        this.stickyPageManager = stickyPageManager;
    }

    public Collection<FieldDescriptor> extractFields(Object searchable) {
        ImmutableList.Builder<FieldDescriptor> builder = ImmutableList.builder();
        if (searchable instanceof Page) {
            Page page = (Page) searchable;
            // Unlike the lock flag, this field is stored for both states, so a search can match
            // "false" directly.
            builder.add(addStringField("forumIndexPageIsSticky", String.valueOf(stickyPageManager.isPageMarkedAsSticky(page))));
        }
        return builder.build();
    }
}
