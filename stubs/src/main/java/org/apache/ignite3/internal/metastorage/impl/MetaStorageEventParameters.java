/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.metastorage.impl;

import org.apache.ignite3.internal.event.EventParameters;

/** Parameters of a meta storage event: the leader's term. */
public class MetaStorageEventParameters implements EventParameters {
    private final long term;

    public MetaStorageEventParameters(long term) {
        this.term = term;
    }

    public long term() {
        return term;
    }
}
