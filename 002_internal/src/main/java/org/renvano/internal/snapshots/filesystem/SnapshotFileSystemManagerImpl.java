/*
 * Resolves where snapshots live on this node: a cluster configuration listener keeps a table of
 * named snapshot URIs plus a default, and snapshotFileSystem turns a URI and snapshot id into a
 * LocalSnapshotFileSystem rooted at <base>/snapshot-<id>. startAsync must run before lookups,
 * since until then no default URI is set. Reads and configuration rebuilds both hold
 * snapshotPathsMutex, so a lookup never sees the table half rebuilt.
 */
package org.renvano.internal.snapshots.filesystem;

import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite3.configuration.NamedListView;
import org.apache.ignite3.configuration.notifications.ConfigurationListener;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.renvano.internal.snapshots.SnapshotUriNotFoundException;
import org.renvano.internal.snapshots.configuration.ClusterSnapshotConfiguration;
import org.renvano.internal.snapshots.configuration.SnapshotUriView;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/** Implementation of the {@link SnapshotFileSystemManager}. */
public class SnapshotFileSystemManagerImpl implements SnapshotFileSystemManager {
    public static final String SNAPSHOT_FOLDER_PREFIX = "snapshot-";

    private static final String FILE_SCHEMA = "file";

    /**
     * Fallback used when the configuration marks no entry as default; being relative, it resolves
     * to <node work dir>/snapshots.
     */
    public static final SnapshotUri DEFAULT_SNAPSHOT_URI =
            new SnapshotUri(URI.create("snapshots"), SnapshotUri.PathType.LOCAL);

    /** Node work directory. */
    private final Path nodeWorkDir;

    private final String nodeName;

    private final ClusterSnapshotConfiguration snapshotConfiguration;

    private final ConfigurationListener<NamedListView<SnapshotUriView>> updatePathsListener;

    private volatile SnapshotUri defaultSnapshotUri;

    private final Map<String, SnapshotUri> pathByName = new ConcurrentHashMap<>();

    private final Object snapshotPathsMutex = new Object();

    public SnapshotFileSystemManagerImpl(
            ClusterSnapshotConfiguration snapshotConfiguration,
            Path nodeWorkDir,
            String nodeName
    ) {
        this.snapshotConfiguration = snapshotConfiguration;
        this.nodeName = nodeName;
        this.nodeWorkDir = nodeWorkDir;

        // Each configuration change replaces the whole table from the new value, not just the
        // changed entries.
        this.updatePathsListener = event -> updatePaths(event.newValue());
    }

    @TestOnly
    public Path defaultSnapshotsPath() {
        return basePath(defaultSnapshotUri);
    }

    @Override
    public SnapshotFileSystem snapshotFileSystem(UUID snapshotId) {
        return snapshotFileSystem(snapshotId, snapshotUri(null));
    }

    @Override
    public SnapshotFileSystem snapshotFileSystem(UUID snapshotId, SnapshotUri snapshotUri) {
        URI uri = snapshotUri.uri();
        // Only URIs without a scheme (relative paths) or with the file scheme pass; anything else
        // is rejected before any path is built.
        if (uri.getScheme() != null && !FILE_SCHEMA.equals(uri.getScheme())) {
            throw new IllegalArgumentException("Unsupported URI scheme: " + uri.getScheme());
        }

        Path basePath = basePath(snapshotUri);

        return new LocalSnapshotFileSystem(basePath.resolve(SNAPSHOT_FOLDER_PREFIX + snapshotId));
    }

    private Path basePath(SnapshotUri snapshotUri) {
        URI uri = snapshotUri.uri();
        // Relative URIs are resolved against the node work directory and get no node-name level.
        // An absolute URI such as file:/backup becomes /backup when isSingleCopy is true,
        // otherwise /backup/<nodeName>, so nodes sharing that location write to separate folders.
        if (!uri.isAbsolute()) {
            return nodeWorkDir.resolve(uri.getPath());
        } else {
            Path basePath = Path.of(uri);
            return snapshotUri.isSingleCopy() ? basePath : basePath.resolve(nodeName);
        }
    }

    @Override
    public CompletableFuture<Void> startAsync(ComponentContext context) {
        // The listener is registered before the current value is read, so a change arriving
        // between the two steps is not lost.
        snapshotConfiguration.paths().listen(updatePathsListener);
        return updatePaths(snapshotConfiguration.paths().value());
    }

    @Override
    public CompletableFuture<Void> stopAsync(ComponentContext context) {
        snapshotConfiguration.paths().stopListen(updatePathsListener);
        return CompletableFutures.nullCompletedFuture();
    }

    @Override
    public SnapshotUri snapshotUri(@Nullable String name) {
        synchronized (snapshotPathsMutex) {
            // A null name selects the default; an unknown name throws SnapshotUriNotFoundException
            // rather than returning null.
            if (name == null)  {
                return defaultSnapshotUri;
            } else {
                SnapshotUri snapshotUri = pathByName.get(name);
                if (snapshotUri == null) {
                    throw new SnapshotUriNotFoundException(name);
                } else {
                    return snapshotUri;
                }
            }
        }
    }

    private CompletableFuture<Void> updatePaths(@Nullable NamedListView<SnapshotUriView> paths) {
        synchronized (snapshotPathsMutex) {
            // Clearing both first means entries removed from the configuration disappear.
            pathByName.clear();
            defaultSnapshotUri = null;

            if (paths != null) {
                paths.forEach(uriView -> {
                    SnapshotUri snapshotUri = new SnapshotUri(
                            URI.create(uriView.uri()),
                            SnapshotUri.PathType.valueOf(uriView.type())
                    );
                    // If several entries are flagged default, the last one iterated wins; every
                    // entry, default or not, is also reachable by name.
                    if (uriView.isDefault()) {
                        defaultSnapshotUri = snapshotUri;
                    }
                    pathByName.put(uriView.name(), snapshotUri);
                });
            }

            if (defaultSnapshotUri == null) {
                defaultSnapshotUri = DEFAULT_SNAPSHOT_URI;
            }
        }
        return CompletableFutures.nullCompletedFuture();
    }
}
