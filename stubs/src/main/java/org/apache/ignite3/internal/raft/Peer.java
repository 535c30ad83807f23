/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.raft;

/** A member of a replication group, by its node's name. */
public class Peer {
    private final String consistentId;

    public Peer(String consistentId) {
        this.consistentId = consistentId;
    }

    public String consistentId() {
        return consistentId;
    }
}
