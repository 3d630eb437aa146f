// Stand-in for outside code that isn't served: gives the analytics library the plug-in's details.
package com.zaldaria.analytic.metadata;

public interface PluginMetadataProvider {
    PluginMetadata get();
}
