/*
 * Declares the Active Objects entity for activity score settings. It holds three required integer
 * multipliers and a required content age, stored with the scope and space key from
 * ForumConfigEntity.
 */
package com.zaldaria.confluence.forums.dao.ao.entity;

import net.java.ao.Accessor;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * Represents configuration for the activity score
 */
@Preload
@Table(EntityConstants.Table.FORUM_ACTIVITY_SCORE)
public interface ActivityScoreConfig extends ForumConfigEntity {

    @NotNull
    @Accessor(EntityConstants.Column.EDIT_MULTIPLIER)
    int getEditMultiplier();

    void setEditMultiplier(int multiplier);

    @NotNull
    @Accessor(EntityConstants.Column.COMMENT_MULTIPLIER)
    int getCommentMultiplier();

    void setCommentMultiplier(int multiplier);

    @NotNull
    @Accessor(EntityConstants.Column.ATTACHMENT_MULTIPLIER)
    int getAttachmentMultiplier();

    void setAttachmentMultiplier(int multiplier);

    @NotNull
    @Accessor(EntityConstants.Column.CONTENT_AGE_MULTIPLIER)
    ContentAge getContentAge();

    void setContentAge(ContentAge contentAge);

    /**
     * Content age enum.
     */
    enum ContentAge {

        SHORT,

        MEDIUM,

        LONG,

        TEST;

        /**
         * Looks up a content age by name, returning null for an unknown name.
         */
        public static ContentAge fromString(String contentAge) {
            // valueOf matches names exactly, so "SHORT" gives SHORT but "short" gives null. A null
            // name makes valueOf throw NullPointerException, which this catch does not handle.
            try {
                return valueOf(contentAge);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
