package org.apache.ignite3.internal.catalog.compaction.message;

import org.apache.ignite3.internal.network.NetworkMessage;
import org.apache.ignite3.internal.network.annotations.Transferable;

/**
 * Response that contains minimum time required by the node to complete next snapshot for catalog compaction.
 */
@Transferable(CatalogCompactionMessageGroup.MINIMUM_REQUIRED_TIME_RESPONSE)
public interface CatalogMinimumRequiredTimeResponse extends NetworkMessage {
    /** Required time, for catalog compaction purposes. */
    long timestamp();
}
