// Stand-in for the host: the container's beans by name.
package com.atlassian.spring.container;

import host.Container;

public class ContainerContext {
    public Object getComponent(Object key) { return Container.get().getBean(String.valueOf(key)); }
}
