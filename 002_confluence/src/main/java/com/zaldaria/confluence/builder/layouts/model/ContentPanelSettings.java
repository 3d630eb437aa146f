package com.zaldaria.confluence.builder.layouts.model;

/**
 * Holds the model for content pane settings
 */
public class ContentPanelSettings extends PanelSettings {

    // whether the pane is visible
    private Boolean visible;

    private String content;

    private Boolean defer;

    // The mode for rendering
    private Integer renderMode;

    /**
     * Constants for rendering mode
     */
    public static final Integer VELOCIWIKI = 4;
    /**
     * renderMode is expected to hold one of these. underlay compares with equals, so any Integer
     * with the same value matches.
     */
    public static final Integer WIKI = 3;
    public static final Integer VELOCITY = 2;
    public static final Integer HTML = 1;

    /**
     * Overlay the values set in the given settings object onto this one
     *
     * @param o the overlay settings
     */
    public void overlay(ContentPanelSettings o) {
        // Parent fields are merged first, then this class's fields. A null in o means unset and
        // never clears a value here. o must not be null.
        super.overlay(o);
        if (o.getVisible() != null) {
            visible = o.getVisible();
        }
        if (o.getContent() != null) {
            content = o.getContent();
        }
        if (o.getDefer() != null) {
            defer = o.getDefer();
        }
        if (o.getRenderMode() != null) {
            renderMode = o.getRenderMode();
        }
    }

    /**
     * Underlay the values of this object leaving those that are set locally suppressing those that are
     * the same in the underlay settings object (to reduce duplication)
     *
     * @param o the underlay settings
     */
    public void underlay(ContentPanelSettings o) {
        // Clears each local value equal to the underlay's, so only real differences remain.
        // Example: a renderMode of 3 against an underlay of 3 becomes null, while 3 against 1
        // stays.
        super.underlay(o);
        if (visible != null && visible.equals(o.getVisible())) {
            visible = null;
        }
        if (content != null && content.equals(o.getContent())) {
            content = null;
        }
        if (defer != null && defer.equals(o.getDefer())) {
            defer = null;
        }
        if (renderMode != null && renderMode.equals(o.getRenderMode())) {
            renderMode = null;
        }
    }

    /**
     *
     * @return whether pane is visible
     */
    public Boolean getVisible() {
        return visible;
    }

    /**
     * Set pane visibility
     *
     * @param visible whether pane is visible
     */
    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Boolean getDefer() {
        return defer;
    }

    public void setDefer(Boolean defer) {
        this.defer = defer;
    }

    /**
     *
     * @return the render mode
     */
    public Integer getRenderMode() {
        return renderMode;
    }

    /**
     * Set render mode
     *
     * @param renderMode the mode
     */
    public void setRenderMode(Integer renderMode) {
        this.renderMode = renderMode;
    }

}
