package com.zaldaria.confluence.builder.layouts.model;

import java.io.Serializable;
import java.util.List;

/**
 * Holds the permission settings for Site Builder content
 */
public class Permissions implements Serializable {

    // Permissions to view the particular content / layout
    private List<String> view;

    // Permissions to edit the particular content / layout
    private List<String> edit;
    // Permissions to edit the content of the panel
    private List<String> editpanel;

    // Permissions relate to the children of the current page
    private List<String> child;

    /**
     * Overlay the values set in the given settings object onto this one
     *
     * @param o the overlay settings
     */
    public void overlay(Permissions o) {
        // Lists are assigned by reference, so later changes to o's list are seen here too. An
        // empty list in o still replaces the local one, because only null leaves it alone.
        if (o.getView() != null) {
            view = o.getView();
        }
        if (o.getEdit() != null) {
            edit = o.getEdit();
        }
        if (o.getEditpanel() != null) {
            editpanel = o.getEditpanel();
        }
        if (o.getChild() != null) {
            child = o.getChild();
        }
    }

    /**
     * Underlay the values of this object leaving those that are set locally suppressing those that are
     * the same in the underlay settings object (to reduce duplication)
     *
     * @param o the underlay settings
     */
    public void underlay(Permissions o) {
        // List equality compares elements in order, so the same groups in a different order count
        // as a difference. Example: [a, b] against [a, b] becomes null, while [b, a] stays. o must
        // not be null.
        if (view != null) {
            if (view.equals(o.getView())) {
                view = null;
            }
        }
        if (edit != null) {
            if (edit.equals(o.getEdit())) {
                edit = null;
            }
        }
        if (editpanel != null) {
            if (editpanel.equals(o.getEditpanel())) {
                editpanel = null;
            }
        }
        if (child != null) {
            if (child.equals(o.getChild())) {
                child = null;
            }
        }
    }

    /**
     *
     * @return the groups having view permissions
     */
    public List<String> getView() {
        // Null means not set at this level. An empty list is a set value and is kept.
        return view;
    }

    /**
     * Set the groups having view permissions
     *
     * @param view the list of groups having permission
     */
    public void setView(List<String> view) {
        this.view = view;
    }

    /**
     *
     * @return the groups having edit permissions
     */
    public List<String> getEdit() {
        return edit;
    }

    /**
     * Set the groups having edit permissions
     *
     * @param edit the list of groups having edit permission
     */
    public void setEdit(List<String> edit) {
        this.edit = edit;
    }

    /**
     *
     * @return the groups having editpanel permissions
     */
    public List<String> getEditpanel() {
        return editpanel;
    }

    /**
     * Set the groups having editpanel permissions
     *
     * @param editpanel the list of groups having editpanel permission
     */
    public void setEditpanel(List<String> editpanel) {
        this.editpanel = editpanel;
    }

    /**
     *
     * @return the groups having child permissions
     */
    public List<String> getChild() {
        return child;
    }

    /**
     * Set the groups having child permissions
     *
     * @param child the list of groups having child permission
     */
    public void setChild(List<String> child) {
        this.child = child;
    }
}
