/*
 * Finds which partitions of a table list this node among their stable assignments, as seen at a
 * given metastorage revision. It scans every metastorage entry under the table's stable-assignment
 * key prefix at the causality token. For each entry it decodes the assignments and sets the
 * partition's bit when this node's peer assignment is among them. The returned future completes
 * with the bit set when the scan ends, or completes exceptionally if the stream reports an error.
 */
package org.renvano.internal.recovery;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;

import org.apache.ignite3.internal.distributionzones.rebalance.RebalanceUtil;
import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.metastorage.MetaStorageManager;
import org.apache.ignite3.internal.partitiondistribution.Assignment;
import org.apache.ignite3.internal.partitiondistribution.Assignments;
import org.apache.ignite3.internal.table.distributed.BitSetPartitionSet;
import org.apache.ignite3.internal.table.distributed.PartitionSet;

public class PartitionsCalculator {

    /**
     * Built as a peer assignment, so contains() matches this node only when it is listed in that
     * form.
     */
    private final Assignment thisNodeAssignment;

    private final MetaStorageManager metaStorageManager;

    public PartitionsCalculator(String nodeName, MetaStorageManager metaStorageManager) {
        this.thisNodeAssignment = Assignment.forPeer(nodeName);
        this.metaStorageManager = metaStorageManager;
    }

    /**
     * The "_part_" suffix keeps tables apart. Table 1's prefix "assignments.stable.1_part_" does
     * not match keys of table 12, but "assignments.stable.1" alone would.
     */
    public CompletableFuture<PartitionSet> calculatePartitions(int tableId, long causalityToken) {
        CompletableFuture<PartitionSet> result = new CompletableFuture<>();

        ByteArray prefix = new ByteArray("assignments.stable." + tableId + "_part_");

        metaStorageManager.prefix(prefix, causalityToken).subscribe(new Flow.Subscriber<>() {
            // Owned by this one subscriber, and filled only from onNext, which Flow delivers one
            // call at a time.
            final PartitionSet partitions = new BitSetPartitionSet();

            @Override
            public void onSubscribe(Flow.Subscription subscription) {
                // Requests unbounded demand once, so the publisher sends every matching entry
                // without further requests.
                subscription.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(Entry item) {
                byte[] value = item.value();

                // Entries with a null value are skipped and never mark a partition.
                if (value != null) {
                    // Parses the partition id out of the key, using the stable-assignments prefix
                    // bytes.
                    int partitionId = RebalanceUtil.extractTablePartitionId(item.key(), RebalanceUtil.STABLE_ASSIGNMENTS_PREFIX_BYTES).partitionId();

                    Set<Assignment> assignments = Assignments.fromBytes(value).nodes();

                    if (assignments.contains(thisNodeAssignment)) {
                        partitions.set(partitionId);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                result.completeExceptionally(throwable);
            }

            @Override
            public void onComplete() {
                result.complete(partitions);
            }
        });

        return result;
    }
}
