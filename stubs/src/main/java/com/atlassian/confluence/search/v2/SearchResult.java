// Stand-in for the host: one hit of a v2 search, read from the stored fields of its index entry.
package com.atlassian.confluence.search.v2;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public interface SearchResult {
    /** The content's handle, e.g. "com.atlassian.confluence.pages.Page-123". */
    String getHandle();

    String getDisplayTitle();

    /** The name of the user who created the content, or null. */
    String getCreator();

    Date getCreationDate();

    Date getLastModificationDate();

    /** The first stored value of the field, or null when the entry has none. */
    String getField(String fieldName);

    /** Every stored value of the field; empty when the entry has none. */
    Set<String> getFieldValues(String fieldName);

    /** Each stored field with its first value. */
    Map<String, String> getExtraFields();

    default String getSpaceKey() { return getField("spacekey"); }

    default String getSpaceName() {
        com.atlassian.confluence.spaces.Space space = host.Host.get().spaces.getSpace(getSpaceKey());
        return space == null ? null : space.getName();
    }
}
