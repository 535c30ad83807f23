/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.sql.engine;

import org.jetbrains.annotations.Nullable;

/** A row of a query's result. */
public interface InternalSqlRow {
    /** The value of the field. */
    @Nullable Object get(int idx);
}
