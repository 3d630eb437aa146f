/*
 * Records a user's answer to the EULA by storing acceptance or refusal on
 * EulaManager.getInstance() and returning a result named after the answer.
 */
package com.zaldaria.confluence.builder.licensing;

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

        // A null or empty response means nothing was submitted, so INPUT is returned; answers
        // match without regard to case, and any other text yields "error" with the bad value
        // appended.
        if (response != null && response.length() != 0) {
            if (ACCEPT.equalsIgnoreCase(response)) {
                EulaManager.getInstance().setEula(true);
                return ACCEPT;
            } else if (REFUSE.equalsIgnoreCase(response)) {
                EulaManager.getInstance().setEula(false);
                return REFUSE;
            } else {
                addActionError(getText("zaldaria.eula.action.invalid") + response);
                return "error";
            }
        }

        return INPUT;
    }
}
