// Stand-in for the host: a numeric index field holding an int, for range queries and numeric sorts.
package com.atlassian.confluence.plugins.index.api;

public class IntFieldDescriptor extends FieldDescriptor {
    private final int intValue;

    public IntFieldDescriptor(String name, int value, Store store) {
        super(name, String.valueOf(value), store);
        this.intValue = value;
    }

    public int getIntValue() { return intValue; }
}
