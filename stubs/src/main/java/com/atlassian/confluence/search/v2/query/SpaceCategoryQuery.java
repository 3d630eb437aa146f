// Stand-in for the host: matches content in the spaces of the given categories: all, global,
// personal, or the acting user's favourite spaces.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.search.service.SpaceCategoryEnum;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import host.Host;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SpaceCategoryQuery implements SearchQuery {
    private final Set<SpaceCategoryEnum> categories;

    public SpaceCategoryQuery(SpaceCategoryEnum category) { this(EnumSet.of(category)); }

    public SpaceCategoryQuery(Set<SpaceCategoryEnum> categories) { this.categories = EnumSet.copyOf(categories); }

    public String getKey() { return "spaceCategory"; }

    public List<?> getParameters() { return Collections.singletonList(categories); }

    public SearchQuery expand() {
        Set<String> keys = new LinkedHashSet<>();
        String user = AuthenticatedUserThreadLocal.getUsername();
        for (Space space : Host.get().spaces.getAllSpaces()) {
            boolean favourite = user != null && space.getDescription().getLabels().contains(new Label("favourite", Namespace.PERSONAL, user));
            if (categories.contains(SpaceCategoryEnum.ALL) || (categories.contains(SpaceCategoryEnum.FAVOURITES) && favourite)
                    || (categories.contains(SpaceCategoryEnum.PERSONAL) && space.isPersonal())
                    || (categories.contains(SpaceCategoryEnum.GLOBAL) && space.isGlobal())) {
                keys.add(space.getKey());
            }
        }
        return new InSpaceQuery(keys);
    }
}
