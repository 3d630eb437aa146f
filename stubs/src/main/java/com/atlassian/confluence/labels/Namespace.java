// Stand-in for the host: the kind of a label: for everyone, of one user, or naming a space's team.
package com.atlassian.confluence.labels;

public class Namespace {
    public static final Namespace GLOBAL = new Namespace("global");
    public static final Namespace PERSONAL = new Namespace("my");
    public static final Namespace TEAM = new Namespace("team");

    private final String prefix;

    private Namespace(String prefix) { this.prefix = prefix; }

    public String getPrefix() { return prefix; }

    public String toString() { return prefix; }
}
