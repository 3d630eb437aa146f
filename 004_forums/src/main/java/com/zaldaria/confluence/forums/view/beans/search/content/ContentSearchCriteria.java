/*
 * Describes a search for forum or topic content under a page or within a space, with paging, a
 * recursion flag and free-form string options. Jackson builds it through the JsonCreator
 * constructor, which turns the content type string into an enum, copies the options and works out
 * the search scope from which of rootPageId and spaceKey is filled. The annotated getters give the
 * JSON names used when writing it back.
 */
package com.zaldaria.confluence.forums.view.beans.search.content;

import com.zaldaria.confluence.forums.view.beans.search.Pagination;
import com.zaldaria.confluence.forums.view.beans.search.SearchCriteria;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Unknown JSON properties are dropped instead of failing the read, and NON_EMPTY leaves null or
 * empty values out of the output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class ContentSearchCriteria extends SearchCriteria implements Pagination {

    public static enum SearchScope {
        PAGE, SPACE, UNKNOWN
    }

    public static enum ContentType {

        TOPIC, FORUM;

        /**
         * Only a case-insensitive match on "forum" gives FORUM; null, unknown text and "topic" all
         * give TOPIC.
         */
        public static ContentType fromString(String searchType) {

            if (FORUM.name().equalsIgnoreCase(searchType)) {
                return FORUM;
            } else {
                return TOPIC;
            }

        }

    }

    public final SearchScope searchScope;
    public final ContentType contentType;
    public final String rootPageId;
    public final String spaceKey;
    public final int startIndex;
    public final int pageSize;
    public final boolean recursive;
    public final Map<String, String> options;

    @JsonCreator
    public ContentSearchCriteria(@JsonProperty("contentType") String contentType,
                                 @JsonProperty("rootPageId") String rootPageId,
                                 @JsonProperty("spaceKey") String spaceKey,
                                 @JsonProperty("startIndex") int startIndex,
                                 @JsonProperty("pageSize") int pageSize,
                                 @JsonProperty("recursive") boolean recursive,
                                 @JsonProperty("options") Map<String, String> options) {

        // A null map becomes empty, and the LinkedHashMap copy keeps later changes to the caller's
        // map, such as the builder's, out of this object.
        this.options = new LinkedHashMap<String, String>(defaultIfNull(options, Collections.<String, String>emptyMap()));
        this.searchScope = getScopeType(rootPageId, spaceKey);
        this.contentType = ContentType.fromString(contentType);
        this.rootPageId = rootPageId;
        this.spaceKey = spaceKey;
        // Paging values are stored exactly as given with no defaulting, so a property missing from
        // the JSON binds as 0.
        this.startIndex = startIndex;
        this.pageSize = pageSize;
        this.recursive = recursive;
    }


    /**
     * rootPageId takes precedence: ("123", "DEV") gives PAGE, ("", "DEV") gives SPACE, and (null,
     * " ") gives UNKNOWN.
     */
    private static SearchScope getScopeType(String rootPageId, String spaceKey) {
        if (StringUtils.isBlank(rootPageId) && StringUtils.isNotBlank(spaceKey)) {
            return SearchScope.SPACE;
        } else return StringUtils.isNotBlank(rootPageId) ? SearchScope.PAGE : SearchScope.UNKNOWN;
    }

    @JsonProperty("contentType")
    public ContentType getContentType() {
        return contentType;
    }

    @JsonProperty("rootPageId")
    public String getRootPageId() {
        return rootPageId;
    }

    @JsonProperty("spaceKey")
    public String getSpaceKey() {
        return spaceKey;
    }

    @JsonProperty("startIndex")
    @Override
    public int getStartIndex() {
        return startIndex;
    }

    @JsonProperty("pageSize")
    @Override
    public int getPageSize() {
        return pageSize;
    }

    @JsonProperty("recursive")
    public boolean isRecursive() {
        return recursive;
    }

    @JsonProperty("options")
    public Map<String, String> getOptions() {
        // Returns a read-only view, so the options cannot be changed through this getter.
        return Collections.unmodifiableMap(options);
    }

    /**
     * The scope is derived, so it is not written to JSON; on reading it is worked out again from
     * rootPageId and spaceKey.
     */
    @JsonIgnore
    public SearchScope getSearchScope() {
        return searchScope;
    }

    @JsonIgnore
    @Override
    public String toString() {
        return "ContentSearchCriteria{" +
                "detected-searchScope=" + searchScope +
                ", contentType='" + contentType + '\'' +
                ", rootPageId='" + rootPageId + '\'' +
                ", spaceKey='" + spaceKey + '\'' +
                ", startIndex=" + startIndex +
                ", pageSize=" + pageSize +
                ", recursive=" + recursive +
                ", options=" + options +
                '}';
    }

}
