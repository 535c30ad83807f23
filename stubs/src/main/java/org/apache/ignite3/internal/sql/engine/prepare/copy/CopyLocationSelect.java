/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.sql.engine.prepare.copy;

import java.util.Iterator;
import java.util.List;
import org.apache.ignite3.internal.schema.Column;

/** The query of a COPY command: the columns and the rows that the SQL engine produced for it. */
public class CopyLocationSelect implements CopyLocation {
    private final List<Column> columns;

    private final Iterator<List<?>> rows;

    public CopyLocationSelect(List<Column> columns, Iterator<List<?>> rows) {
        this.columns = List.copyOf(columns);
        this.rows = rows;
    }

    public List<Column> columns() {
        return columns;
    }

    public Iterator<List<?>> rows() {
        return rows;
    }
}
