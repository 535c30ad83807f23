/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.events;

import org.apache.ignite3.internal.event.Event;

/** Events of the catalog. */
public enum CatalogEvent implements Event {
    /** A new catalog version has a table that the previous one had not. */
    TABLE_CREATE,

    /** A new catalog version has no longer a table that the previous one had. */
    TABLE_DROP,

    /** A new catalog version has a table renamed, locked or unlocked. */
    TABLE_ALTER
}
