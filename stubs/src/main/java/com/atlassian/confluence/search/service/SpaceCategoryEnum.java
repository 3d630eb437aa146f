// Stand-in for the host: the kinds of spaces a search can be limited to.
package com.atlassian.confluence.search.service;

public enum SpaceCategoryEnum {
    ALL, GLOBAL, PERSONAL, FAVOURITES
}
