package com.zaldaria.confluence.builder.layouts.model;

/**
 * Specialization of PanelSettings for sliders
 */
public class SliderSettings extends PanelSettings {

    // Whether the pane is visible
    private Boolean visible;

    /**
     * Overlay the values set in the given settings object onto this one
     *
     * @param o the overlay settings
     */
    public void overlay(SliderSettings o) {
        // This overloads rather than overrides the parent method, so a call through a
        // PanelSettings reference skips visible.
        super.overlay(o);
        if (o.getVisible() != null) {
            visible = o.getVisible();
        }
    }

    /**
     * Underlay the values of this object leaving those that are set locally suppressing those that are
     * the same in the underlay settings object (to reduce duplication)
     *
     * @param o the underlay settings
     */
    public void underlay(SliderSettings o) {
        // visible is cleared when it equals the underlay's value. A null underlay value keeps it.
        super.underlay(o);
        if (visible != null && visible.equals(o.getVisible())) {
            visible = null;
        }
    }

    /**
     *
     * @return whether the pane is visible
     */
    public Boolean getVisible() {
        return visible;
    }

    /**
     * Set the visible flag
     *
     * @param visible whether the pane is visible
     */
    public void setVisible(Boolean visible) {
        this.visible = visible;
    }
}
