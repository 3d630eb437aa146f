/*
 * A serializable bean that pairs a layout id with a locked flag for a space; the no-argument
 * constructor leaves the id null and the flag false until the setters run.
 */
package com.zaldaria.confluence.builder.layouts.model;

import java.io.Serializable;

public class SpaceDefault implements Serializable {

    private String layoutId;
    private boolean locked;

    public SpaceDefault() {
    }

    public SpaceDefault(String layoutId, boolean locked) {
        this.layoutId = layoutId;
        this.locked = locked;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
