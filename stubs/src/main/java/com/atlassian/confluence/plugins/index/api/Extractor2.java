// Stand-in for the host: a plug-in's extractor, asked for the text and fields to index for each piece of content.
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {
    /** Text added to the content's full-text body. */
    StringBuilder extractText(Object searchable);

    Collection<FieldDescriptor> extractFields(Object searchable);
}
