package org.renvano.internal.restoration.statistic;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Передает статистику восстановленных строк и времени для таблицы.
 */
class TableRecoveryImpl extends TimedRecovery {
    /**
     * Shared default for tables that were never registered; callers only read it, through
     * getOrDefault and values.
     */
    static final TableRecoveryImpl EMPTY = new TableRecoveryImpl();

    private final Map<Integer, PartitionRecoveryImpl> partitions = new ConcurrentHashMap<>();

    /**
     * Возвращает количество восстановленных партиций.
     *
     * @return Количество восстановленных партиций.
     */
    int partitions() {
        return partitions.size();
    }

    /**
     * Возвращает коллектор статистики партиции PartitionRecoveryImpl. Если его еще нет, то он будет создан.
     *
     * @param partition Идентификатор партиции.
     * @return Коллектор статистики партиции.
     */
    PartitionRecoveryImpl get(int partition) {
        return partitions.computeIfAbsent(partition, id -> new PartitionRecoveryImpl());
    }

    /**
     * Unlike get, this does not create an entry, so reads never change the partition count.
     */
    PartitionRecoveryImpl getOrDefault(int partition, PartitionRecoveryImpl partitionRecovery) {
        return partitions.getOrDefault(partition, partitionRecovery);
    }

    Collection<PartitionRecoveryImpl> values() {
        return partitions.values();
    }
}
