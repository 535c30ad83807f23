package org.renvano.internal.restoration.statistic.accumulator;

/**
 * Интерфейс коллектора времени восстановления.
 */
public interface TimeStatisticCollector {
    /**
     * Записывает время начала восстановления.
     */
    void recoveryStarted();

    /**
     * Записывает время окончания восстановления.
     */
    void recoveryFinished();
}
