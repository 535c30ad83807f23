package org.renvano.internal.restoration.progress;

/**
 * Интерфейс обработчика состояния разных этапов отката базы данных.
 */
public interface RecoveryProgressHandler {
    /**
     * Обработчик - заглушка, ничего не делающий.
     */
    RecoveryProgressHandler NOOP = new RecoveryProgressHandler() {
        // Shared stateless instance for callers that need no progress reporting; every callback
        // ignores its arguments and returns at once, so one instance can serve all callers.
        @Override
        public void handlePartitionRecoveryFinished(int tableId, int partition, long rowsUpdated, long recoveryTime) {
            // do nothing
        }

        @Override
        public void handleTableRecoveryFinished(int tableId, long rowsUpdated, long recoveryTime) {
            // do nothing
        }

        // The whole-database totals are ignored too, so nothing is reported at any level.
        @Override
        public void handleRecoveryFinished(long rowsUpdated, long recoveryTime) {
            // do nothing
        }
    };

    /**
     * Обработчик завершения отката партиции.
     *
     * @param tableId Id таблицы, к которой относится партиция.
     * @param partition Id партиции.
     * @param rowsUpdated Количество обновленных строк.
     * @param recoveryTime Время восстановления.
     */
    void handlePartitionRecoveryFinished(int tableId, int partition, long rowsUpdated, long recoveryTime);

    /**
     * Обработчик завершения отката таблицы.
     *
     * @param tableId Id таблицы.
     * @param rowsUpdated Количество обновленных строк.
     * @param recoveryTime Время восстановления.
     */
    void handleTableRecoveryFinished(int tableId, long rowsUpdated, long recoveryTime);

    /**
     * Обработчик завершения отката всей базы данных.
     *
     * @param rowsUpdated Количество обновленных строк.
     * @param recoveryTime Время восстановления.
     */
    void handleRecoveryFinished(long rowsUpdated, long recoveryTime);
}
