/*
 * Base JSON action whose helpers store a payload in bean, for getBean to expose, and return the
 * result name.
 */
package com.zaldaria.confluence.builder;

import com.atlassian.confluence.core.Beanable;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.json.SingleErrorJSONResult;

/**
 * Parent JSON action for all the silk builder admin actions
 */
public class BuilderJsonAction extends ConfluenceActionSupport implements Beanable {
    protected Object bean;

    public Object getBean() {
        return bean;
    }

    protected String success(Object result) {
        this.bean = result;
        return "success";
    }

    /**
     * Wraps the message and its arguments in a single-error result, so the error response carries
     * it through getBean just as a success payload is carried.
     */
    protected String error(String msg, Object[] args) {
        this.bean = new SingleErrorJSONResult(msg, args);
        return "error";
    }

    protected String error(String msg) {
        this.bean = new SingleErrorJSONResult(msg);
        return "error";
    }
}
