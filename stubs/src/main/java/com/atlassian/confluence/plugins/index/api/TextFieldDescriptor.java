// Stand-in for the host: an index field split into words for text search.
package com.atlassian.confluence.plugins.index.api;

public class TextFieldDescriptor extends FieldDescriptor {
    public TextFieldDescriptor(String name, String value, Store store) {
        super(name, value, store);
    }
}
