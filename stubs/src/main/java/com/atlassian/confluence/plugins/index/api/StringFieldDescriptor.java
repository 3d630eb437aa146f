// Stand-in for the host: an index field kept whole, as one term.
package com.atlassian.confluence.plugins.index.api;

public class StringFieldDescriptor extends FieldDescriptor {
    public StringFieldDescriptor(String name, String value, Store store) {
        super(name, value, store);
    }
}
