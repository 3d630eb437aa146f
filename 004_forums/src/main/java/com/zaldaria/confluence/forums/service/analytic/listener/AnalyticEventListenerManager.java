/*
 * Connects the analytic listener manager to the event publisher so that the bean is listening only
 * while Spring holds it. The same publisher goes to the superclass and is kept here, so the bean
 * can register itself after injection and unregister when the container destroys it.
 */
package com.zaldaria.confluence.forums.service.analytic.listener;

import com.zaldaria.analytic.event.listener.DefaultAnalyticListenerManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnalyticEventListenerManager extends DefaultAnalyticListenerManager implements DisposableBean, InitializingBean {

    private EventPublisher eventPublisher;

    @Autowired
    public AnalyticEventListenerManager(@ComponentImport EventPublisher eventPublisher) {
        super(eventPublisher);
        this.eventPublisher = eventPublisher;
    }

    public void afterPropertiesSet() {
        // Spring calls this after injection; without it the publisher would not deliver events to
        // this bean.
        eventPublisher.register(this);
    }


    public void destroy() {
        // This undoes the registration above, so the publisher drops its reference to the bean at
        // shutdown.
        eventPublisher.unregister(this);
    }
}
