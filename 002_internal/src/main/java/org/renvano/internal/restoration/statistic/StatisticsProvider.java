package org.renvano.internal.restoration.statistic;

/**
 * Интерфейс для передачи статистики в отчеты.
 */
public interface StatisticsProvider {
    /**
     * Количество только восстановленных таблиц.
     *
     * @return Количество восстановленных таблиц.
     */
    long recoveredTables();

    /**
     * Количество только восстановленных партиций для таблицы.
     *
     * @param tableId Идентификатор таблицы.
     * @return Количество восстановленных партиций таблицы.
     */
    long recoveredPartitionsForTable(int tableId);

    /**
     * Общее количество только восстановленных строк.
     *
     * @return Количество восстановленных строк.
     */
    long recoveredRows();

    /**
     * Общее количество только восстановленных строк для таблицы.
     *
     * @param tableId Идентификатор таблицы.
     * @return Количество восстановленных строк таблицы.
     */
    long recoveredRowsForTable(int tableId);

    /**
     * Возвращает количество восстановленных строк для партиции таблицы.
     *
     * @param tableId Идентификатор таблицы.
     * @param partitionId Идентификатор партиции таблицы.
     * @return Количество восстановленных строк таблицы.
     */
    long recoveredRowsForPartition(int tableId, int partitionId);

    /**
     * Возвращает время восстановления базы данных.
     *
     * @return Время восстановления.
     */
    long recoveryTime();

    /**
     * Возвращает время восстановления таблицы.
     *
     * @param tableId Идентификатор таблицы.
     * @return Время восстановления.
     */
    long recoveryTimeForTable(int tableId);


    /**
     * Возвращает время восстановления партиции таблицы.
     *
     * @param tableId Идентификатор таблицы.
     * @param partitionId Идентификатор партиции таблицы.
     * @return Время восстановления.
     */
    long recoveryTimeForPartition(int tableId, int partitionId);
}
