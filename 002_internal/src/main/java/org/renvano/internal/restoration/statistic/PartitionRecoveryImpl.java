package org.renvano.internal.restoration.statistic;

import java.util.concurrent.atomic.AtomicLong;

import org.renvano.internal.restoration.statistic.accumulator.RowsStatisticAccumulator;

/**
 * Передает статистику восстановленных строк и времени для партиции таблицы.
 */
class PartitionRecoveryImpl extends TimedRecovery implements RowsStatisticAccumulator {
    /**
     * Shared default returned for unknown partitions; readers get zero rows from it, so nothing
     * should add rows to it.
     */
    static final PartitionRecoveryImpl EMPTY = new PartitionRecoveryImpl();

    private final AtomicLong total = new AtomicLong();

    /**
     * Возвращает количество восстановленных строк.
     *
     * @return Количество восстановленных строк.
     */
    long rows() {
        return total.get();
    }

    @Override
    public void addRows(long rowsCount) {
        // Atomic, so concurrent addRows calls on one partition all count.
        total.addAndGet(rowsCount);
    }
}
