// Stand-in for the host: orders sibling pages by their position, those without one after, by title.
package com.atlassian.confluence.pages;

import java.util.Comparator;

public class ChildPositionComparator implements Comparator<Page> {
    public int compare(Page p1, Page p2) {
        Integer a = p1.getPosition(), b = p2.getPosition();
        if (a != null && b != null && !a.equals(b)) return a.compareTo(b);
        if (a == null && b != null) return 1;
        if (a != null && b == null) return -1;
        return String.valueOf(p1.getTitle()).compareToIgnoreCase(String.valueOf(p2.getTitle()));
    }
}
