/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.metastorage.impl;

import org.apache.ignite3.internal.raft.service.RaftGroupService;

/** Client of the meta storage group. */
public class MetaStorageServiceImpl {
    private final RaftGroupService raftGroupService;

    MetaStorageServiceImpl(RaftGroupService raftGroupService) {
        this.raftGroupService = raftGroupService;
    }

    public RaftGroupService raftGroupService() {
        return raftGroupService;
    }
}
