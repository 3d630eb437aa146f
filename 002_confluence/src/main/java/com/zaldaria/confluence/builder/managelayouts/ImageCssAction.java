/*
 * Answers a JSON request with the CSS value the layout manager gives for one named image, and
 * returns the name alongside it.
 */
package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.BuilderJsonAction;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.google.common.collect.ImmutableMap;

/**
 * Returns the image CSS value the layout manager gives for the named image.
 * 
 */
public class ImageCssAction extends BuilderJsonAction {

    private String name;
    private LayoutManager layoutManager;

    @Override
    public String execute() {
        // Guava's ImmutableMap.of throws on null values, so both the name and the CSS value must
        // be non-null here.
        return success(ImmutableMap.of("name", (Object) name, "value", layoutManager.getImageCSS(name)));
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLayoutManager(LayoutManager lm) {
        this.layoutManager = lm;
    }
}
