/*
 * Web action that records a user's answer to the licence agreement. A blank answer shows the input
 * view. "accept" or "refuse", in any letter case, stores true or false through EulaManager and
 * returns that same word as the result.
 */
package com.zaldaria.confluence.builder.actions;

import com.zaldaria.confluence.builder.eula.EulaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;

public class EulaAction extends ConfluenceActionSupport {

    private static final String ACCEPT = "accept";
    private static final String REFUSE = "refuse";

    private String response;

    public void setResponse(String response) {
        this.response = response;
    }

    public String doDefault() {
        if (response == null || response.length() == 0) {
            return INPUT;
        }

        if (ACCEPT.equalsIgnoreCase(response)) {
            EulaManager.getInstance().setEula(true);
            return ACCEPT;
        }

        if (REFUSE.equalsIgnoreCase(response)) {
            EulaManager.getInstance().setEula(false);
            return REFUSE;
        }

        // Any other answer is echoed back in the error message and nothing is stored.
        this.addActionError(getText("zaldaria.eula.action.invalid") + response);
        return ERROR;
    }

}
