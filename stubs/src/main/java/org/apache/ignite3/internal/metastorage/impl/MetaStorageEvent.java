/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.metastorage.impl;

import org.apache.ignite3.internal.event.Event;

/** Events of the meta storage. */
public enum MetaStorageEvent implements Event {
    /** This node was elected leader of the meta storage group for a new term. */
    ON_LEADER_ELECTED
}
