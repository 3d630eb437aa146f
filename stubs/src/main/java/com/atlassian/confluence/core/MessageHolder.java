// Stand-in for the host: the info and error messages an action shows with its view.
package com.atlassian.confluence.core;

import com.opensymphony.xwork.ActionSupport;

public class MessageHolder {
    private final ActionSupport action;

    public MessageHolder(ActionSupport action) { this.action = action; }

    public void addActionInfo(String message) { action.addActionMessage(message); }

    public void addActionError(String message) { action.addActionError(message); }
}
