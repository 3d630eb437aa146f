// Stand-in for the host: the acting user adds the space to their favourites, a personal
// "favourite" label on the space's description.
package com.atlassian.confluence.labels.actions;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

public class AddSpaceToFavouritesAction extends AbstractSpaceAction {
    public String execute() throws Exception {
        if (getSpace() == null || getRemoteUser() == null) return ERROR;
        Label favourite = new Label("favourite", Namespace.PERSONAL, getRemoteUser().getName());
        if (!getSpace().getDescription().getLabels().contains(favourite)) getSpace().getDescription().getLabels().add(favourite);
        return SUCCESS;
    }
}
