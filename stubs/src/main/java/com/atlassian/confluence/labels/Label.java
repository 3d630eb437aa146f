// Stand-in for the host: a label on content, for everyone, personal to its owner, or a team label.
package com.atlassian.confluence.labels;

import java.util.Objects;

public class Label {
    private final String name;
    private final Namespace namespace;
    private final String owner;

    public Label(String name) { this(name, Namespace.GLOBAL, null); }

    public Label(String name, Namespace namespace, String owner) {
        this.name = name;
        this.namespace = namespace;
        this.owner = owner;
    }

    public String getName() { return name; }

    public Namespace getNamespace() { return namespace; }

    /** The user a personal label belongs to, else null. */
    public String getOwner() { return owner; }

    public boolean isTeamLabel() { return namespace == Namespace.TEAM; }

    /** Labels are the same when name, namespace and owner are. */
    public boolean equals(Object o) {
        if (!(o instanceof Label)) return false;
        Label other = (Label) o;
        return name.equals(other.name) && namespace == other.namespace && Objects.equals(owner, other.owner);
    }

    public int hashCode() { return Objects.hash(name, namespace, owner); }

    public String toString() { return name; }
}
