// Stand-in for the host: orders spaces by name, ignoring case, then by key.
package com.atlassian.confluence.util;

import com.atlassian.confluence.spaces.Space;

import java.util.Comparator;

public class SpaceComparator implements Comparator<Space> {
    public int compare(Space s1, Space s2) {
        int byName = String.valueOf(s1.getName()).compareToIgnoreCase(String.valueOf(s2.getName()));
        return byName != 0 ? byName : s1.getKey().compareTo(s2.getKey());
    }
}
