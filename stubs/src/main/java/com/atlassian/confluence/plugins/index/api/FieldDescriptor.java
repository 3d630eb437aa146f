// Stand-in for the host: one field an extractor adds to an index entry.
package com.atlassian.confluence.plugins.index.api;

public class FieldDescriptor {
    /** Whether the value is kept in the entry so search results can read it back. */
    public enum Store { YES, NO }

    private final String name;
    private final String value;
    private final Store store;

    public FieldDescriptor(String name, String value, Store store) {
        this.name = name;
        this.value = value;
        this.store = store;
    }

    public String getName() { return name; }

    public String getValue() { return value; }

    public Store getStore() { return store; }

    @Override
    public String toString() { return name + "=" + value; }
}
