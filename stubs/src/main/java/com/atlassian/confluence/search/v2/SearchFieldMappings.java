// Stand-in for the host: names of the standard fields of the search index.
package com.atlassian.confluence.search.v2;

public enum SearchFieldMappings {
    /** The content's class and id, e.g. "com.atlassian.confluence.pages.Page-123". */
    HANDLE("handle"),
    /** The names of the macros used in the content's body, one value each. */
    MACRO_NAME("macroName");

    private final String name;

    SearchFieldMappings(String name) { this.name = name; }

    public String getName() { return name; }
}
