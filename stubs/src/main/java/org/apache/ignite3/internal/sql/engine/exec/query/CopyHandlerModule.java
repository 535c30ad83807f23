/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.sql.engine.exec.query;

import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import org.apache.ignite3.internal.sql.engine.InternalSqlRow;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyCommand;
import org.apache.ignite3.internal.table.distributed.TableManager;

/** Runs the SQL engine's COPY commands; the engine finds its implementation with {@link java.util.ServiceLoader}. */
public interface CopyHandlerModule {
    /** Runs the command; answers the rows of its result. */
    CompletableFuture<Iterator<InternalSqlRow>> handle(TableManager tableManager, CopyCommand copyCommand);
}
