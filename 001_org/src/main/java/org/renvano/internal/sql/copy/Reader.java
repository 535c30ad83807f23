package org.renvano.internal.sql.copy;

import java.io.IOException;
import java.util.List;

import org.apache.ignite3.internal.schema.Column;

/**
 * Source of the rows of a COPY command.
 */
public interface Reader extends AutoCloseable {
    /**
     * Columns of the rows, in their order; empty when the source does not name them.
     *
     * @return Columns.
     */
    List<Column> columns();

    /**
     * Whether rows are left.
     *
     * @return {@code true} if rows are left.
     */
    boolean hasNext();

    /**
     * Reads the next rows.
     *
     * @param batchSize Maximum number of rows.
     * @return Rows, each a list of values in the order of the columns.
     * @throws IOException If fails to read.
     */
    List<List<?>> nextBatch(int batchSize) throws IOException;
}
