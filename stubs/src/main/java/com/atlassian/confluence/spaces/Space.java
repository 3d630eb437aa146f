// Stand-in for the host: a space.
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.core.ConfluenceEntityObject;
import com.atlassian.confluence.pages.Page;
import host.Host;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Space extends ConfluenceEntityObject {
    private String key;
    private String name;
    private Page homePage;
    private SpaceDescription description;
    /** Space permission name to the users and groups granted it ("anonymous": everyone). */
    private final Map<String, Set<String>> permissions = new LinkedHashMap<>();

    public Space(String key) { this.key = key; }

    public String getKey() { return key; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public Page getHomePage() { return homePage; }

    public void setHomePage(Page homePage) { this.homePage = homePage; }

    public boolean isPersonal() { return getSpaceType() == SpaceType.PERSONAL; }

    public boolean isGlobal() { return getSpaceType() == SpaceType.GLOBAL; }

    /**
     * The content that holds the space's description, labels and properties; made and saved
     * with the host's content when first asked for.
     */
    /** The description if it was made, for the host's index, which doesn't make it. */
    public SpaceDescription getDescriptionIfMade() { return description; }

    public SpaceDescription getDescription() {
        if (description == null) {
            description = new SpaceDescription();
            description.setSpace(this);
            description.setTitle(name);
            if (Host.get() != null) Host.get().pages.saveContentEntity(description, getCreatorName());
        }
        return description;
    }
    public Map<String, Set<String>> getPermissions() { return permissions; }

    /** Personal spaces have keys starting with "~". */
    public SpaceType getSpaceType() { return key != null && key.startsWith("~") ? SpaceType.PERSONAL : SpaceType.GLOBAL; }

    public String getUrlPath() { return "/display/" + key; }

    public String toString() { return key; }
}
