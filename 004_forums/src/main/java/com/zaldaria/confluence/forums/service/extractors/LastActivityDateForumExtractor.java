/*
 * Indexes when a page or any of its comments was last modified, and who made that change. The
 * newest entry comes from the base class's last-activity helper.
 */
package com.zaldaria.confluence.forums.service.extractors;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

public class LastActivityDateForumExtractor extends AbstractForumExtractor {

    public static final String ANONYMOUS = "anonymous";

    public Collection<FieldDescriptor> extractFields(Object searchable) {
        ImmutableList.Builder<FieldDescriptor> builder = ImmutableList.builder();
        if (searchable instanceof Page) {
            Page page = (Page) searchable;

            // The result is the page itself or its most recently modified comment.
            ContentEntityObject lastActivity = getPageLastActivity(page);
            long lastActivityTime = lastActivity.getLastModificationDate().getTime();
            // Content with no last modifier is attributed to the lowercase string "anonymous".
            String lastActivityAuthorUsername = lastActivity.getLastModifier() == null ? ANONYMOUS : lastActivity.getLastModifier().getName();

            // The time is stored as epoch milliseconds so it can be compared numerically.
            builder.add(addLongField("forumIndexPageLastActivityDate", lastActivityTime));
            builder.add(addStringField("forumIndexLastActivityAuthor", lastActivityAuthorUsername));
        }
        return builder.build();
    }
}
