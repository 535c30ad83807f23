/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.sql.engine;

/** A result row of one long value, such as the count of rows a command changed. */
public class InternalSqlRowSingleLong implements InternalSqlRow {
    private final long value;

    public InternalSqlRowSingleLong(long value) {
        this.value = value;
    }

    @Override
    public Object get(int idx) {
        if (idx != 0) {
            throw new IndexOutOfBoundsException("Index " + idx + " of a row of one field");
        }
        return value;
    }
}
