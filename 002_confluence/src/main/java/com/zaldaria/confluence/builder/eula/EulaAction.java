/*
 * Records the user's answer to the EULA. A missing or empty response shows the input view again;
 * "accept" or "refuse", in any letter case, stores the choice in EulaManager and returns a result
 * of the same name. Any other value adds an error message that ends with that value.
 */
package com.zaldaria.confluence.builder.eula;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class EulaAction extends ConfluenceActionSupport 
{
	private static final String ACCEPT = "accept";
	private static final String REFUSE = "refuse";
	private String response;

	/**
	 * @param response the response to set
	 */
	public void setResponse(String response) 
	{
		this.response = response;
	}


	public String doDefault() 
	{
		if (response == null || response.length() == 0)
		{
			return INPUT;
		}
		else if (ACCEPT.equalsIgnoreCase(response)) 
		{
			EulaManager.getInstance().setEula(true);
			return ACCEPT;
		}
		else if (REFUSE.equalsIgnoreCase(response)) 
		{
			EulaManager.getInstance().setEula(false);
			return REFUSE;
		}
		else 
		{
			addActionError(getText("zaldaria.eula.action.invalid") + response);
			return ERROR;
		}
	}

}
