// Stand-in for the host: the plug-in scanner's marker for a component offered to the host as a service.
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plug-in component that is offered as a service under the given interfaces.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportAsService {

    /**
     * The interfaces to offer; empty means all the class implements.
     */
    Class<?>[] value() default {};
}
