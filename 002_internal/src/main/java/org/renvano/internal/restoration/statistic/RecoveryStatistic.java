/*
 * Collects recovery statistics in a two-level concurrent tree, with tables keyed by id holding
 * partitions keyed by id, and answers report queries from it. Recovery code first asks for a
 * table's time collector or a partition's row accumulator, and feeds them. Both are created on
 * first request. The query methods then read the tree, using shared EMPTY placeholders so that an
 * unknown id never becomes a null lookup. Whole-database time is tracked by this object itself.
 */
package org.renvano.internal.restoration.statistic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.renvano.internal.restoration.statistic.accumulator.RowsStatisticAccumulator;
import org.renvano.internal.restoration.statistic.accumulator.TimeStatisticCollector;

/**
 * Здесь создаются коллекторы и заполняются данные, отчеты выдаются из этого класса.
 */
public class RecoveryStatistic extends TimedRecovery implements StatisticsProvider {
    /**
     * Per-table statistics, filled concurrently through the collector factories below; this class
     * never removes an entry.
     */
    private final Map<Integer, TableRecoveryImpl> statistics = new ConcurrentHashMap<>();

    /**
     * Возвращает коллектор временнОй статистики восстановления таблицы.
     *
     * @param tableId Идентификатор таблицы.
     * @return Коллектор временнОй статистики таблицы.
     */
    public TimeStatisticCollector timeStatisticCollector(int tableId) {
        // Repeated calls for the same id return the same object, so start and finish recorded by
        // different callers land in one timer.
        return statistics.computeIfAbsent(tableId, id -> new TableRecoveryImpl());
    }

    /**
     * Возвращает коллектор статистики восстановления количества строк.
     *
     * @param tableId Идентификатор таблицы.
     * @param partition Идентификатор партиции таблицы.
     * @return Коллектор статистики восстановления количества строк.
     */
    public RowsStatisticAccumulator rowsStatisticAccumulator(int tableId, int partition) {
        // Registers both the table and the partition if absent; for example, a call for (3, 0) on
        // an empty map creates table 3 holding one partition 0.
        return statistics.computeIfAbsent(tableId, id -> new TableRecoveryImpl()).get(partition);
    }

    @Override
    public long recoveredTables() {
        // Counts every table that received any collector, including one that only got a time
        // collector and has no partitions.
        return statistics.size();
    }

    @Override
    public long recoveredPartitionsForTable(int tableId) {
        return statistics.getOrDefault(tableId, TableRecoveryImpl.EMPTY).partitions();
    }

    @Override
    public long recoveredRows() {
        // An AtomicLong is used because the forEach lambda cannot assign to a local long. A table
        // with no partitions gives an empty Optional and adds nothing; for example, partitions of
        // 5 and 7 rows in table 1 plus an empty table 2 give 12.
        AtomicLong total = new AtomicLong();
        statistics.forEach((tableId, partitions) -> {
            partitions.values().stream().map(PartitionRecoveryImpl::rows).reduce(Long::sum).ifPresent(total::addAndGet);
        });
        return total.get();
    }

    @Override
    public long recoveredRowsForTable(int tableId) {
        // The 0L identity makes an unknown or partition-less table sum to 0.
        return statistics.getOrDefault(tableId, TableRecoveryImpl.EMPTY).values()
                .stream()
                .map(PartitionRecoveryImpl::rows)
                .reduce(0L, Long::sum);
    }

    @Override
    public long recoveredRowsForPartition(int tableId, int partitionId) {
        return statistics.getOrDefault(tableId, TableRecoveryImpl.EMPTY)
                .getOrDefault(partitionId, PartitionRecoveryImpl.EMPTY)
                .rows();
    }

    @Override
    public long recoveryTime() {
        // Database-wide time comes from this object's own timing state, not from the tables.
        return time();
    }

    @Override
    public long recoveryTimeForTable(int tableId) {
        return statistics.getOrDefault(tableId, TableRecoveryImpl.EMPTY).time();
    }

    @Override
    public long recoveryTimeForPartition(int tableId, int partitionId) {
        return statistics.getOrDefault(tableId, TableRecoveryImpl.EMPTY)
                .getOrDefault(partitionId, PartitionRecoveryImpl.EMPTY)
                .time();
    }
}
