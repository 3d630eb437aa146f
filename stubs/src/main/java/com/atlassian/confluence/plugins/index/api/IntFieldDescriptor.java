// Stand-in for the host: a numeric index field holding an int, for range queries and numeric sorts.
package com.atlassian.confluence.plugins.index.api;

public class IntFieldDescriptor extends FieldDescriptor {
    public IntFieldDescriptor(String name, int value, Store store) {
        super(name, String.valueOf(value), store);
    }
}
