/*
 * Base class for the forum index extractors. Its text contribution is always an empty builder, so
 * subclasses add only fields. It offers helpers that read a Page's participants, author, id, title
 * and most recent activity. Each add*Field helper replaces a null value with 0, 0L or an empty
 * string, so it always returns a stored descriptor and the field is never skipped.
 */
package com.zaldaria.confluence.forums.service.extractors;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.plugins.index.api.IntFieldDescriptor;
import com.atlassian.confluence.plugins.index.api.LongFieldDescriptor;
import com.atlassian.confluence.plugins.index.api.StringFieldDescriptor;
import com.atlassian.confluence.plugins.index.api.TextFieldDescriptor;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractForumExtractor implements Extractor2 {

    /**
     * Returning an empty builder means these extractors add nothing to the searchable body text.
     */
    public StringBuilder extractText(Object searchable) {
        return new StringBuilder();
    }

    /**
     * Gets the forum main thread message and comments participants.
     *
     * @param page forum
     * @return participants usernames
     */
    protected Set<String> getParticipants(Page page) {
        // The set removes duplicates. A page created by user a, with comments by a and b, gives
        // {a, b}.
        Set<String> participants = new HashSet<>();
        addParticipant(page.getCreator(), participants);
        // The loop covers every comment from getComments(), not only the page-level ones.
        for (Comment comment : page.getComments()) {
            addParticipant(comment.getCreator(), participants);
        }
        return participants;
    }


    private void addParticipant(ConfluenceUser participant, Set<String> participants) {
        // Null creators are skipped, so anonymous content adds no participant.
        if (participant != null) {
            participants.add(participant.getName());
        }
    }

    String getAuthorFullName(ContentEntityObject entityObject) {
        // The result is null when the creator is null; addStringField then indexes it as an empty
        // string.
        return entityObject.getCreator() != null ? entityObject.getCreator().getFullName() : null;
    }

    String getAuthorUserName(ContentEntityObject entityObject) {
        return entityObject.getCreator() != null ? entityObject.getCreator().getName() : null;
    }

    protected Long getPageId(Page page) {
        // A null page gives null, which addLongField turns into 0.
        return page == null ? null : page.getId();
    }

    String getPageTitle(Page page) {
        return page == null ? null : page.getTitle();
    }

    /**
     * The page must not be null. The search starts with the page and switches only to a comment
     * whose modification time is strictly later. With the page at 100 and comments at 150 and 120,
     * the 150 comment wins; on a tie the earlier candidate stays.
     */
    ContentEntityObject getPageLastActivity(Page page) {
        ContentEntityObject entityObject = page;
        for (Comment comment : page.getComments()) {
            if (comment.getLastModificationDate().getTime() > entityObject.getLastModificationDate().getTime()) {
                entityObject = comment;
            }
        }
        return entityObject;
    }

    public IntFieldDescriptor addIntegerField(String indexField, Integer value) {
        if (value == null) {
            // A missing integer is indexed as 0, not left out.
            value = 0;
        }
        return new IntFieldDescriptor(indexField, value, FieldDescriptor.Store.YES);
    }

    public LongFieldDescriptor addLongField(String indexField, Long value) {
        if (value == null) {
            // A missing long is indexed as 0L.
            value = 0L;
        }
        return new LongFieldDescriptor(indexField, value, FieldDescriptor.Store.YES);
    }

    public StringFieldDescriptor addStringField(String indexField, String value) {
        if (value == null) {
            // A missing string becomes an empty stored value.
            value = "";
        }
        return new StringFieldDescriptor(indexField, value, FieldDescriptor.Store.YES);
    }

    public TextFieldDescriptor addTextField(String indexField, String value) {
        if (value == null) {
            // A missing text value becomes an empty stored value.
            value = "";
        }
        return new TextFieldDescriptor(indexField, value, FieldDescriptor.Store.YES);
    }
}
