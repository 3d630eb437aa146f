// Stand-in for the host: says whether an action method needs the form's security token.
package com.atlassian.xwork;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequireSecurityToken {

    /**
     * Whether the request must carry the security token.
     */
    boolean value();
}
