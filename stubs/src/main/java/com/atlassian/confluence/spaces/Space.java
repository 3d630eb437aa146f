// Stand-in for the host: a space.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.Page;

public class Space extends ConfluenceEntityObject {
    private String key;
    private String name;
    private Page homePage;

    public Space(String key) { this.key = key; }

    public String getKey() { return key; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Page getHomePage() { return homePage; }

    public void setHomePage(Page homePage) { this.homePage = homePage; }

    /** Personal spaces have keys starting with "~". */
    public SpaceType getSpaceType() { return key != null && key.startsWith("~") ? SpaceType.PERSONAL : SpaceType.GLOBAL; }

    public String getUrlPath() { return "/display/" + key; }

    public String toString() { return key; }
}
