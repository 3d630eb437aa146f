package com.zaldaria.confluence.builder.themeadmin.model;

import java.util.ArrayList;

/**
 * One row of the space list on the theme admin screen: a space (or the global dashboard) with
 * its theme, its layout and whether that layout is locked.
 */
public class SpaceData
{
    private boolean selected;
    private String key;
    private String name;
    private String type;
    private String themeId;
    private String layoutId;
    private ArrayList teams;
    private boolean layoutLock;

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getThemeId()
    {
        return themeId;
    }

    public void setThemeId(String themeId)
    {
        this.themeId = themeId;
    }

    public String getLayoutId()
    {
        return layoutId;
    }

    public void setLayoutId(String layoutId)
    {
        this.layoutId = layoutId;
    }

    /**
     * The names of the space's team labels
     */
    public ArrayList getTeams()
    {
        return teams;
    }

    public void setTeams(ArrayList teams)
    {
        this.teams = teams;
    }

    public boolean isLayoutLock()
    {
        return layoutLock;
    }

    public void setLayoutLock(boolean layoutLock)
    {
        this.layoutLock = layoutLock;
    }
}
