package com.zaldaria.confluence.builder.themeadmin.model;

/**
 * One available theme: its complete module key and its name.
 */
public class ThemeData
{
    private String key;
    private String name;

    public ThemeData(String key, String name)
    {
        this.key = key;
        this.name = name;
    }

    public String getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }
}
