package org.renvano.internal.sql.copy;

import java.io.IOException;
import java.util.List;

/**
 * Target of the rows of a COPY command.
 */
public interface Writer extends AutoCloseable {
    /**
     * Writes the rows.
     *
     * @param batch Rows, each a list of values in the order of the source's columns.
     * @throws IOException If fails to write.
     */
    void writeAll(List<List<?>> batch) throws IOException;
}
