package com.zaldaria.confluence.builder.layouts.model;

import java.io.Serializable;

/**
 * Holds the menu settings data - not the menu content itself, but the information about how a menu behaves
 */
public class MenuSettings implements Serializable {

    /**
     * The view menu to use
     */
    private String viewMenu;

    /**
     * The edit menu to use
     */
    private String editMenu;

    /**
     * The menu skin
     */
    private String menuSkin;

    /**
     * Whether to show icons next to items in the menu
     */
    private Boolean showIcons;

    /**
     * Whether the menu responds immediately to a mouseover event
     */
    private Boolean electric;

    /**
     * Whether to display tooltips on menu items
     */
    private Boolean tooltips;

    /**
     * Whether to display a shadow for the menu
     */
    private Boolean shadow;

    /**
     * Whether to use translucent shading on the menu
     */
    private Boolean smoothShadows;

    /**
     * Whether menu blinks
     */
    private Boolean blink;

    /**
     * Whether to load submenu on display
     */
    private Boolean lazy;

    /**
     * Whether to display a scroll bar for the menu
     */
    private Boolean scroll;

    /**
     * Overlay the values set in the given settings object onto this one
     *
     * @param o the overlay settings
     */
    public void overlay(MenuSettings o) {
        // A null field in o means "not set at this level" and leaves the local value alone, so
        // overlay can never clear a value. A new field must be added here and in underlay, or it
        // will be neither inherited nor deduplicated. o must not be null.
        if (o.getViewMenu() != null) {
            viewMenu = o.getViewMenu();
        }
        if (o.getEditMenu() != null) {
            editMenu = o.getEditMenu();
        }
        if (o.getMenuSkin() != null) {
            menuSkin = o.getMenuSkin();
        }
        // Boolean flags are objects here. FALSE is a real setting and is copied, unlike null.
        if (o.getShowIcons() != null) {
            showIcons = o.getShowIcons();
        }
        if (o.getElectric() != null) {
            electric = o.getElectric();
        }
        if (o.getTooltips() != null) {
            tooltips = o.getTooltips();
        }
        if (o.getShadow() != null) {
            shadow = o.getShadow();
        }
        if (o.getSmoothShadows() != null) {
            smoothShadows = o.getSmoothShadows();
        }
        if (o.getBlink() != null) {
            blink = o.getBlink();
        }
        if (o.getLazy() != null) {
            lazy = o.getLazy();
        }
        if (o.getScroll() != null) {
            scroll = o.getScroll();
        }
    }

    /**
     * Underlay the values of this object leaving those that are set locally suppressing those that are
     * the same in the underlay settings object (to reduce duplication)
     *
     * @param o the underlay settings
     */
    public void underlay(MenuSettings o) {
        // Each local value equal to the underlay's is set to null, so only overrides remain.
        // Example: a skin of "a" against an underlay of "a" becomes null, while "b" stays.
        // Overlaying the result onto a copy of o gives the same effective values as before.
        if (viewMenu != null && viewMenu.equals(o.getViewMenu())) {
            viewMenu = null;
        }
        if (editMenu != null && editMenu.equals(o.getEditMenu())) {
            editMenu = null;
        }
        if (menuSkin != null && menuSkin.equals(o.getMenuSkin())) {
            menuSkin = null;
        }
        // FALSE against FALSE is also cleared. A set value is kept only when the underlay differs
        // or is null.
        if (showIcons != null && showIcons.equals(o.getShowIcons())) {
            showIcons = null;
        }
        if (electric != null && electric.equals(o.getElectric())) {
            electric = null;
        }
        if (tooltips != null && tooltips.equals(o.getTooltips())) {
            tooltips = null;
        }
        if (shadow != null && shadow.equals(o.getShadow())) {
            shadow = null;
        }
        if (smoothShadows != null && smoothShadows.equals(o.getSmoothShadows())) {
            smoothShadows = null;
        }
        if (blink != null && blink.equals(o.getBlink())) {
            blink = null;
        }
        if (lazy != null && lazy.equals(o.getLazy())) {
            lazy = null;
        }
        if (scroll != null && scroll.equals(o.getScroll())) {
            scroll = null;
        }
    }

    /**
     *
     * @return the name of the view menu
     */
    public String getViewMenu() {
        // Null means unset at this level. overlay will not copy it, and underlay leaves it as it
        // is.
        return viewMenu;
    }

    /**
     * Set the view menu name locally
     *
     * @param viewMenu the name
     */
    public void setViewMenu(String viewMenu) {
        this.viewMenu = viewMenu;
    }

    /**
     *
     * @return the name of the edit menu
     */
    public String getEditMenu() {
        return editMenu;
    }

    /**
     * Set the edit menu name locally
     *
     * @param editMenu the name
     */
    public void setEditMenu(String editMenu) {
        this.editMenu = editMenu;
    }

    /**
     *
     * @return the name of the menu skin
     */
    public String getMenuSkin() {
        return menuSkin;
    }

    /**
     * Set the skin locally
     *
     * @param menuSkin the skin
     */
    public void setMenuSkin(String menuSkin) {
        this.menuSkin = menuSkin;
    }

    /**
     *
     * @return whether to show icons on menu items
     */
    public Boolean getShowIcons() {
        return showIcons;
    }

    /**
     * Set the show icons flag locally
     *
     * @param showIcons whether to show icons
     */
    public void setShowIcons(Boolean showIcons) {
        this.showIcons = showIcons;
    }

    /**
     *
     * @return whether to display menu immediately on mouseover
     */
    public Boolean getElectric() {
        return electric;
    }

    /**
     * Set the electric flag locally
     *
     * @param electric whether to display on mouseover
     */
    public void setElectric(Boolean electric) {
        this.electric = electric;
    }

    /**
     *
     * @return whether to display tool tips on menu items
     */
    public Boolean getTooltips() {
        return tooltips;
    }

    /**
     * Set the tool tip display flag
     *
     * @param tooltips whether to display tooltips
     */
    public void setTooltips(Boolean tooltips) {
        this.tooltips = tooltips;
    }

    /**
     *
     * @return whether to show a shadow for the menu
     */
    public Boolean getShadow() {
        return shadow;
    }

    /**
     * Set the shadow flag
     *
     * @param shadow whether to show shadow
     */
    public void setShadow(Boolean shadow) {
        this.shadow = shadow;
    }

    /**
     *
     * @return whether to use translucent shading for menu
     */
    public Boolean getSmoothShadows() {
        return smoothShadows;
    }

    /**
     * Whether to use translucent shading
     *
     * @param smoothShadows whether to use translucent shading
     */
    public void setSmoothShadows(Boolean smoothShadows) {
        this.smoothShadows = smoothShadows;
    }

    /**
     *
     * @return whether menu blinks
     */
    public Boolean getBlink() {
        return blink;
    }

    /**
     * Set whether menu blinks
     *
     * @param blink whether menu blinks
     */
    public void setBlink(Boolean blink) {
        this.blink = blink;
    }

    /**
     *
     * @return whether to load submenu on display
     */
    public Boolean getLazy() {
        return lazy;
    }

    /**
     * Set whether to load submenu on display
     *
     * @param lazy whether to load submenu on display
     */
    public void setLazy(Boolean lazy) {
        this.lazy = lazy;
    }

    /**
     *
     * @return whether to display scroll bar on menu
     */
    public Boolean getScroll() {
        return scroll;
    }

    /**
     * Set whether to display scroll bar on menu
     *
     * @param scroll whether to display scroll bar on menu
     */
    public void setScroll(Boolean scroll) {
        this.scroll = scroll;
    }
}
