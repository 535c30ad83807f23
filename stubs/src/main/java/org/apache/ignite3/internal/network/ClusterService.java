/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network;

import org.apache.ignite3.network.ClusterNode;

/** Network of this node: its messaging and the members it sees. */
public class ClusterService {
    private final MessagingService messagingService;

    private final TopologyService topologyService;

    public ClusterService(ClusterNode localMember, MessagingService messagingService) {
        this.messagingService = messagingService;
        this.topologyService = () -> localMember;
    }

    public MessagingService messagingService() {
        return messagingService;
    }

    public TopologyService topologyService() {
        return topologyService;
    }
}
