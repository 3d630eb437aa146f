/*
 * Returns the layout manager's hierarchy, a map from each parent ID to its children, as a JSON
 * success result. The manager is injected through the setter.
 */
package com.zaldaria.confluence.builder.managelayouts;

import com.zaldaria.confluence.builder.BuilderJsonAction;
import com.zaldaria.confluence.builder.layouts.LayoutManager;

/**
 * Returns the layout hierarchy.
 * 
 */
public class LayoutHierarchyAction extends BuilderJsonAction {
    private LayoutManager layoutManager;

    @Override
    public String execute() {
        return success(layoutManager.getHierarchy());
    }

    public void setLayoutManager(LayoutManager lm) {
        this.layoutManager = lm;
    }
}
