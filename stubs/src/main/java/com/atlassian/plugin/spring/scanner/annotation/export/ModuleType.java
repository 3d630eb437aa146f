// Stand-in for the host: the plug-in scanner's marker for a component that adds module types to the host.
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a module descriptor factory that is offered to the host under the given interfaces.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ModuleType {

    /**
     * The interfaces to offer the factory under.
     */
    Class<?>[] value() default {};
}
