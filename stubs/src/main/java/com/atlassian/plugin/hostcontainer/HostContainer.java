// Stand-in for the host: creates plug-in classes with the host's beans injected.
package com.atlassian.plugin.hostcontainer;

public interface HostContainer {
    <T> T create(Class<T> moduleClass);
}
