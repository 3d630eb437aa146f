/*
 * Records the answer to the EULA prompt: doDefault stores acceptance or refusal in the shared
 * EulaManager and returns a result named after the answer.
 */
package com.zaldaria.confluence.builder.eula;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class AcceptEulaAction extends ConfluenceActionSupport {

    private static final String ACCEPT = "accept";
    private static final String REFUSE = "refuse";
    
    private String response;
    
    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * A missing or empty response only shows the form; matching ignores case, and any other value
     * is an error that quotes it.
     */
    public String doDefault() {
        if (response == null || response.length() == 0) {
            return ConfluenceActionSupport.INPUT;
        } else if (ACCEPT.equalsIgnoreCase(response)) {
            EulaManager.getInstance().setEula(true);
            return ACCEPT;
        } else if (REFUSE.equalsIgnoreCase(response)) {
            EulaManager.getInstance().setEula(false);
            return REFUSE;
        } else {
            addActionError(getText("zaldaria.eula.action.invalid") + response);
            return ConfluenceActionSupport.ERROR;
        }
    }
    
}
