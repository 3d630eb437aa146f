/*
 * Action for the get-started page; it adds no behaviour and passes its default step to the
 * Confluence base.
 */
package com.zaldaria.confluence.forums.controller.action.config;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.xwork.ParameterSafe;

public class GetStartedAction extends ConfluenceActionSupport {
    @Override
    @ParameterSafe
    public String doDefault() throws Exception {
        return super.doDefault();
    }
}
