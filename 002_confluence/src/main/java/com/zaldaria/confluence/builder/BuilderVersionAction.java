/*
 * Returns the builder plugin's version: execute stores it in output and reports success, and
 * getOutput reads it back afterwards.
 */
package com.zaldaria.confluence.builder;

/**
 * An action to return the version of the builder plugin
 */
public class BuilderVersionAction extends BuilderAction {

    /**
     * Null until execute has run.
     */
    private String output;

    @Override
    public boolean isPermitted() {
        // Any caller may run this action.
        return true;
    }

    public String execute() {
        final StringBuffer outputBuffer = new StringBuffer();

        outputBuffer.append(BuilderUtils.getVersion());

        output = outputBuffer.toString();

        return "success";
    }

    public String getOutput() {
        return output;
    }

}
