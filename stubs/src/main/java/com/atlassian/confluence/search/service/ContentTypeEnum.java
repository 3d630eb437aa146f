// Stand-in for the host: the content types a search can be narrowed to, with the name the index stores.
package com.atlassian.confluence.search.service;

public enum ContentTypeEnum {
    PAGE("page"),
    BLOG("blogpost"),
    SPACE_DESCRIPTION("spacedescription");

    private final String representation;

    ContentTypeEnum(String representation) { this.representation = representation; }

    public String getRepresentation() { return representation; }
}
