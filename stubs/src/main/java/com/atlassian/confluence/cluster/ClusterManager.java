// Stand-in for the host: the stand-in host runs on one node, not in a cluster.
package com.atlassian.confluence.cluster;

public class ClusterManager {
    public boolean isClustered() { return false; }

    /** Information on this node of the cluster; null, as there is no cluster. */
    public Object getThisNodeInformation() { return null; }
}
