package com.zaldaria.confluence.forums.dao.ao.entity;

/**
 * Constants for {@link net.java.ao.Entity}s
 */
public interface EntityConstants {

    /**
     * The AO entity table details
     */
    interface Table {

        /**
         * The global and space permissions.
         */
        String FORUM_PERMISSIONS = "FORUM_PERMISSION";

        /**
         * The activity score multipliers.
         */
        String FORUM_ACTIVITY_SCORE = "FORUM_ACTIVITY_SCORE";
    }

    /**
     * The AO entity column details
     */
    interface Column {

        /**
         * The config scope
         */
        String SCOPE = "SCOPE";

        /**
         * The space key
         */
        String SPACE_KEY = "SPACE_KEY";

        /**
         * The default permission type for the 'sticky' comment action
         */
        String PERMISSION_STICKY = "STICKY";

        /**
         * Whether the 'sticky' comment permission can be overridden by a space
         */
        String PERMISSION_STICKY_SPACE_OVERRIDE = "STICKY_SPACE_OVERRIDE";

        /**
         * The default permission type for the 'locking' comment action
         */
        String PERMISSION_LOCKING = "LOCKING";

        /**
         * Whether the 'locking' comment permission can be overridden by a space
         */
        String PERMISSION_LOCKING_SPACE_OVERRIDE = "LOCKING_SPACE_OVERRIDE";

        /**
         * The edit multiplier
         */
        String EDIT_MULTIPLIER = "EDIT_MULTIPLIER";

        /**
         * The comment multiplier
         */
        String COMMENT_MULTIPLIER = "COMMENT_MULTIPLIER";

        /**
         * The attachment multiplier
         */
        String ATTACHMENT_MULTIPLIER = "ATTACH_MULTIPLIER";

        /**
         * The content age
         */
        String CONTENT_AGE_MULTIPLIER = "AGE_MULTIPLIER";
    }
}
