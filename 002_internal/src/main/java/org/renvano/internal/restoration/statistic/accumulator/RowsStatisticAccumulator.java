package org.renvano.internal.restoration.statistic.accumulator;

/**
 * Интерфейс коллектора количества восстановленных строк (помимо времени).
 */
public interface RowsStatisticAccumulator extends TimeStatisticCollector {
    /**
     * Добавляет информацию о восстановленном количестве строк.
     *
     * @param rowsCount Количество строк.
     */
    void addRows(long rowsCount);
}
