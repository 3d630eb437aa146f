// Stand-in for the host: the base of a blueprint's context provider; the host hands it the
// blueprint's values and renders the template with what it gives back.
package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

import java.util.Map;

public abstract class AbstractBlueprintContextProvider {
    public void init(Map<String, String> params) {
    }

    public Map<String, Object> getContextMap(Map<String, Object> context) {
        return updateBlueprintContext(new BlueprintContext(context)).getMap();
    }

    protected abstract BlueprintContext updateBlueprintContext(BlueprintContext blueprintContext);
}
