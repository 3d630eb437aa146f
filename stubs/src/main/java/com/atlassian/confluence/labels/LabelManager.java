// Stand-in for the host: the labels on the host's content (pages, blog posts and space descriptions).
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.spaces.Space;
import host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class LabelManager {
    /** The label as some content carries it, or null if no content does. */
    public Label getLabel(Label label) {
        for (ContentEntityObject content : Host.get().pages.getAll()) {
            int i = content.getLabels().indexOf(label);
            if (i >= 0) return content.getLabels().get(i);
        }
        return null;
    }

    /** The label for everyone of that name ("team:name" for a team label), or null if no content carries it. */
    public Label getLabel(String name) {
        return name.startsWith("team:") ? getLabel(new Label(name.substring(5), Namespace.TEAM, null)) : getLabel(new Label(name));
    }

    /** The team labels on the space's description. */
    public List<Label> getTeamLabelsForSpace(String spaceKey) {
        Space space = Host.get().spaces.getSpace(spaceKey);
        if (space == null) return new ArrayList<>();
        return space.getDescription().getLabels().stream().filter(Label::isTeamLabel).collect(Collectors.toList());
    }

    public void removeAllLabels(ContentEntityObject content) { content.getLabels().clear(); }
}
