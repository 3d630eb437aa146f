// Stand-in for the host: the content that stands for a space: its description, labels and properties.
package com.atlassian.confluence.spaces;

public class SpaceDescription extends SpaceContentEntityObject {
    public String getType() { return "spacedescription"; }

    public String getDisplayTitle() { return getSpace() == null ? getTitle() : getSpace().getName(); }

    /** The space's own address. */
    public String getUrlPath() { return getSpace() == null ? super.getUrlPath() : getSpace().getUrlPath(); }

    public boolean isPersonalSpace() { return getSpace() != null && getSpace().isPersonal(); }
}
