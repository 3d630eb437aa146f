/*
 * Immutable sort options with two shared instances, one with sticky-on-top and one without. The
 * constructor is private, so callers pick an instance through the constants or through
 * sortOptions.
 */
package com.zaldaria.confluence.forums.service.search.sort;

public class ForumSearchSortOptions {

    public static final ForumSearchSortOptions DEFAULT_OPTIONS = new ForumSearchSortOptions(false);
    public static final ForumSearchSortOptions STICKY_ON_TOP = new ForumSearchSortOptions(true);


    private final boolean stickyOnTop;

    private ForumSearchSortOptions(boolean stickyOnTop){
        this.stickyOnTop = stickyOnTop;
    }

    public static ForumSearchSortOptions sortOptions(Boolean stickyOnTop){
        // Both null and FALSE map to DEFAULT_OPTIONS.
        return Boolean.TRUE.equals(stickyOnTop) ? STICKY_ON_TOP : DEFAULT_OPTIONS;
    }

    public boolean isStickyOnTop() {
        return stickyOnTop;
    }
}
