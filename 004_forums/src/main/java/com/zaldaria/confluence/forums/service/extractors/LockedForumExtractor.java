/*
 * Indexes a page's lock state using ForumManager. The string "true" is written only for locked
 * pages, and a separate "1"/"0" field is written for every page.
 */
package com.zaldaria.confluence.forums.service.extractors;

import com.zaldaria.confluence.forums.service.ForumManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

public class LockedForumExtractor extends AbstractForumExtractor {

    final ForumManager forumManager;

    public LockedForumExtractor(ForumManager forumManager){
        this.forumManager = forumManager;
    }

    public Collection<FieldDescriptor> extractFields(Object searchable) {
        ImmutableList.Builder<FieldDescriptor> builder = ImmutableList.builder();
        if (searchable instanceof Page) {
            Page page = (Page) searchable;

            // ForumManager is asked about this page itself. TopicForumExtractor instead asks
            // whether the page belongs to a locked forum.
            boolean pageLocked = forumManager.isPageLocked(page);
            // the "true" flag is only stored for locked pages
            if (pageLocked) {
                builder.add(addStringField("forumIndexPageIsLocked", String.valueOf(true)));
            }

            // always stored as "1" or "0"
            builder.add(addStringField("forumIndexPageIsLockedInt", pageLocked ? "1" : "0"));
        }

        return builder.build();
    }

}
