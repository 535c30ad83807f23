/*
 * Recovers every table named in a request at the same time and reports the total number of rows.
 * One TableRecovery is created per table id in the request's provider map, and all of them share a
 * single statistics object. They are all started together, and any failure cancels every table's
 * recovery. After all have finished, the statistics clock stops, and the request handler receives
 * either the row count and elapsed time or the exception.
 */
package org.renvano.internal.recovery;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.renvano.internal.recovery.statistic.RecoveryStatistic;

public class RecoveryManager {

    private final TableProvider tableProvider;

    private final PartitionRestoreListener partitionRestoreListener;

    public RecoveryManager(TableProvider tableProvider, PartitionRestoreListener partitionRestoreListener) {
        this.tableProvider = tableProvider;
        this.partitionRestoreListener = partitionRestoreListener;
    }

    public CompletableFuture<Long> process(RecoveryRequest request) {
        RecoveryStatistic recoveryStatistic = new RecoveryStatistic();

        List<TableRecovery> tableRecoveries = request.tablesProvider().keySet()
                .stream()
                .map(tableId -> new TableRecovery(
                        tableProvider, partitionRestoreListener, recoveryStatistic, tableId, request
                ))
                .collect(Collectors.toList());

        recoveryStatistic.recoveryStarted();

        CompletableFuture<?>[] recoveryFutures = new CompletableFuture<?>[tableRecoveries.size()];

        for (int i = 0; i < tableRecoveries.size(); i++) {
            // A failure in any one table cancels all tables, including the one that failed and any
            // that already finished.
            CompletableFuture<?> recoveryFuture = tableRecoveries.get(i).start().whenComplete((v, e) -> {
                if (e != null) {
                    tableRecoveries.forEach(TableRecovery::cancel);
                }
            });

            recoveryFutures[i] = recoveryFuture;
        }

        // allOf fails if any table fails, and then the row count is not computed. A request with
        // no tables completes at once.
        return CompletableFuture.allOf(recoveryFutures)
                .thenApply(unused -> recoveryStatistic.recoveredRows())
                .whenComplete((unused, e) -> {
                    // The clock is stopped before the handler is called, so the reported time
                    // covers every table.
                    recoveryStatistic.recoveryFinished();

                    if (e == null) {
                        request.handler().handleRecoveryFinished(recoveryStatistic.recoveredRows(), recoveryStatistic.recoveryTime());
                    } else {
                        request.handler().handleRecoveryException(e);
                    }
                });
    }
}
