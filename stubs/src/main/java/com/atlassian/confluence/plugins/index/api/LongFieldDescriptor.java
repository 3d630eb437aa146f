// Stand-in for the host: a numeric index field holding a long, for range queries and numeric sorts.
package com.atlassian.confluence.plugins.index.api;

public class LongFieldDescriptor extends FieldDescriptor {
    public LongFieldDescriptor(String name, long value, Store store) {
        super(name, String.valueOf(value), store);
    }
}
