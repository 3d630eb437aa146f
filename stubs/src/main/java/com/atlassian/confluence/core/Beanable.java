// Stand-in for the host: an action whose answer is a bean, written out as JSON.
package com.atlassian.confluence.core;

public interface Beanable {
    Object getBean();
}
