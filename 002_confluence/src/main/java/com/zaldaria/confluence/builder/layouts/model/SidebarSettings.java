package com.zaldaria.confluence.builder.layouts.model;

/**
 * Specialization of ContentPanelSettings with "collapsed" special case for sidebars
 */
public class SidebarSettings extends ContentPanelSettings {

    // Whether the sidebar column is collapsed
    private Boolean collapse;

    /**
     * Overlay the values set in the given settings object onto this one
     *
     * @param o the overlay settings
     */
    public void overlay(SidebarSettings o) {
        // This overloads rather than overrides the parent method. A call through a
        // ContentPanelSettings reference runs only the parent version and skips collapse.
        super.overlay(o);
        if (o.getCollapse() != null) {
            collapse = o.getCollapse();
        }
    }

    /**
     * Underlay the values of this object leaving those that are set locally suppressing those that are
     * the same in the underlay settings object (to reduce duplication)
     *
     * @param o the underlay settings
     */
    public void underlay(SidebarSettings o) {
        // The parent fields are cleared first, and collapse follows the same rule of being cleared
        // when equal.
        super.underlay(o);
        if (collapse != null && collapse.equals(o.getCollapse())) {
            collapse = null;
        }

    }

    /**
     * Whether the sidebar column is collapsed
     *
     * @return whether the column is collapsed
     */
    public Boolean getCollapse() {
        return this.collapse;
    }

    /**
     * Set the collapsed flag
     *
     * @param collapse whether column is collapsed
     */
    public void setCollapse(Boolean collapse) {
        this.collapse = collapse;
    }
}
