/*
 * Wraps one Confluence search hit and reads its stored string fields through typed getters,
 * turning them into ids, numbers, booleans and dates with fallbacks. The creator's name becomes a
 * forum User bean through the UserAccessor. Every getter reads the hit when it is called and
 * nothing is cached, so each getCreatorUser call looks the user up again.
 */
package com.zaldaria.confluence.forums.service.search.results.impl;

import com.zaldaria.confluence.forums.service.search.results.SearchResultAccessor;
import com.zaldaria.confluence.forums.view.beans.User;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Reads one hit. The content id is the number at the end of the hit's handle, e.g. 123 for
 * "com.atlassian.confluence.pages.Page-123".
 */
public class DefaultSearchResultAccessor implements SearchResultAccessor {

    private final UserAccessor userAccessor;
    private final SearchResult searchResult;

    public DefaultSearchResultAccessor(UserAccessor userAccessor, SearchResult searchResult) {
        this.userAccessor = userAccessor;
        this.searchResult = searchResult;
    }

    @Override
    public long getId() {
        String handle = searchResult.getHandle();
        // With no dash, lastIndexOf gives -1 and the whole handle is parsed. Text that is not a
        // number, e.g. "Page-abc", yields 0 from toLong.
        return NumberUtils.toLong(handle.substring(handle.lastIndexOf('-') + 1));
    }

    @Override
    public String getDisplayTitle() {
        return searchResult.getDisplayTitle();
    }

    /**
     * The topic excerpt the forum's excerpt extractor wrote.
     */
    @Override
    public String getExcerpt() {
        return searchResult.getField("forumTopicExcerptMacroContent");
    }

    @Override
    public Date getCreationDate() {
        return searchResult.getCreationDate();
    }

    @Override
    public Date getLastModificationDate() {
        return searchResult.getLastModificationDate();
    }

    @Override
    public User getCreatorUser() {
        ConfluenceUser creator = userAccessor.getUserByName(searchResult.getCreator());
        if (creator == null) {
            return null;
        }
        // The picture is optional, and without one the bean gets a null picture path. A name
        // matching no user has already returned null before this lookup.
        ProfilePictureInfo picture = userAccessor.getUserProfilePicture(creator);
        return new User(creator.getName(), creator.getFullName(), creator.getKey().getStringValue(),
                picture == null ? null : picture.getDownloadPath());
    }

    @Override
    public String getString(String field) {
        return searchResult.getField(field);
    }

    @Override
    public String getString(String field, String defaultValue) {
        // An absent field and an empty one both fall back, e.g. "" returns defaultValue.
        return StringUtils.defaultIfEmpty(searchResult.getField(field), defaultValue);
    }

    @Override
    public int getInt(String field, int defaultValue) {
        // A missing or non-numeric field gives defaultValue, while "12" gives 12.
        return (int) NumberUtils.toLong(searchResult.getField(field), defaultValue);
    }

    @Override
    public boolean getBoolean(String field) {
        String value = searchResult.getField(field);
        // Only the exact strings "true" and "1" count, so "TRUE", "yes" or a missing field give
        // false.
        return "true".equals(value) || "1".equals(value);
    }

    @Override
    public Date getDate(String field, Date defaultValue) {
        // A missing field, an unparsable one and a stored 0 all become 0 and return defaultValue.
        // Otherwise the text is epoch milliseconds, e.g. "86400000" is one day after the epoch.
        long millis = NumberUtils.toLong(searchResult.getField(field), 0L);
        return millis == 0L ? defaultValue : new Date(millis);
    }
}
