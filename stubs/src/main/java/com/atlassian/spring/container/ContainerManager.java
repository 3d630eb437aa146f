// Stand-in for the host: the host's beans by name, kept by the stand-in host's container.
package com.atlassian.spring.container;

import host.Container;

public class ContainerManager {
    private static final ContainerManager INSTANCE = new ContainerManager();

    public static ContainerManager getInstance() { return INSTANCE; }

    public ContainerContext getContainerContext() { return new ContainerContext(); }

    public static Object getComponent(String name) { return Container.get().getBean(name); }

    public static Object getComponent(String name, Class<?> type) {
        Object bean = Container.get().getBean(name);
        return bean != null ? bean : Container.get().getBean(type);
    }

    public static void autowireComponent(Object bean) { Container.get().autowire(bean); }
}
