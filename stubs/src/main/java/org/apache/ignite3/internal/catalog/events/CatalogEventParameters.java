/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.events;

import org.apache.ignite3.internal.event.EventParameters;

/** The catalog version and the table a catalog event is about. */
public class CatalogEventParameters implements EventParameters {
    private final int catalogVersion;

    private final int tableId;

    public CatalogEventParameters(int catalogVersion, int tableId) {
        this.catalogVersion = catalogVersion;
        this.tableId = tableId;
    }

    public int catalogVersion() {
        return catalogVersion;
    }

    public int tableId() {
        return tableId;
    }
}
