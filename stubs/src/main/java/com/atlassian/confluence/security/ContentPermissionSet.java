// Stand-in for the host: the restrictions of one type (view or edit) on a piece of content.
package com.atlassian.confluence.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContentPermissionSet implements Iterable<ContentPermission> {
    private final String type;
    private final List<ContentPermission> permissions = new ArrayList<>();

    public ContentPermissionSet(String type) { this.type = type; }

    public String getType() { return type; }

    public void addContentPermission(ContentPermission permission) {
        if (!permissions.contains(permission)) permissions.add(permission);
    }

    public boolean contains(ContentPermission permission) { return permissions.contains(permission); }

    public boolean isEmpty() { return permissions.isEmpty(); }

    public int size() { return permissions.size(); }

    public Iterator<ContentPermission> iterator() { return permissions.iterator(); }
}
