/*
 * Runs a COPY command by choosing a source reader and a destination writer from the command's
 * locations and format, then moving rows between them in batches. handle starts the work on a
 * private thread pool and returns a future at once. Inside that work the reader is opened first,
 * because its columns are needed to build the writer, and try-with-resources closes both when the
 * copy ends or fails. The result is one row holding the number of rows copied, or a failed future
 * carrying the exception, which is also logged.
 */
package org.renvano.internal.sql.copy;

import com.google.auto.service.AutoService;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.sql.engine.InternalSqlRow;
import org.apache.ignite3.internal.sql.engine.InternalSqlRowSingleLong;
import org.apache.ignite3.internal.sql.engine.exec.query.CopyHandlerModule;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyCommand;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocation;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationPath;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationSelect;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationTable;
import org.apache.ignite3.internal.sql.engine.sql.copy.SqlCopyFormat;
import org.apache.ignite3.internal.table.distributed.TableManager;
import org.apache.ignite3.lang.ErrorGroups;
import org.renvano.internal.sql.copy.csv.CsvReader;
import org.renvano.internal.sql.copy.csv.CsvWriter;
import org.renvano.internal.sql.copy.iceberg.IcebergReader;
import org.renvano.internal.sql.copy.iceberg.IcebergWriter;
import org.renvano.internal.sql.copy.parquet.ParquetReader;
import org.renvano.internal.sql.copy.parquet.ParquetWriter;
import org.renvano.internal.sql.copy.table.SelectReader;
import org.renvano.internal.sql.copy.table.TableReader;
import org.renvano.internal.sql.copy.table.TableWriter;

/**
 * Copy Sql command coordinator implementation.
 */
@AutoService(CopyHandlerModule.class)
public class CopyHandlerModuleImpl implements CopyHandlerModule {

    /**
     * Maximum number of rows asked of the reader in each nextBatch call, and so the largest batch
     * handed to writeAll in one step by a reader that keeps to the limit.
     */
    public static final int BATCH_SIZE = 1024;

    /**
     * Cached pool that runs each copy; threads are created when none are idle, so concurrent COPY
     * commands do not queue behind one another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private static final IgniteLogger LOG = Loggers.forClass(CopyHandlerModuleImpl.class);

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Iterator<InternalSqlRow>> handle(TableManager tableManager, CopyCommand copyCommand) {
        // Incomplete future used as a trigger: the copy stage is chained to it first and only then
        // completed on the executor, so the chained work runs on a pool thread and not on the
        // caller's.
        CompletableFuture<Void> start = new CompletableFuture<>();

        CompletableFuture<Iterator<InternalSqlRow>> promise = start.thenCompose((none) -> {
            // Resources close in reverse order, so the writer is closed before the reader;
            // exceptions from either constructor, from copy or from close all reach the catch
            // below.
            try (Reader reader = getReader(tableManager, copyCommand);
                    Writer writer = getWriter(tableManager, copyCommand, reader.columns())) {
                long res = copy(reader, writer);

                // The statement's result is a single row with a single long value, the copied row
                // count.
                List<InternalSqlRow> rows = List.of(new InternalSqlRowSingleLong(res));
                return CompletableFuture.completedFuture(rows.iterator());
            } catch (Exception e) {
                LOG.error("Failed to process COPY command", e);
                return CompletableFuture.failedFuture(e);
            }
        });

        // Completing with null on the executor releases the chained stage there; handle returns
        // before any row is copied.
        start.completeAsync(() -> null, executor);

        return promise;
    }

    /**
     * File formats apply only when the source is a path, while a table or SELECT source is read
     * the same way whatever the format. Target column names come from the destination only when it
     * is a table, and only the Parquet and Iceberg readers receive them; otherwise the list is
     * empty.
     */
    private Reader getReader(TableManager tableManager, CopyCommand copyCommand) throws IOException {
        CopyLocation from = copyCommand.from();
        SqlCopyFormat format = copyCommand.format();

        List<String> targetColumns = copyCommand.into() instanceof CopyLocationTable ? ((CopyLocationTable) copyCommand.into()).columns() : Collections.emptyList();

        if (SqlCopyFormat.CSV == format && from instanceof CopyLocationPath) {
            return new CsvReader((CopyLocationPath) from, copyCommand.properties());
        } else if (SqlCopyFormat.PARQUET == format && from instanceof CopyLocationPath) {
            return new ParquetReader((CopyLocationPath) from, copyCommand.properties(), targetColumns);
        } else if (SqlCopyFormat.ICEBERG == format && from instanceof CopyLocationPath) {
            return new IcebergReader((CopyLocationPath) from, copyCommand.properties(), targetColumns);
        } else if (from instanceof CopyLocationTable) {
            return new TableReader(tableManager, (CopyLocationTable) from);
        } else if (from instanceof CopyLocationSelect) {
            return new SelectReader((CopyLocationSelect) from);
        }

        throw unexpected();
    }

    /**
     * Chooses the destination the same way getReader chooses the source, but with no SELECT case;
     * the columns come from the reader, so a CSV source read without a header gives the writer an
     * empty list.
     */
    private Writer getWriter(TableManager tableManager, CopyCommand copyCommand, List<Column> columns) throws IOException {
        CopyLocation into = copyCommand.into();
        SqlCopyFormat format = copyCommand.format();

        if (SqlCopyFormat.CSV == format && into instanceof CopyLocationPath) {
            return new CsvWriter((CopyLocationPath) into, copyCommand.properties(), columns);
        } else if (SqlCopyFormat.PARQUET == format && into instanceof CopyLocationPath) {
            return new ParquetWriter((CopyLocationPath) into, copyCommand.properties(), columns);
        } else if (SqlCopyFormat.ICEBERG == format && into instanceof CopyLocationPath) {
            return new IcebergWriter((CopyLocationPath) into, copyCommand.properties(), columns);
        } else if (into instanceof CopyLocationTable) {
            return new TableWriter(tableManager, (CopyLocationTable) into, columns);
        }

        throw unexpected();
    }

    /**
     * Pulls batches until the reader reports no more and adds up their sizes, so the count matches
     * what the writer was given. For example, 2500 source rows arrive as batches of 1024, 1024 and
     * 452, and the method returns 2500. An empty source never calls writeAll.
     */
    private static long copy(Reader reader, Writer writer) throws IOException {
        long result = 0;
        while (reader.hasNext()) {
            List<List<?>> rows = reader.nextBatch(BATCH_SIZE);

            writer.writeAll(rows);

            result += rows.size();
        }
        return result;
    }

    private static IgniteInternalException unexpected() {
        throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR, "Unexpected locations COPY FROM");
    }
}
