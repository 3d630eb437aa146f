/*
 * Immutable holder for an optional page, an optional space and a space key, produced by parameter
 * parsing and passed to macros. Static factories decide which parts are set; getters return "" or
 * 0 instead of null when the page or key is missing, so callers can use them without null checks.
 * Equality and hashing use only the page and the space key, not the Space object.
 */
package com.zaldaria.confluence.forums.view.macros.params;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.HtmlUtil;

import org.apache.commons.lang.StringUtils;

public class PageSpaceParam {
    /**
     * Shared instance with no page, space or key, so hasPage, hasSpace and hasSpaceKey are all
     * false.
     */
    private final static PageSpaceParam EMPTY = new PageSpaceParam(null, (String) null);
    private final Page page;
    private final Space space;
    private final String spaceKey;

    private PageSpaceParam(Page page, String spaceKey) {
        this.page = page;
        this.spaceKey = spaceKey;
        // This constructor never records a Space, even when the key names an existing one, so
        // hasSpace is false for these params.
        this.space = null;
    }

    private PageSpaceParam(Page page, Space space) {
        this(page, spaceKeyOf(space), space);
    }

    private PageSpaceParam(Page page, String spaceKey, Space space) {
        this.page = page;
        this.spaceKey = spaceKey;
        this.space = space;
    }

    private static String spaceKeyOf(Space space) {
        // A null space yields an empty key, so getSpaceKey returns "" and hasSpaceKey is false.
        return space != null ? space.getKey() : "";
    }

    public static PageSpaceParam pageSpaceKeyParam(Page page, String spaceKey) {
        return new PageSpaceParam(page, spaceKey);
    }

    public static PageSpaceParam pageSpaceParam(Page page, Space space) {
        return new PageSpaceParam(page, space);
    }

    public static PageSpaceParam spaceKeyParam(String spaceKey) {
        return new PageSpaceParam(null, spaceKey);
    }

    public static PageSpaceParam spaceParam(Space space) {
        return new PageSpaceParam(null, space);
    }

    public static PageSpaceParam spaceParam(String spaceKey, Space space) {
        return new PageSpaceParam(null, spaceKey, space);
    }

    public static PageSpaceParam emptyParams() {
        return EMPTY;
    }

    public Page getPage() {
        return page;
    }

    public long getPageId() {
        return hasPage() ? page.getId() : 0;
    }

    public String getPageIdAsString() {
        return hasPage() ? page.getIdAsString() : "";
    }

    public String getPageTitle() {
        return hasPage() ? page.getTitle() : "";
    }

    public String getEncodedPageTitle() {
        // URL-encoded for use in links; empty when there is no page.
        return hasPage() ? HtmlUtil.urlEncode(page.getTitle()) : "";
    }

    public String getPageParentTitle() {
        // Empty when there is no page or when the page has no parent.
        return hasParent() ? page.getParent().getTitle() : "";
    }

    public String getPageParentIdAsString() {
        return hasParent() ? page.getParent().getIdAsString() : "";
    }

    public Space getSpace() {
        return space;
    }

    public String getSpaceKey() {
        // Blank keys, including whitespace-only ones, are reported as "" rather than returned as
        // stored.
        return StringUtils.isNotBlank(spaceKey) ? spaceKey : "";
    }

    public boolean hasSpaceKey() {
        return StringUtils.isNotBlank(spaceKey);
    }

    public boolean hasSpace() {
        return space != null;
    }

    public boolean hasPage() {
        return page != null;
    }

    public boolean hasPageAndSpaceKey() {
        return hasPage() && hasSpaceKey();
    }

    private boolean hasParent() {
        return hasPage() && page.getParent() != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        PageSpaceParam that = (PageSpaceParam) o;

        // The Space field is not compared, so two params with the same page and key but different
        // Space objects are equal, matching hashCode.
        if (page != null ? !page.equals(that.page) : that.page != null) {
            return false;
        }

        return spaceKey != null ? spaceKey.equals(that.spaceKey) : that.spaceKey == null;
    }

    @Override
    public int hashCode() {
        int result = page != null ? page.hashCode() : 0;
        result = 31 * result + ((spaceKey != null) ? spaceKey.hashCode() : 0);
        return result;
    }
}
