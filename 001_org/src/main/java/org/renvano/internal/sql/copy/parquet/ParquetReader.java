package org.renvano.internal.sql.copy.parquet;

import java.util.List;
import java.util.Map;

import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationPath;
import org.renvano.internal.sql.copy.Reader;

/** Placeholder until the Parquet and Iceberg issue. */
public class ParquetReader implements Reader {
    public ParquetReader(CopyLocationPath location, Map<String, String> properties, List<String> targetColumns) {
        throw new UnsupportedOperationException("Not built yet");
    }

    @Override
    public List<org.apache.ignite3.internal.schema.Column> columns() {
        return null;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public List<List<?>> nextBatch(int batchSize) {
        return null;
    }

    @Override
    public void close() {
    }
}
