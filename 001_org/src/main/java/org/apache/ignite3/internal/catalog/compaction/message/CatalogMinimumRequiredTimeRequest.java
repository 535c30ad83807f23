package org.apache.ignite3.internal.catalog.compaction.message;

import org.apache.ignite3.internal.network.NetworkMessage;
import org.apache.ignite3.internal.network.annotations.Transferable;

/**
 * Request to obtain minimum required time from cluster members.
 */
@Transferable(CatalogCompactionMessageGroup.MINIMUM_REQUIRED_TIME_REQUEST)
public interface CatalogMinimumRequiredTimeRequest extends NetworkMessage {

}
