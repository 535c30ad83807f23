package org.apache.ignite3.internal.catalog.compaction.message;

import org.apache.ignite3.internal.network.annotations.MessageGroup;

/**
 * Group of messages used for catalog compaction.
 */
@MessageGroup(groupType = CatalogCompactionMessageGroup.GROUP_TYPE, groupName = "CatalogCompactionMessages")
public class CatalogCompactionMessageGroup {

    /**  Message group type. */
    public static final short GROUP_TYPE = 14;

    /**  Request to obtain minimum time for the node. */
    public static final short MINIMUM_REQUIRED_TIME_REQUEST = 0;

    /**  Response. */
    public static final short MINIMUM_REQUIRED_TIME_RESPONSE = 1;
}
