// Stand-in for the host: a label on content.
package com.atlassian.confluence.labels;

public class Label {
    private final String name;

    public Label(String name) { this.name = name; }

    public String getName() { return name; }

    public String toString() { return name; }
}
