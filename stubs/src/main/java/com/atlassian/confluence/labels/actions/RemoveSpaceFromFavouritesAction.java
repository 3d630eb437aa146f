// Stand-in for the host: the acting user removes the space from their favourites.
package com.atlassian.confluence.labels.actions;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;

public class RemoveSpaceFromFavouritesAction extends AbstractSpaceAction {
    public String execute() throws Exception {
        if (getSpace() == null || getRemoteUser() == null) return ERROR;
        getSpace().getDescription().getLabels().remove(new Label("favourite", Namespace.PERSONAL, getRemoteUser().getName()));
        return SUCCESS;
    }
}
