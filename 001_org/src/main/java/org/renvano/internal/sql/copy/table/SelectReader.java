/*
 * Reads the result of a COPY command's query in batches by pulling rows from the iterator that the
 * location already holds, with the query's columns passed through unchanged.
 */
package org.renvano.internal.sql.copy.table;

import java.util.ArrayList;
import java.util.List;

import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationSelect;
import org.renvano.internal.sql.copy.Reader;

/**
 * Reader of the rows and columns that the SQL engine produced for the query of a COPY command.
 */
public class SelectReader implements Reader {
    private final CopyLocationSelect select;

    /**
     * Constructor.
     *
     * @param select Query's columns and rows.
     */
    public SelectReader(CopyLocationSelect select) {
        this.select = select;
    }

    /** {@inheritDoc} */
    @Override
    public List<Column> columns() {
        return select.columns();
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasNext() {
        // The iterator is shared with nextBatch, so this reflects how far earlier batches have
        // consumed it.
        return select.rows().hasNext();
    }

    /** {@inheritDoc} */
    @Override
    public List<List<?>> nextBatch(int batchSize) {
        List<List<?>> res = new ArrayList<>();

        // Takes up to batchSize rows; the last batch may be shorter, and a batchSize of zero or
        // less gives an empty list.
        while (res.size() < batchSize && select.rows().hasNext()) {
            res.add(select.rows().next());
        }
        return res;
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
    }
}
