// Stand-in for the host: a space.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.Page;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Space extends ConfluenceEntityObject {
    private String key;
    private String name;
    private Page homePage;
    /** Space permission name to the users and groups granted it ("anonymous": everyone). */
    private final Map<String, Set<String>> permissions = new LinkedHashMap<>();

    public Space(String key) { this.key = key; }

    public String getKey() { return key; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Page getHomePage() { return homePage; }

    public void setHomePage(Page homePage) { this.homePage = homePage; }

    public Map<String, Set<String>> getPermissions() { return permissions; }

    /** Personal spaces have keys starting with "~". */
    public SpaceType getSpaceType() { return key != null && key.startsWith("~") ? SpaceType.PERSONAL : SpaceType.GLOBAL; }

    public String getUrlPath() { return "/display/" + key; }

    public String toString() { return key; }
}
