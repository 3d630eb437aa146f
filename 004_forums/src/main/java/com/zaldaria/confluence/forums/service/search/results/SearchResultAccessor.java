package com.zaldaria.confluence.forums.service.search.results;

import com.zaldaria.confluence.forums.view.beans.User;

import java.util.Date;

/**
 * Typed reads of one search hit: the content's own values and the fields the forum extractors
 * wrote to its index entry.
 */
public interface SearchResultAccessor {

    long getId();

    String getDisplayTitle();

    String getExcerpt();

    Date getCreationDate();

    Date getLastModificationDate();

    /**
     * @return the creator with full name and picture, or null when the content has no creator
     */
    User getCreatorUser();

    String getString(String field);

    String getString(String field, String defaultValue);

    /**
     * @return the field read as an int (a stored long is narrowed), or the default when it is
     * missing or not a number
     */
    int getInt(String field, int defaultValue);

    /**
     * @return true only when the field holds "true" or "1"
     */
    boolean getBoolean(String field);

    /**
     * @return the field read as milliseconds since the epoch, or the default when it is missing,
     * empty or zero
     */
    Date getDate(String field, Date defaultValue);
}
