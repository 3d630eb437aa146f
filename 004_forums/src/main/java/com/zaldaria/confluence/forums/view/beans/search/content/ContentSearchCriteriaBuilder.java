/*
 * Assembles ContentSearchCriteria fluently. Static factories fix the content type and either a
 * root page id or a space key, chained setters fill in paging, recursion and options, and build()
 * hands everything to the criteria's string-based constructor. Values never set stay at 0 for
 * startIndex and pageSize and false for recursive.
 */
package com.zaldaria.confluence.forums.view.beans.search.content;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ContentSearchCriteriaBuilder {

    /**
     * build() calls name() on this field, so a null content type throws NullPointerException
     * there.
     */
    private final ContentSearchCriteria.ContentType contentType;
    private String rootPageId;
    private String spaceKey;
    private int startIndex;
    private int pageSize;
    private boolean recursive;
    private Map<String, String> options = new HashMap<>();

    /**
     * The numeric id is turned into text, for example 98304 becomes "98304".
     */
    public static ContentSearchCriteriaBuilder pageTopicContentCriteriaBuilder(long rootPageId) {
        return pageCriteriaBuilder(ContentSearchCriteria.ContentType.TOPIC, String.valueOf(rootPageId));
    }

    public static ContentSearchCriteriaBuilder pageTopicContentCriteriaBuilder(String rootPageId) {
        return pageCriteriaBuilder(ContentSearchCriteria.ContentType.TOPIC, rootPageId);
    }

    public static ContentSearchCriteriaBuilder spaceTopicContentCriteriaBuilder(String spaceKey) {
        return spaceCriteriaBuilder(ContentSearchCriteria.ContentType.TOPIC, spaceKey);
    }

    public static ContentSearchCriteriaBuilder pageForumContentCriteriaBuilder(long rootPageId) {
        return pageCriteriaBuilder(ContentSearchCriteria.ContentType.FORUM, String.valueOf(rootPageId));
    }

    public static ContentSearchCriteriaBuilder pageForumContentCriteriaBuilder(String rootPageId) {
        return pageCriteriaBuilder(ContentSearchCriteria.ContentType.FORUM, rootPageId);
    }

    public static ContentSearchCriteriaBuilder spaceForumContentCriteriaBuilder(String spaceKey) {
        return spaceCriteriaBuilder(ContentSearchCriteria.ContentType.FORUM, spaceKey);
    }

    /**
     * With neither a page nor a space given, the built criteria has scope UNKNOWN.
     */
    public static ContentSearchCriteriaBuilder allForumsContentCriteriaBuilder() {
        return new ContentSearchCriteriaBuilder(ContentSearchCriteria.ContentType.FORUM);
    }

    /**
     * The space key is left null, so the scope is PAGE when rootPageId is non-blank and UNKNOWN
     * when it is blank.
     */
    public static ContentSearchCriteriaBuilder pageCriteriaBuilder(ContentSearchCriteria.ContentType contentType, String rootPageId) {
        return new ContentSearchCriteriaBuilder(contentType, rootPageId, null);
    }

    /**
     * The scope comes out as SPACE only when spaceKey is non-blank.
     */
    public static ContentSearchCriteriaBuilder spaceCriteriaBuilder(ContentSearchCriteria.ContentType contentType, String spaceKey) {
        return new ContentSearchCriteriaBuilder(contentType, null, spaceKey);
    }

    public ContentSearchCriteriaBuilder(ContentSearchCriteria.ContentType contentType, String rootPageId, String spaceKey) {
        this.contentType = contentType;
        this.rootPageId = rootPageId;
        this.spaceKey = spaceKey;
    }

    public ContentSearchCriteriaBuilder(ContentSearchCriteria.ContentType contentType) {
        this.contentType = contentType;
    }

    public ContentSearchCriteriaBuilder startIndex(int startIndex) {
        this.startIndex = startIndex;
        return this;
    }

    public ContentSearchCriteriaBuilder pageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public ContentSearchCriteriaBuilder recursive(boolean recursive) {
        this.recursive = recursive;
        return this;
    }

    /**
     * A pair with a blank key or value is skipped without error, and repeating a key overwrites
     * the earlier value.
     */
    public ContentSearchCriteriaBuilder option(String key, String value) {
        if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(value)) {
            options.put(key, value);
        }
        return this;
    }

    /**
     * The name is mapped back to the enum through fromString. The criteria copies the options, so
     * this builder can keep adding options and build again without changing earlier results. The
     * copy follows HashMap iteration order, not insertion order.
     */
    public ContentSearchCriteria build() {
        return new ContentSearchCriteria(this.contentType.name(), this.rootPageId, this.spaceKey, this.startIndex, this.pageSize,
                this.recursive, this.options);
    }

}
