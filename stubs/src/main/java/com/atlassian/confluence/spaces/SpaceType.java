// Stand-in for the host: whether a space is a site space or a user's personal space.
package com.atlassian.confluence.spaces;

public class SpaceType {
    public static final SpaceType GLOBAL = new SpaceType("global");
    public static final SpaceType PERSONAL = new SpaceType("personal");

    private final String name;

    private SpaceType(String name) { this.name = name; }

    public String toString() { return name; }
}
