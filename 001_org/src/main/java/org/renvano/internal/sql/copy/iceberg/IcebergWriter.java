package org.renvano.internal.sql.copy.iceberg;

import java.util.List;
import java.util.Map;

import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationPath;
import org.renvano.internal.sql.copy.Writer;

/** Placeholder until the Parquet and Iceberg issue. */
public class IcebergWriter implements Writer {
    public IcebergWriter(CopyLocationPath location, Map<String, String> properties, List<org.apache.ignite3.internal.schema.Column> columns) {
        throw new UnsupportedOperationException("Not built yet");
    }

    @Override
    public void writeAll(List<List<?>> batch) {
    }

    @Override
    public void close() {
    }
}
